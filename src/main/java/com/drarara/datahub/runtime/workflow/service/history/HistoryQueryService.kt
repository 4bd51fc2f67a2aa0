/*
 * Declares lookups of history entries by user task, by branch or by workflow instance, each scoped
 * to a data location name and a locale.
 */
package com.drarara.datahub.runtime.workflow.service.history

import com.drarara.datahub.runtime.workflow.service.history.data.HistoryEntryData
import java.math.BigInteger
import java.util.Locale

interface HistoryQueryService {
    fun historyOfUserTaskId(userTaskId: BigInteger, dataLocationName: String, locale: Locale): List<HistoryEntryData>
    /**
     * A branch is identified by its name together with the id of its parent step instance.
     */
    fun historyOfBranchInstanceName(branchName: String, parentStepInstanceId: BigInteger, dataLocationName: String, locale: Locale): List<HistoryEntryData>
    fun historyOfWorkflowInstanceId(workflowInstanceId: BigInteger, dataLocationName: String, locale: Locale): List<HistoryEntryData>
}
