/*
 * Merges the branches of a parallel block step when its work item runs, after checking that the
 * step's behavior is a ParallelBlockStepBehavior.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.behavior.ParallelBlockStepBehavior

class MergeParallelBlockWorkItemHandler : WorkItemHandler<MergeParallelBlockConfiguration> {
    override fun execute(configuration: MergeParallelBlockConfiguration, stepInstance: StepInstance) {
        val stepBehavior = stepInstance.step.stepBehavior

        // Any other behavior throws IllegalArgumentException before a merge starts; the smart cast
        // used for mergeBranches relies on this check.
        require(stepBehavior is ParallelBlockStepBehavior) {
            "Step behavior required to be parallel block step behavior for the StepInstance with ID ${stepInstance.stepInstanceId}"
        }

        stepBehavior.mergeBranches(stepInstance)
    }

    override val type: WorkItemHandlerType = WorkItemHandlerType.MERGE_PARALLEL_BLOCK
}
