/*
 * Declares the storage operations for step instances: lookup by id, by parent step and branch or
 * by workflow instance, id allocation, saving, marking a workflow's unfinished steps killed,
 * queries for steps not yet ended, and bulk stamping of user task reminder dates.
 */
package com.drarara.datahub.runtime.workflow.domain.core

import java.util.Date

import kotlin.Pair

interface StepInstanceRepository {

  fun findById(stepInstanceId: StepInstanceId): StepInstance?

  fun findAllByParentStepInstanceIdAndBranchName(
    parentStepInstanceId: StepInstanceId,
    parentBranchName: String
  ): Collection<StepInstance>

  fun findAllByWorkflowInstanceId(workflowInstanceId: WorkflowInstanceId): Collection<StepInstance>

  /**
   * A new id is taken from here before a StepInstance is built, since
   * WorkflowInstance.initialStepInstance expects one as an argument.
   */
  fun nextId(): StepInstanceId

  fun save(stepInstance: StepInstance)

  fun setNotEndedStepInstancesKilledByWorkflowInstanceId(workflowInstanceId: WorkflowInstanceId)

  fun findNotEndedByWorkflowInstanceIdsAndStepNames(
    workflowInstanceIds: Collection<WorkflowInstanceId>,
    stepNames: Collection<String>
  ): Collection<StepInstance>

  fun findNotEndedByWorkflowNameAndStepNames(
    workflowAndStepNamePairs: Collection<Pair<String, String>>
  ): Collection<StepInstance>

  fun setUserTaskLastDueDateReminderDateByIds(
    stepInstanceIds: Collection<StepInstanceId>,
    date: Date
  )

  fun setUserTaskTimeLimitLastReminderDateByIds(
    stepInstanceIds: Collection<StepInstanceId>,
    date: Date
  )

}
