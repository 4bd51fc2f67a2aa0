package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand
import com.drarara.datahub.runtime.workflow.service.management.data.AttachmentData
import java.util.Date
import java.util.Locale

/**
 * Command to start a new workflow.
 * Has specialized subclasses depending on the workflow starting point.
 */
abstract class StartWorkflowCommand(
        override val dataLocationName: String,
        /**
         * The name of the stewardship (ie interactive) application involved in the workflow.
         */
        open val startupApplicationName: String? = null,
        /** The name of the workflow we want to start. */
        open val workflowName: String,
        /** The name of the workflow start event we want to trigger **/
        open val startEventName: String,
        /**
         * The optional workflow instance description.
         */
        open val description: String? = null,
        /**
         * The workflow initiator locale.
         */
        open val initiatorLocale: Locale,
        /**
         * The workflow instance priority.
         */
        open val priority: String? = null,
        /** The Workflow instance due date. */
        open val dueDate: Date? = null,
        /** The user comment that will be generated with workflow initialization. */
        open val comment: String? = null,
        /** Attachments for this workflow initialization. */
        open val attachments: List<AttachmentData> = emptyList(),
        /**
         * Defines the assignee of the first input task of the workflow instance.
         */
        open val nextTaskAssignee: String? = null
) : DataLocationAwareCommand(dataLocationName)
