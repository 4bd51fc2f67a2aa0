/*
 * Carries the step instance, workflow instance and optional work item that ErrorHandler uses both
 * to attach new errors and to choose which errors to remove.
 */
package com.drarara.datahub.runtime.workflow.domain.core.error

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemId

data class ErrorContext(
    val stepInstanceId: StepInstanceId,
    val workflowInstanceId: WorkflowInstanceId,
    val workItemId: WorkItemId? = null)
