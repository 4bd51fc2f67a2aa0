/*
 * Runs work items for one data location on a fixed-size thread pool, fed by a dedicated
 * acquisition thread running AcquireWorkItemRunnable, which also receives queue-change
 * notifications. A fair semaphore sized to maxExecutionThreads counts free execution slots;
 * because the pool has no queue, a submission while every thread is busy is rejected, so slots let
 * callers wait instead. start builds the pool, semaphore and thread, sets isActive, then starts
 * the thread; stop halts the runnable, joins the thread, drops the semaphore and shuts the pool
 * down.
 */
package com.drarara.datahub.runtime.workflow.adapter.workitemsexec

import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemId
import com.drarara.datahub.runtime.workflow.service.workqueue.WorkQueueApplicationService
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.admin.DataLocationAdminService
import org.slf4j.LoggerFactory
import org.springframework.util.backoff.BackOff
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Executes work items for a Data Location.
 */
class WorkItemsExecutor(
        private val dataLocationAdminService: DataLocationAdminService,
        val workQueueApplicationService: WorkQueueApplicationService,
        private val maxExecutionThreads: Int,
        val acquisitionAttemptInterval: Duration,
        val acquisitionErrorBackoffInterval: Duration,
        val localNodeId: String,
        val dataLocationName: String, unlockBackOff: BackOff) {
    private val logger = LoggerFactory.getLogger(javaClass)
    val unlockBackOff = unlockBackOff
    private val acquireWorkItemRunnable = AcquireWorkItemRunnable(this)
    private var acquisitionThread: Thread? = null
    private var threadPoolExecutor: ThreadPoolExecutor? = null
    /**
     * Volatile because the acquisition and execution threads read it while start and stop replace
     * it.
     */
    @Volatile
    private var executionSlots: Semaphore? = null
    @Volatile
    var isActive: Boolean = false
        private set

    fun start() {
        if (isActive) {
            logger.debug("WorkItemExecutor on Data Location $dataLocationName is already started")
            return
        }

        logger.info("Starting WorkItemExecutor on Data Location '$dataLocationName'")

        // On any failure all partly built state is cleared, so a later start builds fresh
        // instances instead of reusing a half-started one.
        try {
            startWorkItemExecution()
        } catch (t: Throwable) {
            this.isActive = false
            threadPoolExecutor?.shutdown()
            this.threadPoolExecutor = null
            this.executionSlots = null
            this.acquisitionThread = null
            throw t
        }
    }

    fun stop() {
        if (!isActive) {
            logger.debug("WorkItemExecutor on Data Location $dataLocationName not already started")
            return
        }

        logger.info("Stopping WorkItemExecutor on Data Location '$dataLocationName'")
        // The runnable is told to stop before its thread is interrupted and joined, so it can
        // leave its loop.
        acquireWorkItemRunnable.stop()
        stopWorkItemExecution()
        // isActive stays true until the pool has been shut down, so slot calls from still-running
        // items pass checkActive; they then rely on the null check in releaseExecutionSlot.
        this.isActive = false
    }

    fun isDataLocationReady() = dataLocationAdminService.isReady(DataLocationName.valueOf(dataLocationName))

    fun notifyWorkItemQueueChanged(transaction: TransactionCompletion? = null) {
        this.acquireWorkItemRunnable.notifyWorkItemQueueChanged(transaction)
    }

    fun dataLocationModelHasWorkflows(dataLocationName: String) = dataLocationAdminService.modelHasWorkflows(DataLocationName.valueOf(dataLocationName))

    fun executeWorkItem(workItemId: WorkItemId) {
        this.checkActive()
        // Pool threads equal maxExecutionThreads and the SynchronousQueue holds nothing, so this
        // throws RejectedExecutionException if every thread is busy.
        this.threadPoolExecutor!!.execute(ExecuteWorkItemRunnable(workItemId, this))
    }

    fun acquireExecutionSlot() {
        this.checkActive()
        // Blocks until a permit is free; fairness serves waiting callers in arrival order.
        this.executionSlots!!.acquire()
    }

    @Synchronized
    fun releaseExecutionSlot() {
        this.checkActive()
        // Check must be done in case WorkItemsExecutor has been stopped and started again since the executionSlots were acquired
        if(executionSlots != null && executionSlots!!.availablePermits() < this.maxExecutionThreads)
            executionSlots!!.release()
    }

    fun availableExecutionSlots(): Int {
        this.checkActive()
        return this.executionSlots!!.availablePermits()
    }

    private fun checkActive() = check(this.isActive) { "WorkItemExecutor must be active" }

    private fun startWorkItemExecution() {
        // A pool shut down by stop is replaced here, so a restart never submits to a terminated
        // executor.
        if (this.threadPoolExecutor == null || this.threadPoolExecutor!!.isShutdown)
            // Do not keep the previous threadPoolExecutor, as we must not try to access a stopped instance after an unexpected error
            this.threadPoolExecutor = ThreadPoolExecutor(
                    this.maxExecutionThreads, this.maxExecutionThreads,
                    0L, TimeUnit.MILLISECONDS,
                    SynchronousQueue(),
                    ThreadFactory { r ->
                        Thread(r, "$dataLocationName-Execution-Thread:${UUID.randomUUID()}")
                    })

        if (this.executionSlots == null)
            this.executionSlots = Semaphore(this.maxExecutionThreads, true)

        if (this.acquisitionThread == null)
            // A new Thread is needed on each start because a finished Thread cannot be started
            // again; stop clears this field for that reason.
            this.acquisitionThread = Thread(acquireWorkItemRunnable, "$dataLocationName-AcquisitionThread")

        // Set before the thread starts so code on the acquisition thread passes checkActive.
        this.isActive = true

        this.acquisitionThread!!.start()
    }

    private fun stopWorkItemExecution() {
        this.acquisitionThread!!.interrupt()
        try {
            this.acquisitionThread!!.join()
        } catch (e: InterruptedException) {
            logger.debug("Interrupted while stopping WorkItemExecutor", e)
        }
        this.acquisitionThread = null
        this.executionSlots = null
        // shutdown lets running items finish; after one minute stop returns anyway without forcing
        // them to end.
        this.threadPoolExecutor!!.shutdown()
        try {
            if (!this.threadPoolExecutor!!.awaitTermination(1, TimeUnit.MINUTES))
                logger.debug("Await termination timeout reached. Current running WorkItems cannot end within 1 min after stop operation")
        } catch (e: InterruptedException) {
            logger.debug("Interrupted while stopping WorkItemExecutor", e)
        }
    }
}
