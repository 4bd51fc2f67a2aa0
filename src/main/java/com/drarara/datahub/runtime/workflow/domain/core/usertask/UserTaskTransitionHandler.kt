/*
 * Defines how a user task is completed through one transition: a params validation rule, the
 * completion action and a permission check.
 */
package com.drarara.datahub.runtime.workflow.domain.core.usertask

interface UserTaskTransitionHandler {

    val completionParamsValidationRule: CompletionParamsValidationRule

    fun execute(userTask: UserTask, completionParams: CompletionParams)

    fun hasCompleteUserTaskPermission(userTask: UserTask): Boolean
}
