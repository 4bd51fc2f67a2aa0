// Stand-in for the data UI's InteractionComponentLifecycleHooks: opening a stepper gives a new component
// id, and the stepper (its command) is kept until it is released.
package com.drarara.mdm.dataui.usertask

import org.slf4j.LoggerFactory
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class HostInteractionComponentLifecycleHooks : InteractionComponentLifecycleHooks {

    /** An open stepper: its command, and whether it works on one record or a basket. */
    class OpenStepper(val componentId: String, val command: CreateStepperCommand, val multiRecord: Boolean)

    private val logger = LoggerFactory.getLogger(javaClass)

    private val steppers = ConcurrentHashMap<String, OpenStepper>()

    override fun createSingleRecordStepper(command: CreateStepperCommand): String = open(command, multiRecord = false)

    override fun createMultiRecordStepper(command: CreateStepperCommand): String = open(command, multiRecord = true)

    /** Releasing an unknown (or already released) stepper does nothing. */
    override fun releaseStepper(command: ReleaseStepperCommand) {
        if (steppers.remove(command.componentId) != null) {
            logger.debug("Released stepper {}", command.componentId)
        }
    }

    /** The steppers open now, by component id. */
    fun openSteppers(): Map<String, OpenStepper> = HashMap(steppers)

    private fun open(command: CreateStepperCommand, multiRecord: Boolean): String {
        val componentId = UUID.randomUUID().toString()
        steppers[componentId] = OpenStepper(componentId, command, multiRecord)
        logger.debug("Opened stepper {} for task '{}' of workflow '{}' (load {})", componentId, command.taskName, command.workflowName, command.loadId)
        return componentId
    }
}
