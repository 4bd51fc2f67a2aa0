/*
 * Records the start of a workflow instance, with the initiator name, an optional comment and
 * attachments.
 */
package com.drarara.datahub.runtime.workflow.service.history.data

import java.math.BigInteger
import java.util.Date

/**
 * entryLabel is neither passed nor overridden, so it keeps the superclass default; the superclass
 * also gets hasError false, and readers see this overriding value.
 */
data class WorkflowStartHistoryEntryData(val workflowInstanceId: BigInteger,
                                         val initiatorName: String,
                                         val comment: String? = null,
                                         val attachments: Collection<AttachmentData>,
                                         override val hasError: Boolean = false,
                                         override val startDate: Date?,
                                         override val endDate: Date?) : HistoryEntryData(startDate = startDate, endDate = endDate, hasError = false)
