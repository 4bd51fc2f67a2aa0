/*
 * Attribute names for a user task attachment: file name, content and the owning user task instance
 * ID.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin

object UserTaskInstanceAttachmentBuiltInAttributeNames {
    const val FILE_NAME_ATTRIBUTE = "FileName"
    const val CONTENT_ATTRIBUTE = "Content"
    const val USER_TASK_INSTANCE_ID_ATTRIBUTE = "UserTaskInstanceID"
}
