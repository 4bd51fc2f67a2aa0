/*
 * Attribute names linking an assignee candidate's username to a step instance ID, plus the older
 * user-task ID name.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin

object UserTaskAssigneeCandidateBuiltInAttributeNames {

    const val USERNAME_ATTRIBUTE = "Username"
    const val STEP_INSTANCE_ID_ATTRIBUTE = "StepInstanceID"

    const val DEPRECATED_USER_TASK_INSTANCE_ID_ATTRIBUTE = "UserTaskInstanceID"
}
