/*
 * Runs a human task step. On entry it gives the step a fresh copy of its dataset to edit, works
 * out candidate users and an optional auto-assignee, and creates the UserTask; on leave it follows
 * the transition the user selected. execute must run before leave, because leave reads
 * stepInstance.userTask and its selectedTransition. revertCurrentDataSet overwrites the current
 * dataset with the previous one in place, keeping the same current handle.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.copy.DataSetCopyService
import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.EndStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.definition.Transition
import com.drarara.datahub.runtime.workflow.domain.core.definition.UserTaskDefinition
import com.drarara.datahub.runtime.workflow.domain.core.usertask.CandidateLookupService
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.loadid.NextLoadIdService
import com.drarara.datahub.runtime.workflow.domain.users.User
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UserTaskStepBehavior(private val userTaskDefinition: UserTaskDefinition,
                           private val dataSetCopyService: DataSetCopyService,
                           private val candidateLookupService: CandidateLookupService,
                           private val currentDateProvider: CurrentDateProvider,
                           private val nextLoadIdService: NextLoadIdService,
                           endStepService: EndStepService) : AbstractStepBehavior(endStepService) {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    override fun execute(stepInstance: StepInstance) {
        // Copy the current dataset into a new one
        val newDataSet = DataSetHandle(nextLoadIdService.nextLoadId())
        dataSetCopyService.copyDataSet(stepInstance.currentDataSet, newDataSet, 
                stepInstance.step.workflowDefinition.dataScope)
        stepInstance.changeCurrentDataSet(newDataSet)
        // Find candidates
        val candidates = candidateLookupService.getCurrentUserTaskCandidates(stepInstance, userTaskDefinition)
        // Auto-assignment
        val assignee = getAutoAssignee(stepInstance, candidates)
        // Create User Task
        stepInstance.clearNextTaskAssignee()
        // Auto-assignment read nextTaskAssignee before it was cleared just above, so a requested
        // assignee applies to this task only and does not carry over.
        val currentDate = currentDateProvider.currentDate
        // The constructed UserTask is not kept in a local; leave later finds it through
        // stepInstance.userTask.
        UserTask(userTaskDefinition, stepInstance, currentDate, candidates, assignee)

        logger.debug("StepInstance with id '" + stepInstance.stepInstanceId.id + "': executed")
    }

    /**
     * A requested assignee decides the outcome alone: if one is set, the result is that user when
     * they are a candidate and null otherwise, never another candidate. Example: requested bob
     * with candidates {alice} gives null, not alice. A lone candidate is picked only when no
     * assignee was requested.
     */
    private fun getAutoAssignee(stepInstance: StepInstance, candidates : Set<User>): User? {
        // First try with requested assignee
        val nextTaskAssignee = stepInstance.nextTaskAssignee
        if (nextTaskAssignee != null) {
            // If requested assignee is actually a candidate, pick it
            return if (candidates.contains(nextTaskAssignee)) {
                logger.debug("StepInstance with id '" + stepInstance.stepInstanceId.id
                        + "': UserTask '" + userTaskDefinition.taskName + "' auto-assigned"
                        + " to next task assignee '" + nextTaskAssignee.username + "'")
                nextTaskAssignee
            } else {
                logger.debug("StepInstance with id '" + stepInstance.stepInstanceId.id
                        + "': UserTask '" + userTaskDefinition.taskName + "' failed to assign"
                        + " nextTaskAssignee '" + nextTaskAssignee.username
                        + "' (not in candidates)")
                // Never pick other than requested assignee
                null
            }
        }
        // Fallback on single candidate if only one
        val user = candidates.singleOrNull()
        // singleOrNull yields null for both zero and several candidates, so the task stays
        // unassigned in either case.
        if (user != null) {
            logger.debug("StepInstance with id '" + stepInstance.stepInstanceId.id
                    + "': UserTask '" + userTaskDefinition.taskName + "' auto-assigned"
                    + " to single candidate '" + user.username + "'")
            return user
        }
        return null
    }

    override fun leave(stepInstance: StepInstance) {
        val step = stepInstance.step
        // checkNotNull throws IllegalStateException when the step has no user task or no
        // transition has been selected yet.
        val selectedTransition = checkNotNull(stepInstance.userTask?.selectedTransition) { "Null UserTask in StepInstance" }
        // The selected name must match an outgoing transition of this step; otherwise
        // IllegalArgumentException is thrown before the step is ended.
        val transition: Transition = requireNotNull(step.getOutgoingTransition(selectedTransition)) {
            "No outgoing transition of name '$selectedTransition'"
        }
        endStepService.endStep(stepInstance, transition)
        logger.debug("StepInstance with id '" + stepInstance.stepInstanceId.id
                + "' - UserTask '" + stepInstance.userTask?.userTaskDefinition?.taskName + "': left")
    }

    fun revertCurrentDataSet(stepInstance: StepInstance) {
        // Copies previous into current rather than swapping handles, so anything holding the
        // current handle sees the reverted data; only the workflow's data scope is copied.
        dataSetCopyService.copyDataSet(stepInstance.previousDataSet,
                stepInstance.currentDataSet, stepInstance.step.workflowDefinition.dataScope)
        logger.debug("StepInstance with id '" + stepInstance.stepInstanceId.id
                + "' - UserTask '" + stepInstance.userTask?.userTaskDefinition?.taskName + "': reverted current dataset")
    }

}
