/*
 * Holds one due-date notification flag for user task definitions, defaulting to false.
 */
package com.drarara.datahub.runtime.workflow.domain.core.definition

data class UserTaskWorkflowDueDateNotificationSettings(
    val notifyCandidatesOrAssignee: Boolean = false
)
