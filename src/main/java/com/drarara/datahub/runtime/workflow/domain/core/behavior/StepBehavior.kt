/*
 * Contract that step behaviors implement: execute and leave, each taking a StepInstance.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance

interface StepBehavior {

    fun execute(stepInstance: StepInstance)

    fun leave(stepInstance: StepInstance)

}
