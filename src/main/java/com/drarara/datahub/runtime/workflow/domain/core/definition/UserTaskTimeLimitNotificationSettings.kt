package com.drarara.datahub.runtime.workflow.domain.core.definition

/**
 * With all defaults, maxDurationMinutes and notifyRole are null and both notification flags are
 * off.
 */
data class UserTaskTimeLimitNotificationSettings(
    /**
     * The time limit for the task in minutes.
     */
    val maxDurationMinutes: Int? = null,
    /**
     * Whether to notify the assignee or anyone that can complete the task when timed out.
     */
    val notifyCandidatesOrAssignee: Boolean = false,
    /**
     * Whether to notify workflow owners when the task times out.
     */
    val notifyAdmin: Boolean = false,
    /**
     * The name of a role to notify when the task times out.
     */
    val notifyRole: String? = null
)
