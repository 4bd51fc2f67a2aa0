package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.datahub.runtime.workflow.domain.core.EndStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Common [StepBehavior] for [StepInstance]s which
 * do not wait for input, but are configured to perform an Automation (calling a stored procedure, deleting records...)
 * and then follow the first state transition.
 *
 * [execute] performs the Automation; the Automation is responsible for calling [leave].
 */
abstract class AutomationStepBehavior(endStepService: EndStepService) : AbstractStepBehavior(endStepService) {

    /**
     * javaClass gives the runtime class, so log entries carry the concrete subclass's name.
     */
    protected val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Performs the automation. Implementations should end the WorkFlow step by calling [leave].
     *
     * @param stepInstance the context step instance.
     */
    protected abstract fun performAutomation(stepInstance: StepInstance)

    /**
     * Unlike the base class, execute does not call leave itself: performAutomation must do it, or
     * the step never ends. The debug line runs only after performAutomation returns.
     */
    override fun execute(stepInstance: StepInstance) {
        performAutomation(stepInstance)
        logger.debug("StepInstance '{}' with id '{}': executed (with Automation)", stepInstance.step.name, stepInstance.stepInstanceId.id)
    }

    /**
     * Unlike the base class, a step without outgoing transitions fails with an
     * IllegalStateException naming the step's id and name.
     */
    override fun leave(stepInstance: StepInstance) {
        // The first outgoing transition is selected by default
        val transition = stepInstance.step.outgoingTransitions.firstOrNull()
            ?: throw IllegalStateException("StepInstance with id '${stepInstance.stepInstanceId.id}' and name '${stepInstance.step.name}': missing transition")
        endStepService.endStep(stepInstance, transition)
        logger.debug("StepInstance '{}' with id '{}': left (with Automation)", stepInstance.step.name, stepInstance.stepInstanceId.id)
    }

}
