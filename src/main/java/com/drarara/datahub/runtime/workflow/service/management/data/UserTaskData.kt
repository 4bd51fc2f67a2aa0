/*
 * Holds one user task's details as immutable values: its step, a summary of the owning workflow,
 * who holds or may take it, its lifecycle dates and status, the chosen transition and an optional
 * branch.
 */
package com.drarara.datahub.runtime.workflow.service.management.data

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import java.util.Date

/**
 * Optional fields default to null, so callers can leave out what a task lacks yet, such as an
 * assignee or end date; candidates, createDate and status must always be given.
 */
data class UserTaskData(
        val stepInstanceId: StepInstanceId,
        val workflowInfoData: WorkflowInfoData,
        val stepName: String,
        val stepLabel: String,
        val interactionComponentRefData: InteractionComponentRefData? = null,
        val assignee: String? = null,
        val candidates: Set<String>,
        val createDate: Date,
        val startDate: Date? = null,
        val endDate: Date? = null,
        val selectedTransitionName: String? = null,
        val selectedTransitionLabel: String? = null,
        val status: UserTaskStatus,
        val branchInfoData: BranchInfoData? = null
) {
    data class WorkflowInfoData(
            val workflowInstanceId: WorkflowInstanceId,
            val workflowName: String,
            val workflowLabel: String,
            val description: String,
            val status: WorkflowExtendedStatus,
            val priority: String
    )

    data class InteractionComponentRefData(
            val componentType: String,
            val componentId: String
    )

    data class BranchInfoData(
            val branchName: String,
            val branchLabel: String
    )
}
