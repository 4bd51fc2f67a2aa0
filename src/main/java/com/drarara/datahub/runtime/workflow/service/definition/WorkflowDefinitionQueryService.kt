/*
 * Declares read access to the deployed workflow definitions of a data location, with labels
 * localized for a given locale.
 */
package com.drarara.datahub.runtime.workflow.service.definition

import com.drarara.datahub.runtime.workflow.service.definition.data.WorkflowDefinitionData
import java.util.Locale

interface WorkflowDefinitionQueryService {

    fun deployedWorkflowDefinitionsDataOfDataLocation(dataLocationName: String, locale: Locale): Collection<WorkflowDefinitionData>

    /**
     * Looks up a single workflow of the data location by its name.
     */
    fun deployedWorkflowDefinitionDataOfName(dataLocationName: String, workflowName: String, locale: Locale): WorkflowDefinitionData

}
