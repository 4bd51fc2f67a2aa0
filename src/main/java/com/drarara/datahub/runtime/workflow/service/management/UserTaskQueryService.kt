/*
 * Declares lookups of user task data within a named data location: a page of tasks matching
 * criteria, the count for the same criteria, one task by step instance id, and the root entity
 * record summary of a step instance. Lookups that return displayable data take a Locale; the count
 * does not.
 */
package com.drarara.datahub.runtime.workflow.service.management

import com.drarara.commons.util.pagination.DataPage
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummary
import com.drarara.datahub.runtime.workflow.service.management.criteria.UserTaskCriteria
import com.drarara.datahub.runtime.workflow.service.management.data.UserTaskData
import java.util.Locale

interface UserTaskQueryService {
    fun userTasksDataOfCriteria(criteria: UserTaskCriteria,
                                             dataLocationName: String,
                                             locale: Locale): DataPage<UserTaskData>

    fun countUserTasksDataOfCriteria(criteria: UserTaskCriteria,
                                                     dataLocationName: String): Long


    /**
     * The return type is non-null UserTaskData, so an implementation cannot report an unknown id
     * by returning null.
     */
    fun userTaskDataOfId(stepInstanceId: StepInstanceId, dataLocationName: String, locale: Locale): UserTaskData

    fun userTaskRootEntityRecordSummaryOfStepInstanceId(stepInstanceId: StepInstanceId, dataLocationName: String, locale: Locale
    ): RootEntityRecordSummary
}
