/*
 * Attribute names for a workflow instance. They cover its ID, initiator, start comment and
 * attachments, description, priority and due date. They also give its definition name, start and
 * end dates, status and start application name. Steps and AllSteps are two separate step
 * attributes.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin

object WorkflowInstanceBuiltInAttributeNames {
    const val ID_ATTRIBUTE = "ID"
    const val INITIATOR_NAME_ATTRIBUTE = "InitiatorName"
    const val START_COMMENT_ATTRIBUTE = "StartComment"
    const val START_ATTACHMENTS_ATTRIBUTE = "StartAttachments"
    const val DESCRIPTION_ATTRIBUTE = "Description"
    const val PRIORITY_ATTRIBUTE = "Priority"
    const val DUE_DATE_ATTRIBUTE = "DueDate"
    const val WF_DEFINITION_NAME_ATTRIBUTE = "WorkflowDefinitionName"
    const val START_DATE_ATTRIBUTE = "StartDate"
    const val END_DATE_ATTRIBUTE = "EndDate"
    const val STATUS_ATTRIBUTE = "Status"
    const val START_APP_NAME_ATTRIBUTE = "StartApplicationName"
    const val STEPS_ATTRIBUTE = "Steps"
    const val ALL_STEPS_ATTRIBUTE = "AllSteps"
}
