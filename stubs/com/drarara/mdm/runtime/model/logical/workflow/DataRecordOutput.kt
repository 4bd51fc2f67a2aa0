// Stand-in for the runtime model's DataRecordOutput: which records of a root entity, read from which
// source, a starting workflow takes as its data.
package com.drarara.mdm.runtime.model.logical.workflow

import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.runtime.model.logical.workflow.authoring.DataAuthoringSourceType
import com.drarara.mdm.runtime.model.logical.workflow.authoring.SemQLCondition

class DataRecordOutput(
    /** A root entity of the workflow data scope. */
    val rootEntityName: EntityName,
    val conditionOnDataRecord: SemQLCondition? = null,
    val dataRecordSourceType: DataAuthoringSourceType
)
