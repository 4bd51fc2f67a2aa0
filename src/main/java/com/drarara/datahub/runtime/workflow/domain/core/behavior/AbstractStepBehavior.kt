package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.datahub.runtime.workflow.domain.core.EndStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance

/**
 * [StepBehavior] that declares common methods for [StepInstance]s which don't
 * keep any state and do not require to wait for input.
 *
 * [execute] immediately transfers to [leave].
 */
abstract class AbstractStepBehavior(
        protected val endStepService: EndStepService
) : StepBehavior {

    /**
     * Stateless steps wait for no input, so executing a step ends it at once.
     */
    override fun execute(stepInstance: StepInstance) {
        leave(stepInstance)
    }

    /**
     * first() throws NoSuchElementException when the step has no outgoing transition; any later
     * transitions are never taken.
     */
    override fun leave(stepInstance: StepInstance) {
        // The first outgoing transition is selected by default
        val transition = stepInstance.step.outgoingTransitions.first()
        endStepService.endStep(stepInstance, transition)
    }

}
