/*
 * Identifies a step instance together with its workflow instance within a data location.
 */
package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand

/**
 * Extends DataLocationAwareCommand directly, so stepInstanceId is its own field rather than an
 * override.
 */
data class RetryStepInstanceCommand(
    override val dataLocationName: String,
    val workflowInstanceId: WorkflowInstanceId,
    val stepInstanceId: StepInstanceId
) : DataLocationAwareCommand(dataLocationName)
