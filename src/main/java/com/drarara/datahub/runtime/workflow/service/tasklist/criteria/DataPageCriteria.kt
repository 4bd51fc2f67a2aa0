/*
 * Describes one page of results as a list of sort criteria, a starting offset and a page size,
 * which default to 0 and 50.
 */
package com.drarara.datahub.runtime.workflow.service.tasklist.criteria

data class DataPageCriteria(
    val orderBy: List<SortCriterion>,
    val offset: Long = 0,
    val limit: Int = 50,
) {

    /**
     * A sort key is either a fixed user-task property or a select expression, and each key carries
     * its own direction.
     */
    sealed class SortCriterion(open val ascending: Boolean) {

        data class UserTaskSortCriterion(
            val property: SortableProperty,
            override val ascending: Boolean,
        ) : SortCriterion(ascending)

        data class SemqlSortCriterion(
            val selectExpression: String,
            override val ascending: Boolean,
        ) : SortCriterion(ascending)
    }

    enum class SortableProperty {
        WORKFLOW_INSTANCE_ID,
        STEP_INSTANCE_ID,
        WORKFLOW_INITIATOR,
        WORKFLOW_DESCRIPTION,
        WORKFLOW_START_DATE,
        TASK_CREATION_DATE,
        TASK_START_DATE,
        WORKFLOW_DUE_DATE,
        WORKFLOW_PRIORITY
    }
}
