/*
 * Holds one unit of work for a step instance of a workflow instance, with the node that holds its
 * lock, its remaining retry attempts, execution count, next allowed execution time and last
 * failure. create builds a new item and publishes WorkItemCreatedEvent when the current data
 * location context has a name. lock and unlock set and clear nodeId. setFailedOn records a
 * failure, asks WorkItemBackoff for the next execution date, releases the lock and raises an error
 * once no attempts remain. setRetryable re-arms an exhausted item and removes its errors.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.error.ErrorContext
import com.drarara.datahub.runtime.workflow.domain.core.error.ErrorHandler
import com.drarara.datahub.runtime.workflow.domain.core.error.ErrorType
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.event.DomainEventPublisher
import java.util.Date
import org.springframework.dao.OptimisticLockingFailureException

class WorkItem(
    val workItemId: WorkItemId,
    val workflowInstanceId: WorkflowInstanceId,
    val stepInstanceId: StepInstanceId,
    val workItemHandlerType: WorkItemHandlerType,
    val workItemHandlerConfiguration: WorkItemHandlerConfiguration,
    executeAfter: Date? = null
) {

    /**
     * A new item starts with one attempt, so its first ordinary failure takes this to 0 and raises
     * an error.
     */
    var executionRemainingAttempts: Int = 1
        private set

    var executionCount: Int = 0
        private set

    var failureDescriptor: FailureDescriptor? = null
        private set

    var executeAfter: Date? = executeAfter
        private set

    var nodeId: String? = null
        private set

    var revisionId: Long = 0

    /**
     * Rebuilds an item from stored state: every field set by the primary constructor or its
     * defaults is replaced by the passed values.
     */
    constructor(
        id: WorkItemId,
        workflowInstanceId: WorkflowInstanceId,
        stepInstanceId: StepInstanceId,
        workItemHandlerType: WorkItemHandlerType,
        workItemHandlerConfiguration: WorkItemHandlerConfiguration,
        nodeId: String?,
        executionRemainingAttempts: Int,
        executionCount: Int,
        executeAfter: Date?,
        failureDescriptor: FailureDescriptor?,
        isKilled: Boolean,
        revisionId: Long
    ) : this(id, workflowInstanceId, stepInstanceId, workItemHandlerType, workItemHandlerConfiguration) {
        this.nodeId = nodeId
        this.revisionId = revisionId
        this.executionRemainingAttempts = executionRemainingAttempts
        this.executionCount = executionCount
        this.executeAfter = executeAfter
        this.failureDescriptor = failureDescriptor
        // isKilled is declared below, but its initializer runs as part of the primary constructor,
        // so this assignment is not overwritten.
        this.isKilled = isKilled
    }

    var isKilled: Boolean = false
        private set

    /**
     * isLocked reports true while any nodeId is set; unlock and setFailedOn clear it.
     */
    fun lock(nodeId: String) {
        this.nodeId = nodeId
    }

    fun isLocked(): Boolean {
        return nodeId != null
    }

    fun unlock() {
        this.nodeId = null
    }

    fun setFailedOn(cause: Throwable, workItemBackoff: WorkItemBackoff, errorHandler: ErrorHandler) {
        // The count is raised first because WorkItemBackoff reads executionCount when it computes
        // executeAfter below.
        this.executionCount++
        if (executionRemainingAttempts > 0 && cause !is OptimisticLockingFailureException) {
            this.executionRemainingAttempts--
        }
        this.failureDescriptor = FailureDescriptor.from(cause)
        this.executeAfter = workItemBackoff.nextExecutionDate(this, cause)
        this.unlock()
        if (executionRemainingAttempts == 0) {
            // Runs whenever remaining attempts is 0 after the update. failureDescriptor was
            // assigned just above, so the !! reads this failure's descriptor.
            errorHandler.createError(
                ErrorType.FAILED_WORK_ITEM_HANDLER, failureDescriptor!!.exceptionMessage,
                ErrorContext(stepInstanceId, workflowInstanceId, workItemId)
            )
        }
    }

    /**
     * Does nothing while attempts remain. An exhausted item gets one new attempt and a null
     * executeAfter, so it is due at once. executionCount is not reset, so the next backoff
     * continues from the higher count.
     */
    fun setRetryable(errorHandler: ErrorHandler) {
        if (executionRemainingAttempts > 0) {
            return
        }
        this.executionRemainingAttempts = 1
        this.executeAfter = null
        errorHandler.removeErrors(ErrorContext(stepInstanceId, workflowInstanceId, workItemId))
    }

    /**
     * Identity rests only on workItemId; lock, attempts and failure state are ignored, and the
     * javaClass check makes subclasses unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as WorkItem
        if (this.workItemId != other.workItemId) return false
        return true
    }

    override fun hashCode(): Int {
        return workItemId.hashCode()
    }

    override fun toString(): String {
        return "WorkItem(workItemId=$workItemId, workflowInstanceId=$workflowInstanceId, stepInstanceId=$stepInstanceId, nodeId=$nodeId, workItemHandlerType=$workItemHandlerType, workItemHandlerConfiguration=$workItemHandlerConfiguration, executionCount=$executionCount, executionRemainingAttempts=$executionRemainingAttempts, executeAfter=$executeAfter, failureDescriptor=$failureDescriptor,  revisionId=$revisionId)"
    }

    companion object {
        fun create(
            workItemId: WorkItemId,
            workflowInstanceId: WorkflowInstanceId,
            stepInstanceId: StepInstanceId,
            workItemHandlerType: WorkItemHandlerType,
            workItemHandlerConfiguration: WorkItemHandlerConfiguration,
            executeAfter: Date? = null
        ): WorkItem {
            val workItem = WorkItem(
                workItemId,
                workflowInstanceId,
                stepInstanceId,
                workItemHandlerType,
                workItemHandlerConfiguration,
                executeAfter
            )
            // Without a data location name the item is still returned, but no event is published.
            DataLocationContextHolder.getContext().dataLocationName?.let { dataLocationName ->
                DomainEventPublisher.publish(
                    WorkItemCreatedEvent(
                        workItemId,
                        dataLocationName
                    )
                )
            }
            return workItem
        }
    }
}
