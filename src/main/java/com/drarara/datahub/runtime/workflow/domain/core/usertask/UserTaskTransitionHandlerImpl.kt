/*
 * Completes a user task along one named transition. execute runs its checks in a fixed order:
 * params validation, whether the interaction component can be completed, permission, then the
 * workflow instance lookup. Only after all of these pass does it optionally revert the step's data
 * set, store the comment and attachments, and complete the task with the current date. Last, it
 * saves workflow description or urgency changes when the completion params override them.
 * Permission is delegated to the authorization handler using the workflow name, the task name and
 * this transition.
 */
package com.drarara.datahub.runtime.workflow.domain.core.usertask

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.Urgency
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInformation
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstance
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.behavior.UserTaskStepBehavior
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.mdm.runtime.model.logical.workflow.CompletionBehavior

/**
 * Each instance is bound to a single transition name, which appears in error messages, is passed
 * to complete and is part of every permission check.
 */
class UserTaskTransitionHandlerImpl(private val transitionName: String,
                                    private val completionBehavior: CompletionBehavior,
                                    override val completionParamsValidationRule: CompletionParamsValidationRule,
                                    private val workflowInstanceRepository: WorkflowInstanceRepository,
                                    private val currentDateProvider: CurrentDateProvider,
                                    private val authorizationHandler: AuthorizationHandler
) :
        UserTaskTransitionHandler {

    /**
     * Throws IllegalArgumentException for invalid params, and IllegalStateException when the
     * interaction component cannot be completed, permission is missing or no workflow instance
     * exists.
     */
    override fun execute(userTask: UserTask, completionParams: CompletionParams) {
        // validation
        val paramsValidationResult = completionParamsValidationRule.validate(completionParams)
        // Any error message rejects the params, but the exception carries only the task and
        // transition names, not the messages themselves.
        if (paramsValidationResult.errorMessages.isNotEmpty()) {
            throw IllegalArgumentException("Completion params are not valid for user task '${userTask.userTaskDefinition.taskName}' and transition '$transitionName'")
        }
        // is interaction component completable
        val interactionComponentHandler = userTask.userTaskDefinition.interactionComponentHandler
        // Whether the task can be completed is decided by the task definition's interaction
        // component handler, independent of this transition.
        if (!interactionComponentHandler.hasCompletableInteractionComponent(userTask)) {
            throw IllegalStateException("UserTask interaction component is not completable")
        }
        if (!hasCompleteUserTaskPermission(userTask)) {
            throw IllegalStateException("User does not have permission to complete user task '${userTask.userTaskDefinition.taskName}' with transition '$transitionName'")
        }
        // The lookup comes before the revert and the completion, so a missing instance fails
        // before any state changes; the instance itself is used only at the end, by
        // updateIfModified.
        val workflowInstance = workflowInstanceRepository.findById(userTask.stepInstance.workflowInstanceId)
                ?: throw IllegalStateException("Workflow instance not found for '${userTask.stepInstance.workflowInstanceId}'")
        // revert data if necessary
        if (completionBehavior == CompletionBehavior.REVERT_DATA) {
            // The cast throws ClassCastException if the step behavior is not a
            // UserTaskStepBehavior, and this happens after all the checks have passed.
            val userTaskStepBehavior = (userTask.stepInstance.step.stepBehavior as UserTaskStepBehavior)
            userTaskStepBehavior.revertCurrentDataSet(userTask.stepInstance)
        }
        // set user task params
        userTask.changeCommentAndAttachments(completionParams.commentAndAttachments)

        // complete it
        userTask.complete(
                transitionName,
                completionParams.nextTaskAssignee,
                currentDateProvider.getCurrentDate()
        )
        // update description, urgency if necessary
        updateIfModified(workflowInstance, completionParams)
    }

    /**
     * This is public, so callers can test permission without completing the task; it asks only
     * about this handler's transition.
     */
    override fun hasCompleteUserTaskPermission(userTask: UserTask): Boolean {
        return authorizationHandler.hasCompleteUserTaskPermission(
            userTask.stepInstance.step.workflowDefinition.name,
            userTask.userTaskDefinition.taskName,
            transitionName)
    }

    private fun updateIfModified(workflowInstance: WorkflowInstance, completionParams: CompletionParams) {
        // The overridden copy is applied and the instance saved only when it is not equal to the
        // current information; this method never saves the completed user task itself.
        overrideWorkflowInformation(workflowInstance.workflowInformation, completionParams).let {
            if (it != workflowInstance.workflowInformation) {
                workflowInstance.changeWorkflowInformation(it)
                workflowInstanceRepository.save(workflowInstance)
            }
        }
    }

    /**
     * A null description, priority or dueDate keeps the current value; a given one replaces it.
     */
    private fun overrideWorkflowInformation(information: WorkflowInformation, completionParams: CompletionParams): WorkflowInformation {
        // Example: params with a priority set but a null description and dueDate yield the old
        // description and an Urgency holding the new priority with the old due date.
        return information
                .changeDescription(completionParams.description ?: information.description)
                .changeUrgency(
                        Urgency(
                                completionParams.priority ?: information.urgency.priority,
                                completionParams.dueDate ?: information.urgency.dueDate
                        )
                )
    }
}
