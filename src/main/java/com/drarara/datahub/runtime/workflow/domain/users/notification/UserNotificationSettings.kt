package com.drarara.datahub.runtime.workflow.domain.users.notification

/**
 * Every flag defaults to true, so settings built from an id alone enable every notification type.
 */
data class UserNotificationSettings(
        val id: UserNotificationSettingsId,
        val enableCandidateNotifications: Boolean = true,
               val enableAssigneeNotifications: Boolean = true,
               val enableUserTaskTimeLimitNotifications: Boolean = true,
               val enableWorkflowDueDateNotifications: Boolean = true
) {

    /**
     * Tells if the notifications of a given type should be sent for the user, regarding the parameters of the entity.
     */
    fun isNotificationEnabledForType(notificationType: NotificationType): Boolean {
        // No else branch, so adding a NotificationType fails compilation here until it is mapped
        // to a flag.
        return when(notificationType) {
            NotificationType.CANDIDATE -> enableCandidateNotifications
            NotificationType.ASSIGNEE -> enableAssigneeNotifications
            NotificationType.WORKFLOW_DUE_DATE -> enableWorkflowDueDateNotifications
            NotificationType.USER_TASK_TIME_LIMIT -> enableUserTaskTimeLimitNotifications
        }
    }
}
