/*
 * Records a parallel block step in a history, with one nested entry per branch in its branches
 * list.
 */
package com.drarara.datahub.runtime.workflow.service.history.data

import java.math.BigInteger
import java.util.Date

/**
 * Because the shared fields sit in the primary constructor, they are part of the generated equals,
 * hashCode and copy.
 */
data class ParallelBlockHistoryEntryData (
    val stepInstanceId: BigInteger,
    val branches : List<ParallelBranchHistoryEntryData>,
    override val entryLabel: String,
    override val startDate: Date? = null,
    override val endDate: Date? = null,
    override val hasError: Boolean = false,
) : HistoryEntryData(entryLabel, startDate, endDate, false)
