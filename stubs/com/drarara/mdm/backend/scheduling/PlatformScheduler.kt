// Stand-in for the platform's PlatformScheduler: cron jobs on a Quartz scheduler, with registered job
// instances (the module's jobs are inner classes that Quartz cannot instantiate itself).
package com.drarara.mdm.backend.scheduling

import org.quartz.CronScheduleBuilder
import org.quartz.Job
import org.quartz.JobBuilder
import org.quartz.JobDataMap
import org.quartz.JobKey
import org.quartz.Scheduler
import org.quartz.TriggerBuilder
import org.quartz.impl.matchers.GroupMatcher
import org.quartz.simpl.SimpleJobFactory
import org.quartz.spi.JobFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * Jobs are keyed by (job name, job class name as group). The scheduler's JobFactory is replaced by one
 * that hands out the registered instance of a job class, and creates other jobs by reflection.
 */
open class PlatformScheduler(private val scheduler: Scheduler) {

    private val registeredJobs = ConcurrentHashMap<Class<out Job>, Job>()

    init {
        val defaultJobFactory = SimpleJobFactory()
        scheduler.setJobFactory(JobFactory { bundle, quartzScheduler ->
            registeredJobs[bundle.jobDetail.jobClass] ?: defaultJobFactory.newJob(bundle, quartzScheduler)
        })
    }

    /** Makes the scheduler run [job] itself for every job of its class. */
    fun registerJob(job: Job) {
        registeredJobs[job.javaClass] = job
    }

    /** Schedules the job with a cron trigger named after it, its params in the job data. */
    fun <T : Job> scheduleJob(job: SchedulerJob<T>) {
        val cronExpression = requireNotNull(job.cronExpression) { "A cron expression is required to schedule ${job.jobClass.name}" }
        val jobKey = jobKey(job)
        val jobDetail = JobBuilder.newJob(job.jobClass)
            .withIdentity(jobKey)
            .usingJobData(JobDataMap(job.params))
            .build()
        val trigger = TriggerBuilder.newTrigger()
            .withIdentity(jobKey.name, jobKey.group)
            .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
            .forJob(jobKey)
            .build()
        scheduler.scheduleJob(jobDetail, trigger)
    }

    /** Whether the named job exists, or any job of the class when the job has no name. */
    fun <T : Job> hasJobs(job: SchedulerJob<T>): Boolean = jobKeys(job).any { scheduler.checkExists(it) }

    /** Deletes the named job, or all jobs of the class when the job has no name; false when one was not found. */
    fun <T : Job> deleteJobs(job: SchedulerJob<T>): Boolean = scheduler.deleteJobs(jobKeys(job))

    private fun jobKey(job: SchedulerJob<*>): JobKey =
        JobKey.jobKey(job.name ?: job.jobClass.name, job.jobClass.name)

    private fun jobKeys(job: SchedulerJob<*>): List<JobKey> =
        if (job.name != null) {
            listOf(jobKey(job))
        } else {
            scheduler.getJobKeys(GroupMatcher.jobGroupEquals(job.jobClass.name)).toList()
        }
}
