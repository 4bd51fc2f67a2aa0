// Stand-in for the data UI's CreateStepperCommand: the inputs for opening a stepper on a user task's
// data set.
package com.drarara.mdm.dataui.usertask

import com.drarara.mdm.core.domain.ApplicationName
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.core.domain.LoadId
import com.drarara.mdm.datahub.dataaccess.RecordID

data class CreateStepperCommand(
    val dataLocationName: DataLocationName,
    val applicationName: ApplicationName,
    val workflowName: String,
    val taskName: String,
    val loadId: LoadId,
    val parentEntityName: EntityName?,
    val parentRecordId: RecordID?,
    val parentOneToManyRefExpression: String?
)
