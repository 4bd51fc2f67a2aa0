/*
 * Implements the work queue on top of WorkItemRepository. A worker node claims the next due item
 * by locking it to its node id, then runs it through executeWorkItem; locks are cleared later
 * through releaseWorkItems or unlockWorkItem. Each public method wraps its work in doInTransaction
 * for the command's data location. Execution runs the item's handler against its StepInstance in
 * an inner transaction: on success the item is deleted, and on any Throwable it is marked failed
 * with backoff and saved back. Concurrent saves that conflict raise
 * OptimisticLockingFailureException, which is retried or skipped depending on the operation.
 */
package com.drarara.datahub.runtime.workflow.service.workqueue

import com.drarara.commons.sql.spring.tx.support.NestedTransactionDefinitionSupport
import com.drarara.commons.util.lang.executeWith
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.error.ErrorHandler
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItem
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemBackoff
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemCreatedEvent
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemHandlerProvider
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemId
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemRepository
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemsReleasedEvent
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.event.DomainEventPublisher
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.ObjectNotFoundException
import com.drarara.datahub.runtime.workflow.service.workqueue.command.AcquireNextWorkItemCommand
import com.drarara.datahub.runtime.workflow.service.workqueue.command.ExecuteWorkItemCommand
import com.drarara.datahub.runtime.workflow.service.workqueue.command.GetNextExecutableWorkItemTimeQuery
import com.drarara.datahub.runtime.workflow.service.workqueue.command.ReleaseWorkItemsCommand
import com.drarara.datahub.runtime.workflow.service.workqueue.command.UnlockWorkItemCommand

import java.util.Date

import javax.sql.DataSource

import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.dao.OptimisticLockingFailureException
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.DefaultTransactionDefinition
import org.springframework.transaction.support.TransactionTemplate

/**
 * Constructor parameters without val are only passed on to AbstractWorkflowService;
 * workItemBackoff and errorHandler are used solely when recording a failure.
 */
class WorkQueueApplicationServiceImpl(
    platformTransactionManager: PlatformTransactionManager,
    authorizationHandler: AuthorizationHandler,
    blueprintContainer: BlueprintContainer,
    dataSource: DataSource,
    private val workItemRepository: WorkItemRepository,
    private val workItemHandlerProvider: WorkItemHandlerProvider,
    private val stepInstanceRepository: StepInstanceRepository,
    private val workItemBackoff: WorkItemBackoff,
    private val errorHandler: ErrorHandler
) :
    AbstractWorkflowService(platformTransactionManager, authorizationHandler, blueprintContainer, dataSource),
    WorkQueueApplicationService {

    override fun acquireNextWorkItem(command: AcquireNextWorkItemCommand): WorkItemId? {
        // Assigned inside the transaction block and read after it returns, so an id is returned
        // only once doInTransaction has completed.
        var acquiredWorkItemId: WorkItemId? = null

        doInTransaction(command.dataLocationName) {

            var shouldAcquireNext = true
            // Keeps looping until one find-lock-save round finishes without an optimistic locking
            // conflict; if no item is due, the round ends at once and null is returned.
            while (shouldAcquireNext) {
                try {
                    val workItemToBeExecuted = workItemRepository.findNextToBeExecuted()
                    if (workItemToBeExecuted != null) {
                        // Locking records command.nodeId on the item; the save is where another
                        // node's concurrent claim on the same item shows up as a conflict.
                        workItemToBeExecuted.lock(command.nodeId)
                        workItemRepository.save(workItemToBeExecuted)
                    }

                    acquiredWorkItemId = workItemToBeExecuted?.workItemId
                    shouldAcquireNext = false
                } catch (e: OptimisticLockingFailureException) {
                    // Another node won this item, so the next round looks up a different next
                    // item.
                    logger.debug("Concurrent acquisition occurred. Try acquire another next Work Item", e)
                    shouldAcquireNext = true
                }
            }
        }

        return acquiredWorkItemId
    }

    override fun getNextExecutableWorkItemTime(command: GetNextExecutableWorkItemTimeQuery): Date? {
        var nextExecutableTime: Date? = null

        // Passes true as the second doInTransaction argument, unlike the other operations; the
        // result is carried out through the captured variable.
        doInTransaction(command.dataLocationName, true) {
            nextExecutableTime = workItemRepository.findNextExecutableTime()
        }

        return nextExecutableTime
    }

    override fun releaseWorkItems(command: ReleaseWorkItemsCommand) {
        doInTransaction(dataLocationName = command.dataLocationName) {

            // Tracks whether at least one save succeeded, so one WorkItemsReleasedEvent is
            // published per call rather than per item, and none when every save conflicted or no
            // node had locked items.
            var releasedAny = false
            command.nodeIds.forEach { nodeId ->
                val lockedWorkItems = workItemRepository.findAllByNodeId(nodeId)

                lockedWorkItems.forEach { workItemToRelease ->
                    workItemToRelease.unlock()

                    // A conflict skips only this item and the loop goes on. Example: three locked
                    // items across two nodes, with one conflicting, leaves two released and
                    // publishes one event.
                    try {
                        workItemRepository.save(workItemToRelease)
                        releasedAny = true
                    } catch (e: OptimisticLockingFailureException) {
                        // this work item has been modified concurrently
                        logger.debug("Could not release work item with id {} it will be skipped", workItemToRelease.workItemId, e)
                    }
                }
            }
            if (releasedAny) {
                DomainEventPublisher.publish(WorkItemsReleasedEvent(command.dataLocationName))
            }
        }
    }

    override fun executeWorkItem(command: ExecuteWorkItemCommand): WorkItemExecutionResult {
        return doInTransaction(command.dataLocationName) {

            // The lookup sits outside the try, so a missing item throws WorkItemNotFoundException
            // to the caller instead of becoming a Failure result.
            val workItem = workItemRepository.findById(command.workItemId)
                ?: throw WorkItemNotFoundException("WorkItem not found with id '${command.workItemId}'")

            // Any Throwable from the inner execution, including a missing StepInstance, becomes a
            // Failure; the failure state is then saved in this outer transaction, and the caller
            // gets a result rather than an exception.
            try {
                handleWorkItemExecution(workItem)

            } catch (throwable: Throwable) {
                handleWorkItemFailure(workItem, throwable)
            }
        }
    }

    override fun unlockWorkItem(command: UnlockWorkItemCommand) {
        doInTransaction(dataLocationName = command.dataLocationName) {

            val workItem = workItemRepository.findById(command.workItemId)
                ?: throw WorkItemNotFoundException("WorkItem not found with id '${command.workItemId}'")

            // Unlike releaseWorkItems, a save conflict here is not caught, and the released event
            // is published without any check.
            workItem.unlock()
            workItemRepository.save(workItem)

            DomainEventPublisher.publish(WorkItemsReleasedEvent(command.dataLocationName))
        }
    }

    private fun handleWorkItemExecution(workItem: WorkItem): WorkItemExecutionResult.Success {
        // Runs the handler work through a TransactionTemplate whose propagation comes from
        // NestedTransactionDefinitionSupport for dbType, which gives it its own scope inside the
        // outer transaction opened by executeWorkItem.
        executeWith(
            TransactionTemplate(
                platformTransactionManager,
                DefaultTransactionDefinition(
                    NestedTransactionDefinitionSupport(dbType).propagationBehavior
                )
            )
        ) {
            val stepInstance = findStepInstanceOfWorkItem(workItem)

            val workItemHandler = workItemHandlerProvider.getWorkItemHandler(workItem.workItemHandlerType)
            // The handler receives the StepInstance and may change it; the instance is saved
            // afterwards.
            workItemHandler.execute(workItem.workItemHandlerConfiguration, stepInstance)

            stepInstanceRepository.save(stepInstance)
            // The item is deleted only after the handler and the step save succeed, so a
            // successful run removes it from the queue, while an exception leaves it for
            // handleWorkItemFailure.
            workItemRepository.delete(workItem)
        }
        return WorkItemExecutionResult.Success
    }

    private fun handleWorkItemFailure(workItem: WorkItem, exception: Throwable): WorkItemExecutionResult.Failure {
        // setFailedOn uses the backoff and the error handler to update the item's failure state,
        // which the retry log below reads through executionRemainingAttempts and executeAfter.
        workItem.setFailedOn(exception, workItemBackoff, errorHandler)

        val message = "WorkItem '%s' failed for %s".format(workItem.workItemId, exception.javaClass.simpleName)
        logger.warn(message, exception)

        // The item is saved whether or not attempts remain; this check controls only the debug
        // log.
        if (workItem.executionRemainingAttempts > 0) {
            logger.debug("WorkItem '{}' will be retried after {}", workItem.workItemId, workItem.executeAfter)
        }

        workItemRepository.save(workItem)
        // The event is published only when the current data location context has a name; with a
        // null name nothing is published.
        DataLocationContextHolder.getContext().dataLocationName?.let { dataLocationName ->
            DomainEventPublisher.publish(WorkItemCreatedEvent(workItem.workItemId, dataLocationName))
        }

        // Wraps the same throwable that was caught and logged.
        return WorkItemExecutionResult.Failure(exception)
    }

    private fun findStepInstanceOfWorkItem(workItem: WorkItem): StepInstance {
        // A missing StepInstance throws ObjectNotFoundException inside the inner transaction
        // block, and executeWorkItem catches it and records it as a failure.
        return stepInstanceRepository.findById(workItem.stepInstanceId)
            ?: throw ObjectNotFoundException(
                "Cannot find StepInstance with ID '${workItem.stepInstanceId}' " +
                    "for WorkItem '${workItem.workItemId}'"
            )
    }
}
