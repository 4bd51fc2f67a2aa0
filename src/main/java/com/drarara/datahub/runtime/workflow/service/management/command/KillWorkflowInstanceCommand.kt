/*
 * Names one workflow instance within a data location as an immutable value.
 */
package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand

/**
 * Equality and copy cover both fields.
 */
data class KillWorkflowInstanceCommand(
    override val dataLocationName: String,
    val workflowInstanceId: WorkflowInstanceId
) : DataLocationAwareCommand(dataLocationName)
