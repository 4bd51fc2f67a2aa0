// Stand-in for the runtime model's user-task workflow-due-date notification settings.
package com.drarara.mdm.runtime.model.logical.workflow

class UserTaskWorkflowDueDateNotificationSettings(
    val notifyCandidatesOrAssignee: Boolean = false
)
