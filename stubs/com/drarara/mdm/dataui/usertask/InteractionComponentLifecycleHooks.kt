// Stand-in for the data UI's InteractionComponentLifecycleHooks: opens and releases the steppers
// (guided editing UIs) of user tasks.
package com.drarara.mdm.dataui.usertask

interface InteractionComponentLifecycleHooks {

    /** Opens a stepper on one record and returns its instance id. */
    fun createSingleRecordStepper(command: CreateStepperCommand): String

    /** Opens a stepper on a basket of records and returns its instance id. */
    fun createMultiRecordStepper(command: CreateStepperCommand): String

    fun releaseStepper(command: ReleaseStepperCommand)
}
