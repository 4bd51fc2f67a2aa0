/*
 * Pairs an application, workflow and user task with an instance count; the icon URI may be null.
 */
package com.drarara.datahub.runtime.workflow.service.tasklist.data

data class UserTaskReportData(
    val applicationName: String,
    val workflowName: String,
    val workflowLabel: String,
    val userTaskName: String,
    val userTaskLabel: String,
    val userTaskIconUri: String?,
    val instanceCount: Long
)
