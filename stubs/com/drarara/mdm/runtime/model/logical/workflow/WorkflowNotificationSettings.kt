// Stand-in for the runtime model's workflow notification settings.
package com.drarara.mdm.runtime.model.logical.workflow

class WorkflowNotificationSettings(
    val notifyAdminOnWorkflowDueDate: Boolean = false
)
