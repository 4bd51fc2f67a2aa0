/*
 * Collects workflow-engine configuration key names and adds getters on ConfigurationSource that
 * read a value by key, passing along a fixed default. The getters read either full
 * dm.workflow.workitemsexec keys or bare key names. They hold no state, so they can be called in
 * any order.
 */
package com.drarara.datahub.runtime.workflow.util

import com.drarara.platform.config.ConfigurationSource

/**
 * Configuration Prefixes for Workflow Engine
 */
internal object WorkflowConfigSupport {
    const val WORKITEMSEXEC_CONFIG_PREFIX = "xdm.workflow.workitemsexec"
    const val DM_WORKITEMSEXEC_CONFIG_PREFIX = "dm.workflow.workitemsexec"
    const val PURGE_JOBS_CONFIG_PREFIX = "xdm.workflow.purgejobs"
    const val DUE_DATE_REMINDER_CONFIG_PREFIX = "xdm.workflow.duedatereminder"
    const val USER_TASK_MAX_DURATION_REMINDER_CONFIG_PREFIX = "xdm.workflow.usertaskmaxdurationreminder"

    private const val WORKFLOW_CONFIG_PREFIX = "xdm.workflow"
    private const val DM_WORKFLOW_CONFIG_PREFIX = "dm.workflow"
    /**
     * These are bare key names: unlike the DM_ properties below, they carry no prefix and are
     * passed to the source exactly as written.
     */
    private const val CFG_MAX_EXECUTION_THREADS = "maxExecutionThreads"
    private const val CFG_POLL_INACTIVE_NODES_INTERVAL = "pollInactiveNodesInterval"
    private const val CRON_SCHEDULE = "cronSchedule"

    // Scheduled at every day at midnight
    private const val DEFAULT_PURGE_SCHEDULE = "0 0 0 * * ?"

    // Scheduled everyday at 8h
    private const val DEFAULT_WORKFLOW_DUE_DATE_REMINDER_SCHEDULE = "0 0 8 * * ?"

    // Scheduled every hour
    private const val DEFAULT_USER_TASK_EXPIRATION_REMINDER_SCHEDULE = "0 0 * * * ?"

   /**
    * The full keys are built by string templates, for example
    * dm.workflow.workitemsexec.acquireAttemptInterval. Since they are const, they are fixed at
    * compile time.
    */
   const val DM_ACQUISITION_ERROR_BACKOFF_INTERVAL_PROP = "$DM_WORKITEMSEXEC_CONFIG_PREFIX.acquisitionErrorBackoffInterval"
   const val DM_ACQUIRE_ATTEMPT_INTERVAL_PROP = "$DM_WORKITEMSEXEC_CONFIG_PREFIX.acquireAttemptInterval"
   const val DM_INTEGRATION_BATCH_POLLING_INTERVAL_PROP = "$DM_WORKITEMSEXEC_CONFIG_PREFIX.integrationBatchPollingInterval"

    /**
     * The default parameter is handed to the source as its fallback, so a caller can replace the
     * 18000 without changing this code.
     */
    fun ConfigurationSource.getAcquireAttemptInterval(defaultValue: Long = 18000): Long {
        return getLongProperty(DM_ACQUIRE_ATTEMPT_INTERVAL_PROP, defaultValue)
    }

    fun ConfigurationSource.getIntegrationBatchPollingInterval(defaultValue: Long = 2): Long {
        return getLongProperty(DM_INTEGRATION_BATCH_POLLING_INTERVAL_PROP, defaultValue)
    }

    fun ConfigurationSource.getMaxExecutionThreads(defaultValue: Int = 5): Int {
        return getIntProperty(CFG_MAX_EXECUTION_THREADS, defaultValue)
    }

    fun ConfigurationSource.getPollInactiveNodesInterval(defaultValue: Long = 30L): Long {
        return getLongProperty(CFG_POLL_INACTIVE_NODES_INTERVAL, defaultValue)
    }

    fun ConfigurationSource.getAcquisitionErrorBackoffInterval(defaultValue: Long = 2L): Long {
        return getLongProperty(DM_ACQUISITION_ERROR_BACKOFF_INTERVAL_PROP, defaultValue)
    }

    /**
     * All three cron getters read the same cronSchedule key and differ only in the default they
     * pass. On one source, they all return the same value whenever that key is set.
     */
    fun ConfigurationSource.getPurgeCronSchedule(): String {
        return getProperty(CRON_SCHEDULE, DEFAULT_PURGE_SCHEDULE)
    }

    fun ConfigurationSource.getWorkflowDueDateReminderCronSchedule(): String {
        return getProperty(CRON_SCHEDULE, DEFAULT_WORKFLOW_DUE_DATE_REMINDER_SCHEDULE)
    }

    fun ConfigurationSource.getUserTaskTimeLimitReminderCronSchedule(): String {
        return getProperty(CRON_SCHEDULE, DEFAULT_USER_TASK_EXPIRATION_REMINDER_SCHEDULE)
    }
}
