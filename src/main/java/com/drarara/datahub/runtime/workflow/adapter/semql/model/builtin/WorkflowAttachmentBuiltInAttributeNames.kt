/*
 * Attribute names for a workflow attachment: file name, content and the owning workflow instance
 * ID.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin

object WorkflowAttachmentBuiltInAttributeNames {
    const val FILE_NAME_ATTRIBUTE = "FileName"
    const val CONTENT_ATTRIBUTE = "Content"
    const val WF_INSTANCE_ID_ATTRIBUTE = "WorkflowInstanceID"
}
