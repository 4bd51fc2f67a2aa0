/*
 * Immutable command holding the inputs for starting a workflow from a parent record. It adds a
 * parent record identifier map and a parent record selection to the common start parameters. Both
 * are nullable, so a caller may pass either, both or neither.
 */
package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.service.management.data.AttachmentData
import com.drarara.datahub.runtime.workflow.service.management.data.RecordSelectionData
import java.util.Date
import java.util.Locale

/**
 * Each inherited property is redeclared with override and forwarded by name to the
 * StartWorkflowCommand constructor. The two parent fields have no defaults, so they must be passed
 * explicitly, even as null. Both take part in the generated equals, hashCode and copy.
 */
data class StartWorkflowFromParentCommand(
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
  val parentRecordId: Map<String, Any>?,
  val parentRecordSelection: RecordSelectionData?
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
