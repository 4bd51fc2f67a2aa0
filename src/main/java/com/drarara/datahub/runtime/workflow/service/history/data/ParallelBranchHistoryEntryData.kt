/*
 * Records one branch of a parallel block, carrying its parent step instance id and branch name;
 * branchLabel is passed up as the base entryLabel.
 */
package com.drarara.datahub.runtime.workflow.service.history.data

import java.math.BigInteger
import java.util.Date

data class ParallelBranchHistoryEntryData (
    val parentStepInstanceId: BigInteger,
    val branchName: String,
    val branchLabel: String,
    override val startDate: Date? = null,
    override val endDate: Date? = null,
    override val hasError: Boolean = false,
) : HistoryEntryData(branchLabel, startDate, endDate, false)
