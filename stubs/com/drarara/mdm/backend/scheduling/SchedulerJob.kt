// Stand-in for the platform's SchedulerJob: the description of a Quartz job (class, optional name,
// cron expression, job-data parameters), built fluently.
package com.drarara.mdm.backend.scheduling

import org.quartz.Job

/**
 * Immutable: every with... call returns a new description. A job without a name stands for all the
 * jobs of its class.
 */
class SchedulerJob<T : Job> private constructor(
    val jobClass: Class<T>,
    val name: String?,
    val cronExpression: String?,
    val params: Map<String, String>
) {
    constructor(jobClass: Class<T>) : this(jobClass, null, null, emptyMap())

    fun withName(name: String): SchedulerJob<T> = SchedulerJob(jobClass, name, cronExpression, params)

    fun withCronExpression(cron: String): SchedulerJob<T> = SchedulerJob(jobClass, name, cron, params)

    fun withParams(params: Map<String, String>): SchedulerJob<T> = SchedulerJob(jobClass, name, cronExpression, LinkedHashMap(params))

    companion object {
        @JvmStatic
        fun <T : Job> create(jobClass: Class<T>): SchedulerJob<T> = SchedulerJob(jobClass)
    }
}
