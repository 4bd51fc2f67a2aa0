/*
 * Workflow states with a numeric order and membership tests.
 */
package com.drarara.datahub.runtime.workflow.service.management.data

enum class WorkflowExtendedStatus(val order: Int) {
    IN_PROGRESS(0),
    IN_PROGRESS_WITH_ERRORS(1),
    COMPLETED(2),
    KILLED(3),
    KILLED_WITH_ERRORS(4);

    /**
     * With no statuses given, isIn returns false and isNotIn true.
     */
    fun isIn(vararg statuses: WorkflowExtendedStatus): Boolean = statuses.find { it == this } != null

    fun isNotIn(vararg statuses: WorkflowExtendedStatus): Boolean = !isIn(*statuses)

}
