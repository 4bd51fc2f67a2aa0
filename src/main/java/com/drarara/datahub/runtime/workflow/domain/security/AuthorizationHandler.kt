/*
 * Declares the authorization checks used by the workflow runtime. They cover the current user and
 * admin permission on a workflow definition, instance or step instance. They also cover permission
 * to start a workflow from a named start event, permission to complete a user task through a named
 * transition, and whether a user takes part in an instance. The create...Filter methods return
 * text for set-based queries, and the read variants take the name of a username binding.
 */
package com.drarara.datahub.runtime.workflow.domain.security

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.users.User

interface AuthorizationHandler {
    fun currentAuthenticatedUser(): User
    fun createSetBasedWorkflowInstancesReadAuthorizationFilter(usernameBinding: String): String
    fun createSetBasedWorkflowInstancesAdminAuthorizationFilter(): String
    fun createSetBasedUserTasksReadAuthorizationFilter(usernameBinding: String): String
    fun hasWorkflowAdminPermission(workflowDefinitionName: String): Boolean
    fun hasWorkflowAdminPermission(workflowInstanceId: WorkflowInstanceId): Boolean
    fun hasWorkflowAdminPermission(stepInstanceId: StepInstanceId): Boolean
    fun hasStartWorkflowInstancePermission(workflowDefinitionName: String, startEventName: String): Boolean
    fun hasCompleteUserTaskPermission(
        workflowDefinitionName: String,
        userTaskName: String,
        transitionName: String
    ): Boolean

    fun isWorkflowInstanceParticipant(user: User, workflowInstanceId: WorkflowInstanceId): Boolean
    fun isWorkflowInstanceParticipant(user: User, stepInstanceId: StepInstanceId): Boolean
}
