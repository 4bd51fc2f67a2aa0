/*
 * Resumes a step by starting it again through StartStepService when its continuation work item
 * runs; this handler reads nothing from the configuration.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

import com.drarara.datahub.runtime.workflow.domain.core.StartStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance

class StepContinuationWorkItemHandler(
    private val startStepService: StartStepService
) : WorkItemHandler<StepContinuationConfiguration> {
    override fun execute(configuration: StepContinuationConfiguration, stepInstance: StepInstance) {
        startStepService.startStep(stepInstance)
    }

    override val type: WorkItemHandlerType = WorkItemHandlerType.STEP_CONTINUATION
}
