package com.drarara.datahub.runtime.workflow.service.purge

import com.drarara.datahub.runtime.workflow.service.purge.command.PurgeWorkflowDataCommand

/**
 * Service to trigger workflow instance purge.
 */
interface WorkflowPurgeApplicationService {
    /**
     * Retrieves all [WorkflowDefinition]. Then the related [WorkflowInstance]
     * that have expired. Purges them.
     *
     * @param purgeWorkflowDataCommand Data location purge request command.
     */
    fun purgeWorkflowData(purgeWorkflowDataCommand: PurgeWorkflowDataCommand)
}
