// Stand-in for the runtime model's ManualStartupContextDefinition: a workflow started by a user, from
// nothing, from a record selection or from a parent record (the three nested kinds).
package com.drarara.mdm.runtime.model.logical.workflow

import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.runtime.model.logical.workflow.authoring.DataAuthoringSourceType

abstract class ManualStartupContextDefinition(
    /** Null means anyone may start the workflow. */
    val initiatorRequiredRole: String?,
    val startupParamsDefinition: StartupParamsDefinition
) : StartupContextDefinition() {

    class StartFromNothingStartupContextDefinition(
        initiatorRequiredRole: String? = null,
        startupParamsDefinition: StartupParamsDefinition = StartupParamsDefinition()
    ) : ManualStartupContextDefinition(initiatorRequiredRole, startupParamsDefinition)

    class StartFromSelectionStartupContextDefinition(
        initiatorRequiredRole: String? = null,
        startupParamsDefinition: StartupParamsDefinition = StartupParamsDefinition(),
        val dataRecordOutput: DataRecordOutput
    ) : ManualStartupContextDefinition(initiatorRequiredRole, startupParamsDefinition)

    class StartFromParentStartupContextDefinition(
        initiatorRequiredRole: String? = null,
        startupParamsDefinition: StartupParamsDefinition = StartupParamsDefinition(),
        val rootEntityName: EntityName,
        /** A root entity of the data scope with a child reference to rootEntityName. */
        val parentEntityName: EntityName,
        val parentRecordSourceType: DataAuthoringSourceType,
        /** The parent-to-children navigation (the reference's fromRoleName). */
        val oneToManyRefExpression: String,
        /** Its rootEntityName is parentEntityName. */
        val parentDataRecordOutput: DataRecordOutput
    ) : ManualStartupContextDefinition(initiatorRequiredRole, startupParamsDefinition)
}
