/*
 * Declares three task-list queries. Each returns one page of UserTaskData for a task definition,
 * identified by its task, workflow and data location names.
 */
package com.drarara.datahub.runtime.workflow.service.tasklist

import com.drarara.commons.util.pagination.DataPage
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.CustomDataCriteria
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.DataPageCriteria
import com.drarara.datahub.runtime.workflow.service.tasklist.data.UserTaskData

interface TaskListQueryService {
    /**
     * The three methods share this parameter list. dataPageCriteria sets paging, and
     * customDataCriteria is nullable, so callers may omit custom-data criteria entirely.
     */
    fun teamTodoUserTasksDataOfTaskDefinition(
        taskName: String, workflowName: String, dataLocationName: String,
        dataPageCriteria: DataPageCriteria, customDataCriteria: CustomDataCriteria?
    ): DataPage<UserTaskData>

    fun todoUserTasksDataOfTaskDefinition(
        taskName: String, workflowName: String, dataLocationName: String,
        dataPageCriteria: DataPageCriteria, customDataCriteria: CustomDataCriteria?
    ): DataPage<UserTaskData>

    fun inProgressUserTasksDataOfTaskDefinition(
        taskName: String, workflowName: String, dataLocationName: String,
        dataPageCriteria: DataPageCriteria, customDataCriteria: CustomDataCriteria?
    ): DataPage<UserTaskData>
}
