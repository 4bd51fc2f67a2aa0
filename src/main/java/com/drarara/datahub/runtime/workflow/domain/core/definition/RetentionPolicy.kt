/*
 * Models how long data is kept: for a fixed period, forever, or not at all. Only PeriodRetention
 * computes anything: it steps back from the provider's current date by its duration in its unit to
 * get the retention start date. toString prints the period's fields, or the bare class name for
 * the two objects.
 */
package com.drarara.datahub.runtime.workflow.domain.core.definition

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.definition.RetentionTimeUnit.*
import java.util.Calendar
import java.util.Date

sealed class RetentionPolicy {
    data class PeriodRetention(val duration: Int, val timeUnit: RetentionTimeUnit) : RetentionPolicy() {
        fun retentionStartDate(currentDateProvider: CurrentDateProvider): Date {
            val calendar = Calendar.getInstance()
            calendar.time = currentDateProvider.getCurrentDate()
            // Calendar.add carries into larger fields, so 3 DAYS back from March 2 yields February
            // 27 in a non-leap year.
            calendar.add(timeUnit.toCalendarField(), -duration)
            return calendar.time
        }

        private fun RetentionTimeUnit.toCalendarField() = when (this) {
            HOURS -> Calendar.HOUR
            DAYS -> Calendar.DAY_OF_MONTH
            MONTHS -> Calendar.MONTH
            WEEKS -> Calendar.WEEK_OF_YEAR
            YEARS -> Calendar.YEAR
        }
    }

    object ForeverRetention : RetentionPolicy()

    object NoRetention : RetentionPolicy()

    override fun toString(): String {
        return when (this) {
            is PeriodRetention -> super.toString()
            else -> javaClass.simpleName
        }
    }
}
