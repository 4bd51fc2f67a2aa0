/*
 * Sends user task time limit reminders for each data location through cron-triggered Quartz jobs.
 * The manager passes its admin service, status provider, event bus and scheduler to
 * AbstractJobsManager. It supplies the job class, fresh job instances and a cron expression read
 * from configuration. Each run reads a data location name from the job data and asks
 * WorkflowReminderApplicationService to send that location's reminders, inside runAsInternalUser.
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

class UserTaskTimeLimitReminderJobsManager(
    dataLocationAdminService: DataLocationAdminService,
    platformStatusProvider: IPlatformStatusProvider,
    eventBus: DataLocationEventBus,
    platformScheduler: PlatformScheduler,
    private val configSource: ConfigurationSource,
    private val workflowReminderApplicationService: WorkflowReminderApplicationService
) : AbstractJobsManager<UserTaskTimeLimitReminderJobsManager.UserTaskTimeLimitReminderJob>(
    dataLocationAdminService, platformStatusProvider, eventBus, platformScheduler
) {

    override fun getJobClass() = UserTaskTimeLimitReminderJob::class.java

    override fun reminderJob(): UserTaskTimeLimitReminderJob = UserTaskTimeLimitReminderJob()
    /**
     * Bringing WorkflowConfigSupport into scope makes its getter available to read the cron
     * expression from the configuration that afterSegment narrows to the
     * usertaskmaxdurationreminder segment.
     */
    override fun getCronSchedule(): String = with(WorkflowConfigSupport) {
        configSource.afterSegment("xdm.workflow.usertaskmaxdurationreminder").getUserTaskTimeLimitReminderCronSchedule()
    }

    /**
     * Quartz will not start this job again while a previous run of the same job detail is still
     * executing.
     */
    @DisallowConcurrentExecution
    inner class UserTaskTimeLimitReminderJob : Job {

        private val logger = LoggerFactory.getLogger(javaClass)

        override fun execute(context: JobExecutionContext) {
            runAsInternalUser {
                // Quartz merges job detail and trigger data here, and trigger values win on shared
                // keys.
                val dataLocationName =
                    context.mergedJobDataMap.getString("dataLocationName")

                // If the name is absent, the !! throws inside the try, so it is logged like any
                // service failure rather than escaping to the scheduler.
                try {
                    workflowReminderApplicationService.sendUserTaskTimeLimitReminders(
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
