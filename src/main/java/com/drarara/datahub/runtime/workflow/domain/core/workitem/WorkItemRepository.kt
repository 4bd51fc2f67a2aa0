package com.drarara.datahub.runtime.workflow.domain.core.workitem

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import java.util.Date

interface WorkItemRepository {
    /**
     * Returns null when no item has this id.
     */
    fun findById(id: WorkItemId): WorkItem?

    fun nextId(): WorkItemId

    fun save(workItem: WorkItem)

    fun delete(workItem: WorkItem)

    /**
     * Returns items whose nodeId was set by WorkItem.lock with this value.
     */
    fun findAllByNodeId(nodeId: String): Collection<WorkItem>

    fun findAllByStepInstanceId(stepInstanceId: StepInstanceId): Collection<WorkItem>

    /**
     * Finds the next work item to be executed. The work item must be not locked, in other words, it has not yet been picked up by a node,
     * and the [WorkItem.executeAfter] column must be null or before the current date, in other words, it must be executed now.
     *
     * @return the work item not locked to be executed or null if there is no such work item.
     */
    fun findNextToBeExecuted(): WorkItem?

    fun setWorkItemsKilledByWorkflowInstanceId(workflowInstanceId: WorkflowInstanceId)

    fun findNextExecutableTime(): Date?
}
