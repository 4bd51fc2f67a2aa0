/*
 * Tests the scheduling of the workflow jobs. With a cron that fires every second, one test checks
 * that the platform scheduler holds the three jobs for each of two data locations, and that each
 * job really sends its reminder or purges once due. Two further tests build a purge jobs manager
 * on a scheduler of their own. They drive it with a stub admin service, whose list of names the
 * test edits, and with list-changed events, then check which purge jobs remain.
 */
package com.drarara.datahub.runtime.workflow.scheduled

import com.drarara.datahub.runtime.workflow.adapter.purgejobs.WorkflowPurgeJobsManager
import com.drarara.datahub.runtime.workflow.service.purge.WorkflowPurgeApplicationService
import com.drarara.datahub.runtime.workflow.support.TestHost
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.admin.DataLocationAdminService
import com.drarara.mdm.datahub.events.HostDataLocationEventBus
import com.drarara.platform.config.ConfigurationSource
import com.drarara.platform.setup.IPlatformStatusProvider
import com.drarara.mdm.backend.scheduling.HostPlatformScheduler
import com.drarara.mdm.backend.scheduling.SchedulerJob
import com.drarara.datahub.runtime.workflow.adapter.schedulerjobmanager.AbstractJobsManager
import com.drarara.platform.setup.HostPlatformStatusProvider
import com.drarara.platform.setup.PlatformStatus
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.SingleConnectionDataSource
import java.util.Date

/**
 * The three jobs the module schedules on the platform scheduler for each data location (here a second
 * one, SecondHub, with an empty schema of its own), set to fire every second.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JobScheduleTest {

    /**
     * Schema of the second data location, which the test drops before the host starts.
     */
    private val secondSchema = "wf_test_jobschedule_second"
    private val test = TestHost("jobschedule", jobsCron("* * * * * ?") + mapOf(
        "datalocations" to "CustomerHub,SecondHub",
        "datalocation.SecondHub.jdbc.url" to "${TestHost.DATABASE}?currentSchema=$secondSchema",
        "datalocation.SecondHub.jdbc.user" to "postgres",
        "datalocation.SecondHub.model" to "example-model.json",
        "datalocation.SecondHub.sql" to "example-model.sql"
    ))

    @BeforeAll
    fun start() {
        // Dropping the schema first means SecondHub never starts on data left by an earlier run.
        JdbcTemplate(SingleConnectionDataSource(TestHost.DATABASE, "postgres", "", true)).execute("drop schema if exists $secondSchema cascade")
        test.start()
    }

    @AfterAll
    fun stop() {
        test.stop()
    }

    @Test
    fun `each job is scheduled for each data location on its configured cron and does its work when it fires`() {
        val scheduler = test.service<HostPlatformScheduler>("platformScheduler")
        // Three jobs for two locations give six names of the form "Job.Location", and the
        // scheduler's names are cut after their last '$', or kept whole if they have none.
        assertEquals(
            listOf("WorkflowDueDateReminderJob", "UserTaskTimeLimitReminderJob", "WorkflowPurgeJob")
                .flatMap { listOf("$it.CustomerHub", "$it.SecondHub") }.sorted(),
            scheduler.scheduledJobNames().map { it.substringAfterLast('$') }.sorted()
        )
        val workflows = Workflows(test)
        // Overdue by one hour, and its Edit task was created two days ago, past the 1440-minute
        // limit, so both reminder jobs have something to send.
        val overdue = workflows.start(dueDate = Date(System.currentTimeMillis() - 3_600_000))
        val edit = workflows.task(overdue)
        test.jdbc.update("update WF_STEP_INSTANCE set USER_TASK_CREATE_DATE = now() - interval '2 days' where ID = ?", edit.id)
        val expired = workflows.start().also { workflows.task(it) }
        workflows.kill(expired)
        // Ended 31 days ago, past the 30-day retention, so the purge job will remove it.
        workflows.endedDaysAgo(expired, 31)

        // A null status means that the purge job has deleted the instance.
        test.await("the purge job") { workflows.status(expired) == null }
        test.await("the due-date reminder job") { test.mail.receivedMessages.any { it.subject.contains("Workflow due on") } }
        test.await("the time-limit reminder job") { test.mail.receivedMessages.any { it.subject.contains("Task time limit exceeded") } }
    }

    @Test
    fun `a jobs manager schedules and deletes jobs as the data-location list changes`() {
        // A separate scheduler keeps the host's own jobs out of what purgeJobs() sees.
        val scheduler = HostPlatformScheduler(1)
        val names = mutableListOf<DataLocationName>()
        val eventBus = HostDataLocationEventBus()
        startPurgeJobsManager(names, test.service<IPlatformStatusProvider>("platformStatusProvider"), eventBus, scheduler)

        try {
            names += DataLocationName.valueOf("ThirdHub")
            // The manager sees the new name only when it reads the admin's list after this event.
            eventBus.fireListChanged()
            assertEquals(listOf("ThirdHub"), purgeJobs(scheduler))

            names.clear()
            eventBus.fireListChanged()
            // Once the name is gone, the next event must delete ThirdHub's purge job.
            assertEquals(emptyList<String>(), purgeJobs(scheduler))
        } finally {
            // Shut down in finally so the scheduler stops even if an assertion fails.
            scheduler.shutdown()
        }
    }

    @Test
    fun `a jobs manager started before the platform is ready replaces the jobs left by an earlier run`() {
        val scheduler = HostPlatformScheduler(1)
        val names = mutableListOf(DataLocationName.valueOf("ThirdHub"))
        val status = HostPlatformStatusProvider()
        val eventBus = HostDataLocationEventBus()
        // A ThirdHub purge job that never fires, scheduled before the manager starts, as if left
        // by an earlier run.
        scheduler.scheduleJob(SchedulerJob.create(WorkflowPurgeJobsManager.WorkflowPurgeJob::class.java).withName("ThirdHub")
            .withCronExpression(NEVER).withParams(mapOf(AbstractJobsManager.PARAM_DATALOCATION_NAME to "ThirdHub")))
        startPurgeJobsManager(names, status, eventBus, scheduler)

        try {
            // The platform turns ready only after the manager has started, and this test covers
            // that order.
            status.setPlatformStatus(PlatformStatus.PLATFORM_READY)
            names.clear()
            eventBus.fireListChanged()
            // Clearing the list and firing must remove the leftover job, so the manager manages it
            // like one it created.
            assertEquals(emptyList<String>(), purgeJobs(scheduler))
        } finally {
            scheduler.shutdown()
        }
    }

    /** Starts a purge jobs manager on [scheduler] for the data locations in [names]. */
    private fun startPurgeJobsManager(names: List<DataLocationName>, status: IPlatformStatusProvider,
                                      eventBus: HostDataLocationEventBus, scheduler: HostPlatformScheduler) {
        val admin = object : DataLocationAdminService {
            // Returns a copy of names at each call, so the manager sees whatever the test last put
            // in the list.
            override fun getDataLocationNames() = names.toList()
            // Every location reports ready and as having workflows, so nothing stops a job from
            // being scheduled.
            override fun isReady(dataLocationName: DataLocationName) = true
            override fun modelHasWorkflows(dataLocationName: DataLocationName) = true
        }
        WorkflowPurgeJobsManager(admin, status, eventBus, scheduler,
            test.service<ConfigurationSource>("configurationSource"), test.service<WorkflowPurgeApplicationService>("workflowPurgeApplicationService")
        ).start()
    }

    private fun purgeJobs(scheduler: HostPlatformScheduler) =
        scheduler.scheduledJobNames().filter { it.contains("WorkflowPurgeJob") }.map { it.substringAfterLast('.') }.sorted()
}
