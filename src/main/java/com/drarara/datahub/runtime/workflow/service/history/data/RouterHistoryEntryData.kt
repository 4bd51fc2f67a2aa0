/*
 * Records a router step for workflow history; only stepInstanceId and entryLabel lack defaults.
 */
package com.drarara.datahub.runtime.workflow.service.history.data

import java.math.BigInteger
import java.util.Date

/**
 * The superclass always gets hasError false; readers see this overriding value.
 */
data class RouterHistoryEntryData(val stepInstanceId : BigInteger,
                                  val icon: String? = null,
                                  override val entryLabel: String,
                                  override val startDate: Date? = null,
                                  override val endDate: Date? = null,
                                  override val hasError: Boolean = false) : HistoryEntryData(entryLabel, startDate, endDate, false)
