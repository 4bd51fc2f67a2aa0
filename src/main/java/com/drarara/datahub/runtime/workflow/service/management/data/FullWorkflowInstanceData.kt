/*
 * Holds a read-only view of a workflow instance and its step instances, where a step's branches
 * carry their own step lists, so the data forms a tree.
 */
package com.drarara.datahub.runtime.workflow.service.management.data

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import java.util.Date

data class FullWorkflowInstanceData(
  val workflowInstanceData: WorkflowInstanceData,
  val stepInstancesData: List<StepInstanceData>
) {
  /**
   * One step run; dates are nullable so a step may lack a start or end, and branch and user-task
   * fields default to empty or null.
   */
  data class StepInstanceData(
    val stepInstanceId: StepInstanceId,
    val stepName: String,
    val stepLabel: String,
    val stepType: String,
    val sequenceCounter: Int,
    val startDate: Date?,
    val endDate: Date?,
    val killed: Boolean,
    val errorData: ErrorData? = null,
    val transitionName: String? = null,
    val transitionLabel: String? = null,
    val goldenSnapshotDataSet: Long? = null,
    val previousDataSet: Long,
    val currentDataSet: Long,
    val branchInstancesData: List<BranchInstanceData> = emptyList(),
    val userTaskData: UserTaskData? = null
  )

  /**
   * A branch's steps may themselves have branches, so nesting has no fixed depth.
   */
  data class BranchInstanceData(
    val branchName: String,
    val branchLabel: String,
    val endDate: Date? = null,
    val stepInstancesData: List<StepInstanceData>
  )

  data class ErrorData(
    val type: String,
    val message: String
  )

  /**
   * Candidates are required while the assignee is optional, so a task can be unassigned.
   */
  data class UserTaskData(
    val assignee: String? = null,
    val candidates: Set<String>,
    val createDate: Date,
    val startDate: Date? = null,
    val endDate: Date? = null
  )
}
