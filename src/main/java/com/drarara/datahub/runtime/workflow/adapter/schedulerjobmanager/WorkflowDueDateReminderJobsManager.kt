/*
 * Drives workflow due date reminders per data location as Quartz jobs on a cron plan. Construction
 * hands the admin service, status provider, event bus and scheduler to AbstractJobsManager. The
 * overrides give it the job class, a way to create job instances and the cron expression read from
 * configuration. Every execution takes the data location name from the merged job data and calls
 * sendWorkflowDueDateReminders for it under runAsInternalUser.
 */
package com.drarara.datahub.runtime.workflow.adapter.schedulerjobmanager

import com.drarara.datahub.runtime.workflow.service.reminders.SendRemindersCommand
import com.drarara.datahub.runtime.workflow.service.reminders.WorkflowReminderApplicationService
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

class WorkflowDueDateReminderJobsManager(
    dataLocationAdminService: DataLocationAdminService,
    platformStatusProvider: IPlatformStatusProvider,
    eventBus: DataLocationEventBus,
    platformScheduler: PlatformScheduler,
    private val configSource: ConfigurationSource,
    private val workflowReminderApplicationService: WorkflowReminderApplicationService
) : AbstractJobsManager<WorkflowDueDateReminderJobsManager.WorkflowDueDateReminderJob>(
    dataLocationAdminService, platformStatusProvider, eventBus, platformScheduler
) {

    override fun getJobClass() = WorkflowDueDateReminderJob::class.java

    override fun reminderJob(): WorkflowDueDateReminderJob = WorkflowDueDateReminderJob()
    /**
     * The cron expression comes from the configuration scoped by afterSegment to the
     * duedatereminder segment, read through WorkflowConfigSupport's getter.
     */
    override fun getCronSchedule(): String = with(WorkflowConfigSupport) {
        configSource.afterSegment("xdm.workflow.duedatereminder").getWorkflowDueDateReminderCronSchedule()
    }

    /**
     * Overlapping runs of the same job detail are prevented, so a slow reminder pass delays the
     * next trigger instead of running in parallel.
     */
    @DisallowConcurrentExecution
    inner class WorkflowDueDateReminderJob : Job {

        private val logger = LoggerFactory.getLogger(javaClass)

        override fun execute(context: JobExecutionContext) {
            runAsInternalUser {
                // Values from the trigger override those from the job detail when both define this
                // key.
                val dataLocationName =
                    context.mergedJobDataMap.getString("dataLocationName")
                // Any exception, including the one from a missing name, is caught and logged, so
                // one failing location does not propagate out of execute.
                try {
                    workflowReminderApplicationService.sendWorkflowDueDateReminders(
                        SendRemindersCommand(dataLocationName!!)
                    )
                } catch (e: Exception) {
                    logger.error(
                        "Unexpected error during ${javaClass.simpleName} on Data Location '$dataLocationName'", e
                    )
                }
            }
        }
    }
}
