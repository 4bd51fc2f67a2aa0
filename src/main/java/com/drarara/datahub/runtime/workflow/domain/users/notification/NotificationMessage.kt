/*
 * Models the two kinds of notification message: one about a user task and one about a workflow
 * instance. The sealed base holds what both share (type, recipient kind, involved users,
 * application name), so a `when` over the two subclasses can cover every case.
 */
package com.drarara.datahub.runtime.workflow.domain.users.notification

import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.users.User

sealed class NotificationMessage(
    open val notificationType: NotificationType,
    open val notificationRecipientType: NotificationRecipientType,
    open val involvedUsers: Set<User>,
    open val applicationName: String
) {

    /**
     * The application name is not a parameter here but is read from the task definition's related
     * application name; recipients default to candidates or assignees.
     */
    data class UserTaskNotificationMessage(
            override val notificationType: NotificationType,
            override val notificationRecipientType: NotificationRecipientType = NotificationRecipientType.CANDIDATE_OR_ASSIGNEE,
            override val involvedUsers: Set<User>,
            val userTask: UserTask
    ): NotificationMessage(notificationType, notificationRecipientType, involvedUsers,
            userTask.userTaskDefinition.relatedApplicationName)

    /**
     * Recipients default to workflow admins, and the application name must be passed in
     * explicitly.
     */
    data class WorkflowNotificationMessage(
            override val notificationType: NotificationType,
            override val notificationRecipientType: NotificationRecipientType = NotificationRecipientType.WORKFLOW_ADMIN,
            override val involvedUsers: Set<User>,
            override val applicationName: String,
            val workflowInstanceId: WorkflowInstanceId
    ): NotificationMessage(notificationType, notificationRecipientType, involvedUsers, applicationName)
}
