/*
 * Starts a step instance: it rejects killed instances, stamps the start date, then lets the step's
 * behavior execute it; a second start throws inside started, before execute runs.
 */
package com.drarara.datahub.runtime.workflow.domain.core

import com.drarara.commons.util.time.CurrentDateProvider

class StartStepService(private val currentDateProvider: CurrentDateProvider) {

    fun startStep(stepInstance: StepInstance) {
        require(!stepInstance.isKilled) { "Cannot end Step instance ${stepInstance.stepInstanceId} because it is in killed state" }
        val stepBehavior = stepInstance.step.stepBehavior
        val currentDate = currentDateProvider.currentDate
        stepInstance.started(currentDate)
        stepBehavior.execute(stepInstance)
    }

}
