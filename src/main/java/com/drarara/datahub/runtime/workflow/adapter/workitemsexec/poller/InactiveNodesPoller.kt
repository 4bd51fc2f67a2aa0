/*
 * Runs a periodic release of work items held by inactive nodes, but only once the platform reports
 * ready. start either schedules the job at once or registers a status listener that schedules it
 * when the ready status arrives. stop unregisters that listener, cancels the schedule and shuts
 * down the executor. The schedule field serves as the running flag: init does nothing while it is
 * set, and stop does nothing while it is null.
 */
package com.drarara.datahub.runtime.workflow.adapter.workitemsexec.poller

import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.drarara.datahub.runtime.workflow.service.workqueue.WorkQueueApplicationService
import com.drarara.datahub.runtime.workflow.util.WorkflowConfigSupport
import com.drarara.mdm.datahub.admin.DataLocationAdminService
import com.drarara.platform.config.ConfigurationSource
import com.drarara.platform.noderegistry.service.inactivenodes.InactiveNodeIdsProvider
import com.drarara.platform.setup.IPlatformStatusChangedListener
import com.drarara.platform.setup.IPlatformStatusProvider
import com.drarara.platform.setup.PlatformStatus
import com.drarara.platform.setup.PlatformStatusChangedEvent
import org.slf4j.LoggerFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class InactiveNodesPoller(
    private val dataLocationAdminService: DataLocationAdminService,
    private val workQueueApplicationService: WorkQueueApplicationService,
    private val platformStatusProvider: IPlatformStatusProvider,
    private val inactiveNodeIdsProvider: InactiveNodeIdsProvider,
    private val rootConfig: ConfigurationSource,
) {
    private val logger = LoggerFactory.getLogger( this.javaClass)
    private var scheduledInactiveNodesPollerExecutor: ScheduledExecutorService? = null
    /**
     * Non-null only while the job is scheduled. initInactiveNodesPoller and
     * stopInactiveNodesPoller both test it to decide whether to act.
     */
    private var scheduledInactiveNodesPollerSchedule: ScheduledFuture<*>? = null
    /**
     * Holds the listener registered while waiting for readiness, so that stop can unregister it.
     * It is not reset after the listener fires.
     */
    private var platformStatusChangedListener: IPlatformStatusChangedListener? = null

    fun start() {
        // Start the task only when the Platform is ready
        initInactiveNodesPollerWhenPlatformReady()
    }

    fun stop() {
        // A listener still waiting for the platform to be ready is removed, so that it does not
        // start the poller after this stop.
        platformStatusChangedListener?.let { platformStatusProvider.removePlatformStatusChangeListener(it) }
        stopInactiveNodesPoller()
    }

    /**
     * Init the runner when the Platform is ready. If the status is already ready, start immediately
     * the Poller, otherwise add hook on status change before starting it.
     */
    private fun initInactiveNodesPollerWhenPlatformReady() {
        if (platformStatusProvider.getPlatformStatus() === PlatformStatus.PLATFORM_READY) {
            logger.debug("Platform status is ready: Start Inactive Nodes Poller")
            this.initInactiveNodesPoller()
        } else {
            logger.debug("Platform status not ready yet: Waiting for platform to be ready...")

            // Ignores every status change except one to ready. On ready it removes itself before
            // scheduling, so later status events do not reach it.
            object : IPlatformStatusChangedListener {
                override fun platformStatusChanged(pEvent: PlatformStatusChangedEvent) {
                    if (pEvent.getNewStatus() === PlatformStatus.PLATFORM_READY) {
                        logger.debug("Platform status is ready: Start Inactive Nodes Poller")
                        platformStatusProvider.removePlatformStatusChangeListener(this)
                        initInactiveNodesPoller()
                    }
                }
            }.let {
                platformStatusChangedListener = it
                platformStatusProvider.addPlatformStatusChangeListener(it)
            }
        }
    }

    private fun initInactiveNodesPoller() {
        // The guard keeps a second ready notification, or a start after an earlier start, from
        // creating a second executor and schedule.
        if (this.scheduledInactiveNodesPollerSchedule == null) {
            val safeThreadFactory = ThreadFactoryBuilder()
                .setThreadFactory(Executors.defaultThreadFactory())
                .setNameFormat("InactiveNodesPoller")
                .build()
            // There is one core thread, and fixed-rate executions never overlap. A run that takes
            // longer than the interval delays the next run instead of running beside it.
            scheduledInactiveNodesPollerExecutor = ScheduledThreadPoolExecutor(1, safeThreadFactory)
            // An initial delay of 0 runs the first release at once, then every interval minutes
            // read from the "xdm.workflow.workitemsexec" section; with 5 the runs start at 0, 5,
            // 10 and so on. Once a run throws, the executor suppresses all later runs, and
            // ReleaseWorkItemsRunnable catches Exception inside run.
            scheduledInactiveNodesPollerSchedule = scheduledInactiveNodesPollerExecutor?.scheduleAtFixedRate(
                ReleaseWorkItemsRunnable(
                    dataLocationAdminService,
                    workQueueApplicationService,
                    inactiveNodeIdsProvider
                ),
                0,
                with(WorkflowConfigSupport) { rootConfig.afterSegment("xdm.workflow.workitemsexec").getPollInactiveNodesInterval() },
                TimeUnit.MINUTES
            )
        }
    }

    private fun stopInactiveNodesPoller() {
        if (this.scheduledInactiveNodesPollerSchedule != null) {
            // false lets a run already in progress finish rather than interrupting its thread.
            this.scheduledInactiveNodesPollerSchedule?.cancel(false)
            this.scheduledInactiveNodesPollerSchedule = null

            // shutdown accepts no new tasks but does not wait for a running task to complete.
            this.scheduledInactiveNodesPollerExecutor?.shutdown()
            this.scheduledInactiveNodesPollerExecutor = null
        }
    }
}
