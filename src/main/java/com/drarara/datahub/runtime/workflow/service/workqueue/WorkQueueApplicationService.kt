/*
 * Declares the work queue operations a worker uses: acquiring the next due work item for a node,
 * asking when the next one becomes executable, executing one to get a Success or Failure result,
 * and clearing locks held by whole nodes or on a single item.
 */
package com.drarara.datahub.runtime.workflow.service.workqueue

import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemId
import com.drarara.datahub.runtime.workflow.service.WorkflowEngineException
import com.drarara.datahub.runtime.workflow.service.workqueue.command.AcquireNextWorkItemCommand
import com.drarara.datahub.runtime.workflow.service.workqueue.command.ExecuteWorkItemCommand
import com.drarara.datahub.runtime.workflow.service.workqueue.command.GetNextExecutableWorkItemTimeQuery
import com.drarara.datahub.runtime.workflow.service.workqueue.command.ReleaseWorkItemsCommand
import com.drarara.datahub.runtime.workflow.service.workqueue.command.UnlockWorkItemCommand

import java.util.Date

interface WorkQueueApplicationService {

    @Throws(WorkflowEngineException::class)
    fun acquireNextWorkItem(command: AcquireNextWorkItemCommand): WorkItemId?

    @Throws(WorkflowEngineException::class)
    fun getNextExecutableWorkItemTime(command: GetNextExecutableWorkItemTimeQuery): Date?

    @Throws(WorkflowEngineException::class)
    fun executeWorkItem(command: ExecuteWorkItemCommand): WorkItemExecutionResult

    @Throws(WorkflowEngineException::class)
    fun releaseWorkItems(command: ReleaseWorkItemsCommand)

    /**
     * Declares no WorkflowEngineException, unlike the other operations.
     */
    fun unlockWorkItem(command: UnlockWorkItemCommand)
}
