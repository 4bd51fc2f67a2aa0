// Stand-in for the data UI's ReleaseStepperCommand: identifies the stepper instance to release.
package com.drarara.mdm.dataui.usertask

data class ReleaseStepperCommand(val componentId: String)
