/*
 * Fixed attribute names for the assignee candidate resolver view, giving each user-task name in
 * the DEPRECATED_ form beside the current StepInstance form.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin

object AssigneeCandidateResolverViewBuiltInAttributeNames {
    const val USERNAME = "Username"
    const val STEP_INSTANCE_ATTRIBUTE = "StepInstance"
    const val STEP_INSTANCE_ID_ATTRIBUTE = "StepInstanceID"

    const val DEPRECATED_USER_TASK_INSTANCE_ATTRIBUTE = "UserTaskInstance"

    const val DEPRECATED_USER_TASK_INSTANCE_ID_ATTRIBUTE = "UserTaskInstanceID"
}
