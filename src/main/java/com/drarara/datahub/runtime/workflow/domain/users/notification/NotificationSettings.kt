/*
 * Maps a candidate or assignee notification type to its on/off flag.
 */
package com.drarara.datahub.runtime.workflow.domain.users.notification

data class NotificationSettings(
    val enableCandidateNotifications: Boolean,
    val enableAssigneeNotifications: Boolean
) {

    fun isNotificationEnabledForType(notificationType: UserTaskNotificationMessage.NotificationType) : Boolean {
        // With no else branch, adding a new NotificationType won't compile until it is mapped to a
        // flag here.
        return when(notificationType) {
            UserTaskNotificationMessage.NotificationType.CANDIDATE -> enableCandidateNotifications
            UserTaskNotificationMessage.NotificationType.ASSIGNEE -> enableAssigneeNotifications
        }
    }
}
