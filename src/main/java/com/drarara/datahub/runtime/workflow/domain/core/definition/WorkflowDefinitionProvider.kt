package com.drarara.datahub.runtime.workflow.domain.core.definition

/**
 * Provides [WorkflowDefinition]s.
 */
interface WorkflowDefinitionProvider {

    /**
     * Find a [WorkflowDefinition] by its [WorkflowDefinition.name]
     */
    fun findByName(workflowName: String): WorkflowDefinition?

    /**
     * Find all [WorkflowDefinition]s
     */
    fun findAll(): Collection<WorkflowDefinition>

    /**
     * Find all [WorkflowDefinition] that are linked to the given job name
     */
    fun findBySubscribedBatchCompletion(jobName : String): Collection<WorkflowDefinition>

}
