/*
 * Ends a router step by taking the first outgoing transition that either has no condition or whose
 * condition resolves to true for the step instance, and fails when none qualifies.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.datahub.runtime.workflow.domain.core.EndStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.semql.StepInstanceConditionResolver
import org.slf4j.LoggerFactory

class RouterStepBehavior(
        private val stepInstanceConditionResolver: StepInstanceConditionResolver,
        endStepService: EndStepService
) : AbstractStepBehavior(endStepService) {

    private val logger = LoggerFactory.getLogger(this::class.java)

    override fun leave(stepInstance: StepInstance) {
        // Transitions are checked in list order and the search stops at the first match, so an
        // unconditional transition beats any listed after it; for [false condition, no condition,
        // true condition] the second is taken.
        val transition = stepInstance.step.outgoingTransitions.firstOrNull {
            it.condition == null ||
                    stepInstanceConditionResolver.resolveCondition(it.condition.value, stepInstance)
        }

        when (transition) {
            null -> {
                logger.debug("StepInstance with id '${stepInstance.stepInstanceId.id}': failed to find transition for router '${stepInstance.step.name}'")
                // With no eligible transition, the step is not ended and the exception propagates
                // to the caller.
                throw IllegalStateException("No eligible Route found by Router '${stepInstance.step.name}'")
            }
            else -> {
                endStepService.endStep(stepInstance, transition)
                logger.debug("StepInstance with id '${stepInstance.stepInstanceId.id}': left with Router $transition")
            }
        }
    }
}
