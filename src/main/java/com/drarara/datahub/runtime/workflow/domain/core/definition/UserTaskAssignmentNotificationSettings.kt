package com.drarara.datahub.runtime.workflow.domain.core.definition

import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationType

/**
 * User task assignment notification configuration
 * @param enableCandidateNotifications Whether notifications to candidate users are enabled.
 * @param enableAssigneeNotifications Whether notifications to assignee users are enabled.
 */
data class UserTaskAssignmentNotificationSettings(
    val enableCandidateNotifications: Boolean,
    val enableAssigneeNotifications: Boolean
) {
    /** Returns whether notifications are enabled for the given [notificationType]. */
    fun isNotificationEnabledForType(notificationType: NotificationType): Boolean = when(notificationType) {
        NotificationType.CANDIDATE -> enableCandidateNotifications
        NotificationType.ASSIGNEE -> enableAssigneeNotifications
        // Due-date and time-limit notifications are always on, whatever these flags say. With no
        // else branch, a new type must be handled here before this compiles.
        NotificationType.WORKFLOW_DUE_DATE -> true
        NotificationType.USER_TASK_TIME_LIMIT -> true
    }
}
