package com.drarara.datahub.runtime.workflow.domain.core.definition

import com.drarara.datahub.runtime.workflow.domain.core.usertask.InteractionComponentHandler
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTaskTransitionHandler
import com.drarara.mdm.core.domain.EntityName

/**
 * Equality and hashCode cover every constructor property, including the private handler map and
 * the interaction handler, not just the fields shown by toString.
 */
data class UserTaskDefinition(
    val taskName: String,
    /**
     * A role that the assignee of the task must have.
     */
    val assigneeRequiredRole: String? = null,
    /**
     * A script able to calculate a list of user names who are allowed to take the task
     */
    val assigneeCondition: String? = null,
    /**
     * Whether the task is allowed to be unclaimed after being claimed.
     */
    val assigneeCanReleaseTask: Boolean,
    val assignmentNotificationSettings: UserTaskAssignmentNotificationSettings = UserTaskAssignmentNotificationSettings(
        true,
        true
    ),
    /**
     * An optional icon to show throughout the UI.
     */
    val iconUri: String? = null,
    /**
     * The name of the application that this task belongs to.
     */
    val relatedApplicationName: String,
    /**
     * The interaction component handler associated with this task.
     */
    val interactionComponentHandler: InteractionComponentHandler,
    private val userTaskTransitionHandlers: Map<String, UserTaskTransitionHandler>,
    /**
     * The root entity name on which the task is based.
     */
    val rootEntityName: EntityName,
    val timeLimitNotificationSettings: UserTaskTimeLimitNotificationSettings = UserTaskTimeLimitNotificationSettings(),
    val workflowDueDateNotificationSettings: UserTaskWorkflowDueDateNotificationSettings = UserTaskWorkflowDueDateNotificationSettings()
) {
    /**
     * Looks up by exact transition name and returns null when no handler is registered under it;
     * the map stays private, so callers reach handlers only through this lookup.
     */
    fun getUserTaskTransitionHandler(transitionName: String): UserTaskTransitionHandler? {
        return userTaskTransitionHandlers[transitionName]
    }

    /**
     * Only the name, required role, release flag and icon are printed; the handlers and
     * notification settings are left out.
     */
    override fun toString(): String {
        return "${javaClass.simpleName}(taskName=$taskName, assigneeRequiredRole=$assigneeRequiredRole, " +
            "assigneeCanReleaseTask=$assigneeCanReleaseTask, iconUri=$iconUri)"
    }
}
