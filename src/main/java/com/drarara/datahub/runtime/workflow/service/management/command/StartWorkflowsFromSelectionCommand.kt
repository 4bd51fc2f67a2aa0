/*
 * Immutable command holding the inputs for starting workflows over a record selection, adding a
 * required non-null selection to the common start parameters.
 */
package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.service.management.data.AttachmentData
import com.drarara.datahub.runtime.workflow.service.management.data.RecordSelectionData
import java.util.Date
import java.util.Locale

/**
 * Optional inputs default to null and attachments to an empty list. Only the data location,
 * workflow name, start event name, locale and selection must be given. Each inherited value is
 * forwarded by name to the base constructor.
 */
data class StartWorkflowsFromSelectionCommand(
  override val dataLocationName: String,
  override val startupApplicationName: String? = null,
  override val workflowName: String,
  override val startEventName: String,
  override val description: String? = null,
  override val initiatorLocale: Locale,
  override val priority: String? = null,
  override val dueDate: Date? = null,
  override val comment: String? = null,
  override val attachments: List<AttachmentData> = listOf(),
  override val nextTaskAssignee: String? = null,
  val selection: RecordSelectionData
) : StartWorkflowCommand(
  dataLocationName = dataLocationName,
  startupApplicationName = startupApplicationName,
  workflowName = workflowName,
  startEventName = startEventName,
  description = description,
  initiatorLocale = initiatorLocale,
  priority = priority,
  dueDate = dueDate,
  comment = comment,
  attachments = attachments,
  nextTaskAssignee = nextTaskAssignee
)
