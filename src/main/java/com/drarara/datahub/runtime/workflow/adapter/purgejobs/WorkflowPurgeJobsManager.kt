/*
 * Schedules a Quartz job for each data location that purges that location's workflow data. The
 * inherited manager handles start, stop and rescheduling when locations change. This subclass
 * supplies the job class, the cron expression read from configuration, and the job instance to
 * register. Each run reads its location name from the job data and calls the purge service as the
 * internal user.
 */
package com.drarara.datahub.runtime.workflow.adapter.purgejobs

import com.drarara.datahub.runtime.workflow.adapter.schedulerjobmanager.AbstractJobsManager
import com.drarara.datahub.runtime.workflow.service.purge.WorkflowPurgeApplicationService
import com.drarara.datahub.runtime.workflow.service.purge.command.PurgeWorkflowDataCommand
import com.drarara.datahub.runtime.workflow.util.WorkflowConfigSupport
import com.drarara.mdm.backend.scheduling.PlatformScheduler
import com.drarara.mdm.datahub.admin.DataLocationAdminService
import com.drarara.mdm.datahub.events.DataLocationEventBus
import com.drarara.platform.config.ConfigurationSource
import com.drarara.platform.setup.IPlatformStatusProvider
import org.quartz.DisallowConcurrentExecution
import org.quartz.Job
import org.quartz.JobExecutionContext
import org.slf4j.LoggerFactory

class WorkflowPurgeJobsManager(
    dataLocationAdminService: DataLocationAdminService,
    platformStatusProvider: IPlatformStatusProvider,
    eventBus: DataLocationEventBus,
    platformScheduler: PlatformScheduler,
    private val configSource: ConfigurationSource,
    private val workflowPurgeApplicationService: WorkflowPurgeApplicationService
) : AbstractJobsManager<WorkflowPurgeJobsManager.WorkflowPurgeJob>(
    dataLocationAdminService, platformStatusProvider, eventBus, platformScheduler
) {
    /**
     * Quartz will not run two instances of the same job definition at once, so a slow purge is not
     * overlapped by its own next trigger.
     */
    @DisallowConcurrentExecution
    inner class WorkflowPurgeJob : Job {

        private val logger = LoggerFactory.getLogger(this.javaClass)

        override fun execute(context: JobExecutionContext) {
            runAsInternalUser {
                // This is the key that startReminderJobs writes into each job's params, so each
                // run purges only its own location.
                val dataLocationName = context.mergedJobDataMap.getString(PARAM_DATALOCATION_NAME)

                // Exceptions are caught and logged, not rethrown, so a failed purge doesn't reach
                // Quartz; the next attempt follows the cron schedule.
                try {
                    workflowPurgeApplicationService.purgeWorkflowData(PurgeWorkflowDataCommand(dataLocationName))

                } catch (e: Exception) {
                    logger.error("Unexpected error during ${this::class.java.simpleName} on Data Location '$dataLocationName'", e)
                }
            }

        }
    }

    override fun getJobClass(): Class<WorkflowPurgeJob> {
        return WorkflowPurgeJob::class.java
    }

    override fun getCronSchedule(): String {
        // The cron expression is read from the configuration segment xdm.workflow.purgejobs
        // through the WorkflowConfigSupport extension. It is read again each time a job is
        // scheduled.
        return with(WorkflowConfigSupport) { configSource.afterSegment("xdm.workflow.purgejobs").getPurgeCronSchedule() }
    }

    override fun reminderJob(): WorkflowPurgeJob {
        return WorkflowPurgeJob()
    }

}
