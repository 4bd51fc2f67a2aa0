package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.datahub.runtime.workflow.domain.core.EndStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance

/**
 * Step Behavior of an end event: leaving the step ends it.
 */
class EndEventStepBehavior(endStepService: EndStepService) :
    AbstractStepBehavior(endStepService) {

    /**
     * Overrides leave so that leaving this step ends it through endStepService.
     */
    override fun leave(stepInstance: StepInstance) {
        endStepService.endStep(stepInstance)
    }
}
