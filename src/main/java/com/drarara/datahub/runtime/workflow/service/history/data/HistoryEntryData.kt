/*
 * Abstract base for every history entry; its label, dates and error flag are open so subclasses
 * can redeclare them.
 */
package com.drarara.datahub.runtime.workflow.service.history.data

import java.util.Date

abstract class HistoryEntryData(
    open val entryLabel: String = "",
    open val startDate: Date? = null,
    open val endDate: Date? = null,
    open val hasError: Boolean = false,
)
