/*
 * Declares storage operations for Error objects: lookup by error id, workflow instance, step
 * instance or work item, plus allocating new ids, saving and deleting.
 */
package com.drarara.datahub.runtime.workflow.domain.core.error

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemId

/**
 * Repository interface for [Error] aggregates.
 */
interface ErrorRepository {
    /**
     * The nullable return type lets this report that no Error has the given id.
     */
    fun findById(errorId: ErrorId): Error?
    fun findAllByWorkflowInstanceId(workflowInstanceId: WorkflowInstanceId): Collection<Error>
    fun findAllByStepInstanceId(stepInstanceId: StepInstanceId): Collection<Error>
    fun findAllByWorkItemId(workItemId: WorkItemId): Collection<Error>
    fun nextId(): ErrorId
    fun save(error: Error)
    fun delete(error: Error)
}
