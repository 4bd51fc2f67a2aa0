/*
 * Declares storage operations for workflow instances: lookup, saving, id allocation, killing an
 * in-progress instance with date and requestor, finding expired or past-due instances by
 * definition, and bulk stamping of the due-date reminder date.
 */
package com.drarara.datahub.runtime.workflow.domain.core

import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition

import java.util.Date

interface WorkflowInstanceRepository {

  fun findById(id: WorkflowInstanceId): WorkflowInstance?

  fun save(workflowInstance: WorkflowInstance)

  /**
   * Supplies the WorkflowInstanceId that a new WorkflowInstance needs before it is constructed.
   */
  fun nextId(): WorkflowInstanceId

  fun setInProgressWorkflowInstanceKilledById(
    workflowInstanceId: WorkflowInstanceId,
    killDate: Date,
    killRequestor: String
  ): Boolean

  fun findExpiredByWorkflowDefinition(workflowDefinition: WorkflowDefinition): Collection<WorkflowInstance>

  fun findPassedDueDateByWorkflowDefinitionNames(workflowDefinitions: Collection<WorkflowDefinition>): Collection<WorkflowInstance>

  fun setLastDueDateReminderDateByIds(workflowInstanceIds: Collection<WorkflowInstanceId>, date: Date)

}
