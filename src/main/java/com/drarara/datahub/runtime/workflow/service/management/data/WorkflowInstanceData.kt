/*
 * Holds a read-only snapshot of one workflow instance, with an optional nested record for its
 * current root step.
 */
package com.drarara.datahub.runtime.workflow.service.management.data

import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import java.util.Date

/**
 * dueDate and endDate default to null, but the nullable startupApplicationName and
 * currentRootStepInfoData have no default, so callers must pass them explicitly.
 */
data class WorkflowInstanceData(
    val workflowName: String,
    val workflowLabel: String,
    val workflowInstanceId: WorkflowInstanceId,
    val description: String,
    val status: WorkflowExtendedStatus,
    val initiatorName: String,
    val startupApplicationName: String?,
    val currentRootStepInfoData: CurrentRootStepInfoData?,
    val startDate: Date,
    val dueDate: Date? = null,
    val endDate: Date? = null,
    val priority: String) {

    /**
     * Only stepName, stepLabel and stepType are required; assignee defaults to null when omitted.
     */
    data class CurrentRootStepInfoData(
        val stepName: String,
        val stepLabel: String,
        val stepType: String,
        val assignee: String? = null)
}
