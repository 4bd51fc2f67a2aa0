package com.drarara.datahub.runtime.workflow.adapter.workitemsexec

import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemId
import com.drarara.datahub.runtime.workflow.service.workqueue.command.AcquireNextWorkItemCommand
import com.drarara.datahub.runtime.workflow.service.workqueue.command.GetNextExecutableWorkItemTimeQuery
import com.drarara.datahub.runtime.workflow.service.workqueue.command.UnlockWorkItemCommand
import com.drarara.mdm.infra.security.SecurityContextHolder
import com.drarara.mdm.infra.security.UserAuth
import com.drarara.platform.infra.FeatureFlags
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.util.backoff.BackOffExecution
import org.springframework.util.backoff.ExponentialBackOff

class AcquireWorkItemRunnable(
    private val workItemsExecutor: WorkItemsExecutor
) : Runnable {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    //	used from a different thread
    //	so volatile to avoid memory caching or reordering
    @Volatile
    private var stopAcquisition = false

    /**
     * Only read and written by the acquisition thread, so it needs no volatile. Null means no
     * error since the last success.
     */
    private var onAcquisitionErrorBackoff: BackOffExecution? = null

    /*
     * Wake-up signal: a permit is released whenever the WorkItem queue may have changed.
     * The acquisition thread waits on this signal instead of sleeping blindly, so it can
     * resume before the end of its suspension time.
     */
    private val acquisitionSignal = Semaphore(0)
    private val immediateAcquisitionRequested = AtomicBoolean(false)

    private val pendingTransactions = ConcurrentLinkedQueue<PendingTransaction>()

    companion object {
        /**
         * Minimum suspend time when the next executable WorkItem time is very close
         * (or in the past), to avoid looping quickly.
         */
        private const val MIN_ACQUISITION_SUSPEND_MILLIS = 1000L

        /**
         * Granularity of the check on tracked transactions completion.
         */
        private const val TRANSACTION_COMPLETION_CHECK_MILLIS = 50L

        /**
         * Only used to warn in the logs about a transaction that has not been completed
         * for a long time.
         */
        private val LONG_RUNNING_TRANSACTION_WARNING_NANOS = TimeUnit.MINUTES.toNanos(10L)
    }

    override fun run() {
        while (!stopAcquisition && workItemsExecutor.isActive) {
            // Set at each pass and cleared in finally, so the context never outlives one
            // iteration.
            SecurityContextHolder.setContextWithUserAuth(UserAuth.drararaAdmin("\$\$internal\$\$"))
            try {
                // The slot is taken before any WorkItem is acquired, so an acquired item always
                // has room to run. Every path below must either hand the slot to the execution or
                // release it.
                workItemsExecutor.acquireExecutionSlot()

                val acquiredWorkItemId = try {
                    val workItemId = acquireWorkItem()

                    //	Reset acquisition back-off
                    resetAcquisitionBackOff()

                    workItemId
                } catch (e: Exception) {
                    logger.error("Unexpected error during Work Item acquisition", e)

                    // Calculate back-off
                    val suspendMillis = nextAcquisitionBackOff()

                    // On STOP there is no suspension and the next attempt follows at once.
                    if (suspendMillis != BackOffExecution.STOP) {
                        // Suspend acquisition thread
                        logger.debug("Suspend acquisition for ${suspendMillis / 1000}s due to an unexpected error during the previous acquisition")
                        suspendAcquisition(suspendMillis)
                    } else {
                        logger.debug("Acquisition back-off stopped")
                    }

                    null
                }

                try {
                    if (acquiredWorkItemId != null) {
                        executeWorkItem(acquiredWorkItemId)
                    } else {
                        workItemsExecutor.releaseExecutionSlot()
                    }
                } catch (e: Exception) {
                    logger.error("Unexpected error during Work Item execution", e)
                    // Also reached when the execution is rejected: executeWorkItem unlocks the
                    // item and rethrows, and the slot is released here.
                    workItemsExecutor.releaseExecutionSlot()
                }
            } catch (e: InterruptedException) {
                logger.debug("WorkItem acquisition acquire execution slot interrupted", e)
            } finally {
                SecurityContextHolder.clearContext()
            }
        }

        // The loop ends either through stop() or through isActive() turning false; only the latter
        // is logged as an error.
        if (!stopAcquisition) {
            logger.error(
                "Acquisition thread for DataLocation '${workItemsExecutor.dataLocationName}' " +
                    "is exiting because isActive() unexpectedly returned false without stop() having been called. " +
                    "Work item processing has halted for this Data Location on this node."
            )
        }
    }

    fun stop() {
        stopAcquisition = true
    }

    /**
     * Signals that the available WorkItems for this DataLocation may have changed, so the
     * acquisition thread should resume trying to acquire WorkItems.
     *
     * With a running [transaction], the acquisition resumes once this transaction completes.
     * Without it, the acquisition resumes right away.
     *
     * @param transaction optional reference to the current running transaction
     */
    fun notifyWorkItemQueueChanged(transaction: TransactionCompletion? = null) {
        // An already completed transaction is treated like no transaction, as its changes are
        // visible now.
        if (transaction != null && !transaction.isCompleted()) {
            /*
             * The caller is inside a transaction that may create/modify WorkItems.
             * Blindly waking up now is useless if the acquisition thread executes queries outside
             * of this transaction, as Transaction Isolation hides ongoing modifications to other
             * threads.
             * So instead, the acquisition will be resumed right after this transaction completes.
             */
            pendingTransactions.add(PendingTransaction(transaction, System.nanoTime()))
        } else {
            //	No running transaction: resume acquisition right away
            immediateAcquisitionRequested.set(true)
        }

        // The flag or queue entry is written before the permit is released, so the woken thread
        // sees it when it re-checks.
        acquisitionSignal.release()
    }

    /**
     * Acquires next eligible WorkItem for this Data Location on this Cluster Node.
     *
     * @return acquired WorkItem identifier or null if no WorkItem has been acquired
     */
    private fun acquireWorkItem(): WorkItemId? {
        return if (workItemsExecutor.isDataLocationReady()) {
            if (FeatureFlags.dmSuspendWorkItemAcquisitionWhenNoWorkflows() &&
                !workItemsExecutor.dataLocationModelHasWorkflows(workItemsExecutor.dataLocationName)
            ) {
                logger.debug(
                    "DataLocation '${workItemsExecutor.dataLocationName}' " +
                        "model does not contain workflows. Suspend acquisition for 5s"
                )
                suspendAcquisition(5000L)

                // Returning null makes run() release the execution slot and reset the error
                // back-off.
                return null
            }

            val acquiredWorkItemId =
                workItemsExecutor.workQueueApplicationService.acquireNextWorkItem(
                    AcquireNextWorkItemCommand(
                        workItemsExecutor.dataLocationName,
                        workItemsExecutor.localNodeId
                    )
                )

            if (acquiredWorkItemId != null) {
                logger.debug("Acquired WorkItem ${workItemDesc(acquiredWorkItemId)}")
                //	Quickly try again
            } else {
                val suspendMillis = nextAcquisitionSuspendMillis()
                ("No next Work Item to be acquired for execution on DataLocation " +
                    "${workItemsExecutor.dataLocationName}. Suspend acquisition for ${suspendMillis.toDuration(
                        DurationUnit.MILLISECONDS)}").also {
                        logger.debug(it)
                    }

                suspendAcquisition(suspendMillis)
            }

            acquiredWorkItemId
        } else {
            logger.debug(
                "DataLocation '${workItemsExecutor.dataLocationName}' not ready. Suspend acquisition for 5s"
            )
            suspendAcquisition(5000L)
            null
        }
    }

    private fun nextAcquisitionSuspendMillis(): Long {
        val maxSuspendMillis = workItemsExecutor.acquisitionAttemptInterval.toMillis()

        val nextExecutableWorkItemTime = workItemsExecutor.workQueueApplicationService
            .getNextExecutableWorkItemTime(
                GetNextExecutableWorkItemTimeQuery(workItemsExecutor.dataLocationName)
            )

        return if (nextExecutableWorkItemTime == null) {
            maxSuspendMillis
        } else {
            val now = System.currentTimeMillis()
            // If the next WorkItem execution time is very close (possibly in the past), avoid to loop quickly
            val untilNextExecutableTime = nextExecutableWorkItemTime.time - now
            // For example, with a 30 s attempt interval: an item due in 200 ms or in the past
            // gives 1000 ms; one due in 5 min gives 30000 ms. If the interval is below 1000 ms,
            // the interval wins.
            maxOf(MIN_ACQUISITION_SUSPEND_MILLIS, untilNextExecutableTime).coerceAtMost(
                maxSuspendMillis
            )
        }
    }

    /**
     * Executes a WorkItem asynchronously
     */
    private fun executeWorkItem(workItemId: WorkItemId) {
        logger.debug("Execute WorkItem ${workItemDesc(workItemId)}")
        try {
            //	Execute WorkItem and forget
            workItemsExecutor.executeWorkItem(workItemId)
        } catch (e: RejectedExecutionException) {
            handleRejectedWorkItemExecution(workItemId)
            throw e
        }
    }

    /**
     * When the execution is rejected, that means that the WorkItem ExecuteWorkItemCommand will
     * not be executed, therefore the acquired WorkItem must be unlocked.
     */
    private fun handleRejectedWorkItemExecution(workItemId: WorkItemId) {
        logger.error("Work Item Execution rejected. Acquired WorkItem ${workItemDesc(workItemId)} will be unlocked")

        try {
            workItemsExecutor.workQueueApplicationService.unlockWorkItem(
                UnlockWorkItemCommand(
                    workItemId,
                    workItemsExecutor.dataLocationName
                )
            )
        } catch (e: Exception) {
            logger.error("Unable to unlock WorkItem ${workItemDesc(workItemId)}", e)
        }
    }

    /**
     * Suspends acquisition for at most [waitTime] milliseconds.
     * The thread resumes early if one of these "hints" arrives:
     * * The WorkItem queue changed without a running transaction
     * * A tracked transaction that changed the WorkItem queue completed
     */
    private fun suspendAcquisition(waitTime: Long) {
        // nanoTime is monotonic, so wall-clock changes do not stretch or cut the wait.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitTime)

        try {
            while (true) {
                // getAndSet consumes the request, so one notification causes at most one early
                // resume.
                if (immediateAcquisitionRequested.getAndSet(false)) {
                    logger.debug("Acquisition resumed early by a wake-up signal")
                    return
                }

                if (removeCompletedTransactions()) {
                    logger.debug("Acquisition resumed early: a transaction that changed the WorkItem queue is over")
                    return
                }

                val remainingMillis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                if (remainingMillis <= 0L) {
                    return
                }

                /*
                 * While tracked transactions are pending, poll their completion every
                 * TRANSACTION_COMPLETION_CHECK_MILLIS, as their completion is not signalled.
                 */
                val maxWait = if (pendingTransactions.isEmpty()) {
                    remainingMillis
                } else {
                    minOf(remainingMillis, TRANSACTION_COMPLETION_CHECK_MILLIS)
                }

                // The result is ignored: leftover permits from earlier notifications only cause
                // another pass, where the flag, the transactions and the deadline are checked
                // again.
                acquisitionSignal.tryAcquire(maxWait, TimeUnit.MILLISECONDS)
            }
        } catch (e: InterruptedException) {
            logger.debug("WorkItem acquisition sleep interrupted", e)
        }
    }

    /**
     * Forgets the tracked transactions that are over and warns about the long running ones.
     *
     * @return true if at least one tracked transaction just completed
     */
    private fun removeCompletedTransactions(): Boolean {
        var anyCompleted = false

        // The iterator tolerates transactions being added concurrently by
        // notifyWorkItemQueueChanged.
        val iterator = pendingTransactions.iterator()
        while (iterator.hasNext()) {
            val pendingTransaction = iterator.next()
            if (pendingTransaction.transaction.isCompleted()) {
                iterator.remove()
                anyCompleted = true
            } else {
                pendingTransaction.warnIfLongRunning()
            }
        }

        return anyCompleted
    }

    private fun workItemDesc(workItemId: WorkItemId): String {
        return "'$workItemId' on DataLocation '${workItemsExecutor.dataLocationName}'"
    }

    // Reset the acquisition error back-off instance when no unexpected error occurred
    private fun resetAcquisitionBackOff() {
        onAcquisitionErrorBackoff = null
    }

    // Generates the next acquisition back-off
    private fun nextAcquisitionBackOff(): Long {
        val onAcquisitionErrorBackoff = this.onAcquisitionErrorBackoff ?: run {
            val acquisitionErrorBackoff = ExponentialBackOff().apply {
                setInitialInterval(workItemsExecutor.acquisitionErrorBackoffInterval.toMillis())
                // Intervals grow from the configured value by the default multiplier and are
                // capped at one minute. For example, from 2000 ms: 2000, 3000, 4500 and so on,
                // never above 60000.
                setMaxInterval(60000)
            }.start()

            this.onAcquisitionErrorBackoff = acquisitionErrorBackoff
            acquisitionErrorBackoff
        }

        return onAcquisitionErrorBackoff.nextBackOff()
    }

    /**
     * A transaction that notified a change of the WorkItem queue.
     */
    private inner class PendingTransaction(
        val transaction: TransactionCompletion,
        private val announcedAtNanos: Long
    ) {
        private var warned = false

        fun warnIfLongRunning() {
            // Warns at most once per transaction.
            if (!warned && (System.nanoTime() - announcedAtNanos) > LONG_RUNNING_TRANSACTION_WARNING_NANOS) {
                warned = true
                logger.warn(
                    "A transaction that changed the WorkItem queue of DataLocation '${workItemsExecutor.dataLocationName}' " +
                        "has been running for more than ${TimeUnit.NANOSECONDS.toMinutes(LONG_RUNNING_TRANSACTION_WARNING_NANOS)} minutes: " +
                        "the WorkItems it created will only be executed once it is over"
                )
            }
        }
    }
}
