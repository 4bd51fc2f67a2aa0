/*
 * Finishes a step instance and decides what follows it, based on the transition passed in. With a
 * transition, it saves the next step instance and a STEP_CONTINUATION work item for it. With no
 * transition, a top-level step completes its workflow instance. A step inside a parallel block
 * instead reports its branch as ended to its parent.
 */
package com.drarara.datahub.runtime.workflow.domain.core

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.behavior.ParallelBlockStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.definition.Transition
import com.drarara.datahub.runtime.workflow.domain.core.workitem.StepContinuationConfiguration
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItem
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemHandlerType
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemRepository
import org.slf4j.LoggerFactory

class EndStepService(
    private val workflowInstanceRepository: WorkflowInstanceRepository,
    private val stepInstanceRepository: StepInstanceRepository,
    private val workItemRepository: WorkItemRepository,
    private val currentDateProvider: CurrentDateProvider
) {

    private val logger = LoggerFactory.getLogger(javaClass)

    fun endStep(stepInstance: StepInstance, transition: Transition? = null) {
        // A killed instance is rejected up front with IllegalArgumentException, before ended could
        // throw its own IllegalStateException.
        require(!stepInstance.isKilled) { "Cannot end Step instance ${stepInstance.stepInstanceId} because it is in killed state" }

        val currentDate = currentDateProvider.currentDate
        // ended checks the transition against the step's outgoing transitions and requires a prior
        // start, so a bad call throws before any repository is written.
        stepInstance.ended(currentDate, transition)

        if (transition != null) {
            val nextStepInstance = stepInstance.nextStepInstance(stepInstanceRepository.nextId())
            stepInstanceRepository.save(nextStepInstance)
            // The saved work item points at the new step instance, with handler type
            // STEP_CONTINUATION and an empty configuration.
            val workItem = WorkItem.create(
                workItemId = workItemRepository.nextId(),
                workflowInstanceId = nextStepInstance.workflowInstanceId,
                stepInstanceId = nextStepInstance.stepInstanceId,
                workItemHandlerType = WorkItemHandlerType.STEP_CONTINUATION,
                workItemHandlerConfiguration = StepContinuationConfiguration()
            )
            workItemRepository.save(workItem)
        } else if (stepInstance.parentStepInstanceId == null) {
            // No transition and no parent means the workflow has reached its end; a missing
            // workflow instance throws IllegalArgumentException.
            val workflowInstance = workflowInstanceRepository.findById(stepInstance.workflowInstanceId)
                ?: throw IllegalArgumentException("Unable to find WorkflowInstance of ID ${stepInstance.workflowInstanceId}")
            val workflowDefinition = workflowInstance.workflowDefinition
            workflowInstance.completed(currentDateProvider.currentDate)
            workflowInstanceRepository.save(workflowInstance)
            logger.debug(
                "StepInstance with id '{}': executed (End of Workflow '{}')",
                stepInstance.stepInstanceId.id, workflowDefinition.name
            )
        } else {
            // A missing parent and a parent whose behavior is not ParallelBlockStepBehavior both
            // end in the IllegalArgumentException below.
            val parentStepInstance = stepInstanceRepository.findById(stepInstance.parentStepInstanceId)
            val parentStepBehavior = parentStepInstance?.step?.stepBehavior
            val stepBehavior = parentStepBehavior as? ParallelBlockStepBehavior
                ?: throw IllegalArgumentException(
                    "Step behavior required to be parallel block step behavior for the StepInstance with ID " +
                            parentStepInstance?.stepInstanceId
                )
            // The !! throws NullPointerException if the parent has no branch under
            // parentBranchName; the parent is saved only after branchEnded has run.
            val branchInstance = parentStepInstance!!.branchInstances[stepInstance.parentBranchName]!!
            stepBehavior.branchEnded(branchInstance)
            stepInstanceRepository.save(parentStepInstance)
        }
    }
}
