package com.drarara.datahub.runtime.workflow.service.tasklist

import com.drarara.datahub.runtime.workflow.service.WorkflowEngineException
import com.drarara.datahub.runtime.workflow.service.tasklist.data.UserTaskReportData

import java.util.Locale

interface TaskListReportingService {

    @Throws(WorkflowEngineException::class)
    fun inProgressUserTaskReportsDataOfApplication(
        applicationName: String,
        dataLocationName: String,
        locale: Locale
    ): Collection<UserTaskReportData>

    @Throws(WorkflowEngineException::class)
    fun inProgressUserTaskReportDataOfTaskDefinition(
        taskName: String,
        workflowName: String,
        dataLocationName: String,
        locale: Locale
    ): UserTaskReportData

    @Throws(WorkflowEngineException::class)
    fun todoUserTaskReportsDataOfApplication(
        applicationName: String,
        dataLocationName: String,
        locale: Locale
    ): Collection<UserTaskReportData>

    @Throws(WorkflowEngineException::class)
    fun todoUserTaskReportDataOfTaskDefinition(
        taskName: String,
        workflowName: String,
        dataLocationName: String,
        locale: Locale
    ): UserTaskReportData


    @Throws(WorkflowEngineException::class)
    fun teamTodoUserTaskReportsDataOfApplication(
        applicationName: String,
        dataLocationName: String,
        locale: Locale
    ): Collection<UserTaskReportData>

    @Throws(WorkflowEngineException::class)
    fun teamTodoUserTaskReportOfTaskDefinition(
        taskName: String,
        workflowName: String,
        dataLocationName: String,
        locale: Locale
    ): UserTaskReportData

    /**
     * Unlike the report methods, this returns a plain Long count and takes no Locale.
     */
    @Throws(WorkflowEngineException::class)
    fun countAllInProgressUserTasksOfApplication(
        applicationName: String,
        dataLocationName: String
    ): Long
}
