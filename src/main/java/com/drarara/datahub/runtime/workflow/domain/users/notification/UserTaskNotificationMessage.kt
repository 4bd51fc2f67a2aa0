/*
 * Bundles a user task, the users to notify about it, and whether they are notified as candidates
 * or as the assignee.
 */
package com.drarara.datahub.runtime.workflow.domain.users.notification

import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.users.User

data class UserTaskNotificationMessage(
    val notificationType: NotificationType,
    val userTask: UserTask,
    val involvedUsers: Set<User>
) {
    enum class NotificationType {
        CANDIDATE,
        ASSIGNEE
    }
}
