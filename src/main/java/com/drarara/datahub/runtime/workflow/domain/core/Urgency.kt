/*
 * Pairs a priority with an optional due date, defaulting to NORMAL and no date.
 */
package com.drarara.datahub.runtime.workflow.domain.core

import java.util.Date

data class Urgency(val priority: Priority = Priority.NORMAL, val dueDate: Date? = null)
