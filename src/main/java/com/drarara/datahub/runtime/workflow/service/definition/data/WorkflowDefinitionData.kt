/*
 * Roots the definition data: a workflow, its steps and optional admin role.
 */
package com.drarara.datahub.runtime.workflow.service.definition.data

data class WorkflowDefinitionData(
    val name: String,
    val label: String,
    val adminRole: String? = null,
    val stepsData: Collection<StepData>
)
