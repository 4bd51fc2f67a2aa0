/*
 * Single-operation contract for purging a given WorkflowInstance.
 */
package com.drarara.datahub.runtime.workflow.domain.purge

import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstance

interface PurgeWorkflowInstanceService {
    fun purgeWorkflowInstance(workflowInstance: WorkflowInstance)
}
