/*
 * Keeps one WorkItemsExecutor running for each data location on this node, starting them only once
 * the platform reports ready and afterwards reconciling them whenever the data location list
 * changes. start() either builds the executors at once or hands that work to a one-shot platform
 * status listener, and both paths then subscribe to the data location event bus, whose callback
 * compares configured names against running executors. The executors sit in a copy-on-write list
 * that start, the event callback, stop and the wake-up notifier all share. Queue-change
 * notifications are routed to the executor with the matching name, together with that location's
 * current transaction.
 */
package com.drarara.datahub.runtime.workflow.adapter.workitemsexec

import com.drarara.datahub.runtime.workflow.adapter.spring.DataLocationTransactionTracker
import com.drarara.datahub.runtime.workflow.service.workqueue.WorkQueueApplicationService
import com.drarara.datahub.runtime.workflow.service.workqueue.WorkQueueWakeupNotifier
import com.drarara.datahub.runtime.workflow.util.WorkflowConfigSupport
import com.drarara.mdm.datahub.admin.DataLocationAdminService
import com.drarara.mdm.datahub.events.DataLocationEventBus
import com.drarara.mdm.datahub.events.DataLocationListChangedEvent
import com.drarara.platform.config.ConfigurationSource
import com.drarara.platform.noderegistry.service.currentnode.CurrentNodeIdProvider
import com.drarara.platform.setup.IPlatformStatusChangedListener
import com.drarara.platform.setup.IPlatformStatusProvider
import com.drarara.platform.setup.PlatformStatus
import com.drarara.platform.setup.PlatformStatusChangedEvent

import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

import org.slf4j.LoggerFactory
import org.springframework.util.backoff.BackOff

/**
 * Manages the WorkItems executors: Start and stop executors when needed.
 * React to data location updates and creates or deletes Work Items
 * executors as needed.
 */
class WorkItemsExecutorsManager(
    private val dataLocationAdminService: DataLocationAdminService,
    private val workQueueApplicationService: WorkQueueApplicationService,
    private val platformStatusProvider: IPlatformStatusProvider,
    private val currentNodeIdProvider: CurrentNodeIdProvider,
    private val rootConfig: ConfigurationSource,
    private val eventBus: DataLocationEventBus,
    private val unlockBackOff: BackOff,
    private val dataLocationTransactionTracker: DataLocationTransactionTracker,
) : WorkQueueWakeupNotifier {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Copy-on-write, so loops in stop, notifyWorkItemQueueChanged and updateWorkItemsExecutors
     * walk a snapshot and never fail if another thread adds or removes an executor at the same
     * time.
     */
    private val workItemsExecutors: MutableList<WorkItemsExecutor> = CopyOnWriteArrayList()

    fun start() {
        if (platformStatusProvider.platformStatus === PlatformStatus.PLATFORM_READY) {
            logger.debug("Platform status is ready: Start Work Items Executors")
            startWorkItemsExecutors()
            registerOnDataLocationListChangeEventListener()
        } else {
            logger.debug("Platform status not ready yet: Waiting for platform to be ready...")
            val listener: IPlatformStatusChangedListener = object : IPlatformStatusChangedListener {
                override fun platformStatusChanged(pEvent: PlatformStatusChangedEvent) {
                    if (pEvent.newStatus === PlatformStatus.PLATFORM_READY) {
                        logger.debug("Platform status is ready: Start Work Items Executors")
                        // The listener removes itself before starting executors, so any later
                        // PLATFORM_READY event cannot start a second executor per data location or
                        // register a second event bus listener.
                        platformStatusProvider.removePlatformStatusChangeListener(this)
                        startWorkItemsExecutors()
                        registerOnDataLocationListChangeEventListener()
                    }
                }
            }
            platformStatusProvider.addPlatformStatusChangeListener(listener)
        }
    }

    /**
     * Each executor is stopped before the list is cleared, so none keeps running after it has been
     * dropped from the list.
     */
    fun stop() {
        for (workItemsExecutor in workItemsExecutors) {
            workItemsExecutor.stop()
        }
        workItemsExecutors.clear()
    }

    override fun notifyWorkItemQueueChanged(dataLocationName: String) {
        // A name with no running executor, either unknown or not yet added, makes the notification
        // a silent no-op.
        val workItemsExecutor = workItemsExecutors.firstOrNull { it.dataLocationName == dataLocationName } ?: return
        try {
            // If reading the current transaction or notifying with it throws, the catch below logs
            // a warning and falls back to the notify call that takes no arguments, so the executor
            // is still woken.
            workItemsExecutor.notifyWorkItemQueueChanged(dataLocationTransactionTracker.currentTransaction(dataLocationName))
        } catch (e: Exception) {
            logger.warn("Unable to wake up WorkItem acquisition on DataLocation '$dataLocationName'", e)
            workItemsExecutor.notifyWorkItemQueueChanged()
        }
    }

    private fun startWorkItemsExecutors() {
        // Only the thread limit is read from this segment. Both intervals are read from rootConfig
        // as whole seconds and wrapped in a Duration.
        val config = rootConfig.afterSegment("xdm.workflow.workitemsexec")
        val localNodeId = currentNodeIdProvider.currentNodeId()
        for (dataLocationName in dataLocationAdminService.getDataLocationNames()) {
            val workItemsExecutor = WorkItemsExecutor(
                dataLocationAdminService = dataLocationAdminService,
                workQueueApplicationService = workQueueApplicationService,
                maxExecutionThreads = with(WorkflowConfigSupport) { config.getMaxExecutionThreads() },
                acquisitionAttemptInterval = Duration.ofSeconds(with(WorkflowConfigSupport) { rootConfig.getAcquireAttemptInterval() }),
                acquisitionErrorBackoffInterval = Duration.ofSeconds(with(WorkflowConfigSupport) { rootConfig.getAcquisitionErrorBackoffInterval() }),
                localNodeId = localNodeId,
                dataLocationName = dataLocationName.nameString(),
                unlockBackOff = unlockBackOff,
            )
            // The executor is started before it is added, so notifyWorkItemQueueChanged can only
            // reach executors that are already running.
            workItemsExecutor.start()
            workItemsExecutors.add(workItemsExecutor)
        }
    }

    private fun registerOnDataLocationListChangeEventListener() {
        eventBus.register(object : DataLocationEventBus.Listener {
            override fun onListChanged(listChangedEvent: DataLocationListChangedEvent) {
                updateWorkItemsExecutors()
            }
        })
    }

    private fun updateWorkItemsExecutors() {
        // Both maps are keyed by name string so the two sets can be compared. For example,
        // configured {A, B} and running {A, C} give deleted {C} and new {B}, while A's executor is
        // left untouched.
        val dataLocationNames = dataLocationAdminService.getDataLocationNames().associateBy { it.nameString() }
        val registeredDataLocations = workItemsExecutors.associateBy { it.dataLocationName }

        val deletedDataLocations = registeredDataLocations.keys.subtract(dataLocationNames.keys)
        val newDataLocations = dataLocationNames.keys.subtract(registeredDataLocations.keys)

        // Stop deleted data locations
        logger.debug("Stopping {} deleted data locations: {}", deletedDataLocations.size, deletedDataLocations)
        for (dataLocationName in deletedDataLocations) {
            // getValue cannot fail here, because every deleted name was taken from this map's
            // keys.
            val workItemsExecutor = registeredDataLocations.getValue(dataLocationName)
            workItemsExecutor.stop()
            // Removing it from the shared list stops later wake-up notifications for this name
            // from reaching the stopped executor.
            workItemsExecutors.remove(workItemsExecutor)
        }

        // Create new data locations
        logger.debug("Creating {} new data locations: {}", newDataLocations.size, newDataLocations)
        for (dataLocationName in newDataLocations) {
            // Config and node id are read again for each new location. The construction mirrors
            // startWorkItemsExecutors, so any change to executor parameters must be made in both
            // places.
            val config = rootConfig.afterSegment("xdm.workflow.workitemsexec")
            val localNodeId = currentNodeIdProvider.currentNodeId()
            val workItemsExecutor = WorkItemsExecutor(
                dataLocationAdminService = dataLocationAdminService,
                workQueueApplicationService = workQueueApplicationService,
                maxExecutionThreads = with(WorkflowConfigSupport) { config.getMaxExecutionThreads() },
                acquisitionAttemptInterval = Duration.ofSeconds(with(WorkflowConfigSupport) { rootConfig.getAcquireAttemptInterval() }),
                acquisitionErrorBackoffInterval = Duration.ofSeconds(with(WorkflowConfigSupport) { rootConfig.getAcquisitionErrorBackoffInterval() }),
                localNodeId = localNodeId,
                dataLocationName = dataLocationName,
                unlockBackOff = unlockBackOff,
            )
            workItemsExecutor.start()
            workItemsExecutors.add(workItemsExecutor)
        }
    }
}
