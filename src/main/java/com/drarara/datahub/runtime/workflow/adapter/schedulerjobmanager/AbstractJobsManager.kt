/*
 * Manages one cron job per data location for a subclass-defined Quartz job type. start registers
 * the job instance and waits for the platform to be READY, either at once or through a one-shot
 * status listener. When ready, it deletes all jobs of the class, schedules one for each data
 * location, and subscribes to location-list changes. On each change, updateReminderJobs compares
 * current location names with schedulerJobs, deletes jobs for removed locations and schedules jobs
 * for new ones. Subclasses supply the job class, the cron expression and the job instance.
 */
package com.drarara.datahub.runtime.workflow.adapter.schedulerjobmanager

import com.drarara.mdm.backend.scheduling.PlatformScheduler
import com.drarara.mdm.backend.scheduling.SchedulerJob
import com.drarara.mdm.datahub.admin.DataLocationAdminService
import com.drarara.mdm.datahub.events.DataLocationEventBus
import com.drarara.mdm.datahub.events.DataLocationListChangedEvent
import com.drarara.mdm.infra.security.SecurityContextHolder
import com.drarara.mdm.infra.security.UserAuth
import com.drarara.platform.setup.IPlatformStatusChangedListener
import com.drarara.platform.setup.IPlatformStatusProvider
import com.drarara.platform.setup.PlatformStatus
import com.drarara.platform.setup.PlatformStatusChangedEvent
import org.quartz.Job
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class AbstractJobsManager<T : Job>(
    private val dataLocationAdminService: DataLocationAdminService,
    private val platformStatusProvider: IPlatformStatusProvider,
    private val eventBus: DataLocationEventBus,
    private val platformScheduler: PlatformScheduler
) {

    companion object {

        /**
         * Params key that carries the data location name from scheduling to the running job.
         */
        const val PARAM_DATALOCATION_NAME = "dataLocationName"

    }

    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    // Jobs scheduled by this manager, keyed by data location name
    private val schedulerJobs = mutableMapOf<String, SchedulerJob<T>>()

    private val platformStatusChangedListener: IPlatformStatusChangedListener = object : IPlatformStatusChangedListener {
        override fun platformStatusChanged(pEvent: PlatformStatusChangedEvent) {
            if (pEvent.newStatus == PlatformStatus.PLATFORM_READY) {
                logger.debug("Platform status is ready: Start {} Jobs", getJobClassName())
                // The listener removes itself on the first READY event, so the jobs start only
                // once from this path. As on a start when ready, the jobs of this class are
                // deleted first, so each location is rescheduled with the current cron expression.
                platformStatusProvider.removePlatformStatusChangeListener(this)
                stop()
                startReminderJobs()
                registerOnDataLocationListChangeEventListener()
            }
        }
    }

    fun start() {
        platformScheduler.registerJob(reminderJob())
        // The listener is added before the status check, so a READY transition after the check is
        // still handled by the listener.
        platformStatusProvider.addPlatformStatusChangeListener(platformStatusChangedListener)

        if (platformStatusProvider.platformStatus == PlatformStatus.PLATFORM_READY) {
            logger.debug("Platform status is ready: Start {} Jobs", getJobClassName())

            // Deleting first means leftover jobs of this class are replaced using the current
            // cron. The call without arguments covers every data location.
            stop()
            startReminderJobs()
            registerOnDataLocationListChangeEventListener()
            platformStatusProvider.removePlatformStatusChangeListener(platformStatusChangedListener)
        } else {
            logger.debug("Platform status not ready yet: Waiting for platform to be ready...")
        }

    }

    fun stop() {
        // The SchedulerJob is built from the class alone, with no name, so the delete covers this
        // job class as a whole.
        platformScheduler.deleteJobs(SchedulerJob.create(getJobClass()))
        logger.debug("All scheduled ${getJobClassName()} deleted")
    }

    protected abstract fun getJobClass(): Class<T>

    protected abstract fun getCronSchedule(): String

    protected fun runAsInternalUser(func: () -> Unit) {
        try {
            // The finally block clears the security context even if func throws, so the thread
            // doesn't keep the admin identity for later work.
            SecurityContextHolder.setContextWithUserAuth(UserAuth.drararaAdmin("\$\$internal\$\$"))
            func()
        } finally {
            SecurityContextHolder.clearContext()
        }

    }

    protected abstract fun reminderJob(): T

    private fun getJobClassName(): String = getJobClass().simpleName

    private fun getAllDataLocationNames(): Collection<String> = dataLocationAdminService.dataLocationNames
        .map {
            it.nameString()
        }

    private fun registerOnDataLocationListChangeEventListener() {
        // Each call registers a new listener; the start paths make this call once, when READY is
        // handled.
        eventBus.register(object : DataLocationEventBus.Listener {
            override fun onListChanged(listChangedEvent: DataLocationListChangedEvent) {
                updateReminderJobs()
            }
        })
    }

    private fun updateReminderJobs() {
        val existingDataLocations = dataLocationAdminService.dataLocationNames.associateBy { it.nameString() }

        // For example, with schedulerJobs holding {A, B} and current locations {B, C}, deleted is
        // {A} and new is {C}.
        val deletedDataLocations = schedulerJobs.keys.subtract(existingDataLocations.keys)
        val newDataLocations = existingDataLocations.keys.subtract(schedulerJobs.keys)

        if (deletedDataLocations.isNotEmpty()) {
            logger.debug(
                "Deleting {} {}(s) for deleted data locations: {}",
                deletedDataLocations.size,
                getJobClassName(),
                deletedDataLocations.joinToString { dL -> "'$dL'" }
            )

            for (dataLocationName in deletedDataLocations) {
                val schedulerJob = schedulerJobs.getValue(dataLocationName)
                // The entry is removed only when the scheduler reports the deletion; on failure it
                // stays, so the next list change tries again.
                if (platformScheduler.deleteJobs(schedulerJob)) {
                    schedulerJobs.remove(dataLocationName)
                    logger.debug("Deleted ${getJobClassName()} for '$dataLocationName'")
                } else {
                    logger.debug("Failed to deleted ${getJobClassName()} for '$dataLocationName'")
                }
            }
        }

        if (newDataLocations.isNotEmpty()) {
            logger.debug(
                "Creating {} {}(s) for new data locations: {}",
                newDataLocations.size,
                getJobClassName(),
                newDataLocations.joinToString { dL -> "'$dL'" }
            )
            startReminderJobs(newDataLocations)
        }
    }

    private fun startReminderJobs(dataLocationNames: Collection<String> = getAllDataLocationNames()) {
        // Locking on the shared scheduler keeps the hasJobs check and scheduleJob together, so
        // concurrent starts and list-change events cannot both schedule the same location.
        synchronized(platformScheduler) {
            dataLocationNames.forEach { dataLocationName ->

                val job = SchedulerJob(getJobClass()).withName(dataLocationName)

                // An already scheduled job is left as is and isn't recorded in schedulerJobs, so a
                // later list change sees that location as new and checks it again.
                if (platformScheduler.hasJobs(job)) {
                    logger.debug("${getJobClassName()} already scheduled for DataLocation '$dataLocationName'")
                    return@forEach
                }

                val schedulerJob = job.withCronExpression(getCronSchedule())
                    .withParams(
                        mapOf(
                            PARAM_DATALOCATION_NAME to dataLocationName
                        )
                    )
                platformScheduler.scheduleJob(
                    schedulerJob
                )

                // Only jobs scheduled here are recorded, and those are the ones updateReminderJobs
                // may later delete.
                schedulerJobs[dataLocationName] = schedulerJob
                logger.info(
                    "Started '{}' {} scheduler using [ {} ] cron expression",
                    dataLocationName,
                    getJobClassName(),
                    getCronSchedule()
                )
            }
        }
    }
}
