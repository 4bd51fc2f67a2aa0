/*
 * Computes when a failed work item may run again: one second after an optimistic locking conflict,
 * otherwise five minutes times the execution count, capped at two hours.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

import com.drarara.commons.util.time.CurrentDateProvider
import java.time.Duration
import java.util.Date
import org.springframework.dao.OptimisticLockingFailureException

class WorkItemBackoff(private val currentDateProvider: CurrentDateProvider) {

    companion object {
        val MAX_EXEC_INTERVAL: Long = Duration.ofHours(2).toMillis()
        val INITIAL_EXEC_INTERVAL: Long = Duration.ofMinutes(5).toMillis()
        val OPTIMISTIC_LOCKING_BACKOFF_DURATION: Long = Duration.ofSeconds(1).toMillis()

    }

    fun nextExecutionDate(workItem: WorkItem, errorCause: Throwable? = null): Date {
        return Date(currentDateProvider.getCurrentDate().time + backoffDuration(workItem, errorCause))
    }

    private fun backoffDuration(workItem: WorkItem, errorCause: Throwable?): Long {

        return if (errorCause is OptimisticLockingFailureException) {
            OPTIMISTIC_LOCKING_BACKOFF_DURATION
        } else {
            // Example: executionCount 3 gives 15 minutes. From 24 onward the two-hour cap applies,
            // and a count of 0 gives no delay.
            MAX_EXEC_INTERVAL.coerceAtMost(INITIAL_EXEC_INTERVAL * workItem.executionCount)
        }
    }
}
