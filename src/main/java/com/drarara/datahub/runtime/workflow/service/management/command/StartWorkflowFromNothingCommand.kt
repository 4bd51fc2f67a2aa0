package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.service.management.data.AttachmentData
import java.util.Date
import java.util.Locale

/**
 * "noneStart" event subprocess case.
 */
data class StartWorkflowFromNothingCommand(
        override val dataLocationName: String,
        override val startupApplicationName: String? = null,
        override val workflowName: String,
        override val startEventName: String,
        override val description: String? = null,
        override val initiatorLocale: Locale,
        override val priority: String? = null,
        override val dueDate: Date? = null,
        override val comment: String? = null,
        override val attachments: List<AttachmentData> = emptyList(),
        override val nextTaskAssignee: String? = null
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
