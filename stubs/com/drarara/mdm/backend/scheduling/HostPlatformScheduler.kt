// Stand-in for the platform's PlatformScheduler as the host runs it: over its own in-memory Quartz
// scheduler (RAM job store), started with the host and shut down with it.
package com.drarara.mdm.backend.scheduling

import org.quartz.Scheduler
import org.quartz.impl.StdSchedulerFactory
import org.quartz.impl.matchers.GroupMatcher
import org.slf4j.LoggerFactory
import java.util.Properties
import java.util.UUID

class HostPlatformScheduler private constructor(private val quartzScheduler: Scheduler) : PlatformScheduler(quartzScheduler) {

    /** A scheduler with [threadCount] job threads. */
    constructor(threadCount: Int) : this(createQuartzScheduler(threadCount))

    private val logger = LoggerFactory.getLogger(javaClass)

    /** The underlying Quartz scheduler. */
    val scheduler: Scheduler
        get() = quartzScheduler

    fun start() {
        quartzScheduler.start()
        logger.info("Platform scheduler started (Quartz '{}')", quartzScheduler.schedulerName)
    }

    /** Waits for running jobs to end. */
    fun shutdown() {
        quartzScheduler.shutdown(true)
        logger.info("Platform scheduler stopped")
    }

    /** The scheduled jobs, as "group.name". */
    fun scheduledJobNames(): List<String> =
        quartzScheduler.getJobKeys(GroupMatcher.anyJobGroup()).map { it.toString() }.sorted()

    companion object {
        private fun createQuartzScheduler(threadCount: Int): Scheduler {
            val properties = Properties()
            // A unique name: Quartz keeps its schedulers in a JVM-wide registry by name.
            properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "HostPlatformScheduler-" + UUID.randomUUID())
            properties.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool")
            properties.setProperty("org.quartz.threadPool.threadCount", threadCount.toString())
            properties.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true")
            properties.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore")
            return StdSchedulerFactory(properties).scheduler
        }
    }
}
