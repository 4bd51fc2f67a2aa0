// Stand-in for the runtime model's UserTask: a task assigned to users, working on one root entity of the
// workflow data scope, completed through its UserTaskTransitions.
package com.drarara.mdm.runtime.model.logical.workflow

import com.drarara.mdm.runtime.model.logical.workflow.authoring.RootEntity
import com.drarara.mdm.runtime.model.logical.workflow.authoring.SemQLCondition

class UserTask(
    name: String,
    outgoingTransitions: List<Step.Transition>,
    iconUri: String? = null,
    val assigneeRequiredRole: String? = null,
    val assigneeCondition: SemQLCondition? = null,
    val assigneeCanReleaseTask: Boolean = false,
    val enableCandidateNotifications: Boolean = false,
    val enableAssigneeNotifications: Boolean = false,
    val relatedApplicationName: String,
    val rootEntity: RootEntity,
    val timeLimitNotificationSettings: UserTaskTimeLimitNotificationSettings = UserTaskTimeLimitNotificationSettings(),
    val workflowDueDateNotificationSettings: UserTaskWorkflowDueDateNotificationSettings = UserTaskWorkflowDueDateNotificationSettings()
) : Task(name, outgoingTransitions, iconUri)
