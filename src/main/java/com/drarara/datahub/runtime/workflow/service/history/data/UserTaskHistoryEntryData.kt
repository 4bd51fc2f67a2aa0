/*
 * Records a user task in workflow history, with its assignee, comment, attachments, transition
 * label and candidate names; no field has a default, so every one must be supplied.
 */
package com.drarara.datahub.runtime.workflow.service.history.data

import java.math.BigInteger
import java.util.Date

/**
 * The task's own userTaskStartDate and userTaskEndDate are kept apart from the entry's startDate
 * and endDate; the superclass gets hasError false, and readers see this overriding value.
 */
data class UserTaskHistoryEntryData(val userTaskId: BigInteger,
                                    val assignee: String?,
                                    val comment: String?,
                                    val attachments: Collection<AttachmentData>,
                                    val transitionLabel: String?,
                                    val candidates: Set<String>,
                                    val userTaskStartDate: Date?,
                                    val userTaskEndDate: Date?,
                                    override val entryLabel: String,
                                    override val startDate: Date?,
                                    override val endDate: Date?,
                                    override val hasError: Boolean) : HistoryEntryData(entryLabel, startDate, endDate, false)
