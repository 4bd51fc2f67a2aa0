// Stand-in for the runtime model's user-task time-limit notification settings.
package com.drarara.mdm.runtime.model.logical.workflow

class UserTaskTimeLimitNotificationSettings(
    val maxDurationMinutes: Int? = null,
    val notifyCandidatesOrAssignee: Boolean = false,
    val notifyAdmin: Boolean = false,
    val notifyRole: String? = null
)
