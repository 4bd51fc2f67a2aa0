/*
 * Describes one automated step instance in a history, tagged with its automation kind and carrying
 * the shared label, optional dates and error flag.
 */
package com.drarara.datahub.runtime.workflow.service.history.data

import java.math.BigInteger
import java.util.Date

data class AutomationHistoryEntryData (
    val stepInstanceId: BigInteger,
    val automationType: AutomationType,
    override val entryLabel: String,
    override val startDate: Date? = null,
    override val endDate: Date? = null,
    override val hasError: Boolean = false,
) : HistoryEntryData(entryLabel, startDate, endDate, false) {

    /**
     * The kinds of automation an entry can record.
     */
    enum class AutomationType {
        SUBMIT,
        EMAIL,
        DELETE,
        SET_WORKFLOW_METADATA,
        CALL_DATABASE_PROCEDURE;
    }
}
