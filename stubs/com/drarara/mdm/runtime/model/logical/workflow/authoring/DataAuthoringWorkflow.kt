// Stand-in for the runtime model's DataAuthoringWorkflow: a workflow authoring the records of a data
// scope, with its retention policy and notification settings.
package com.drarara.mdm.runtime.model.logical.workflow.authoring

import com.drarara.mdm.runtime.model.logical.workflow.RetentionPolicy
import com.drarara.mdm.runtime.model.logical.workflow.Step
import com.drarara.mdm.runtime.model.logical.workflow.Workflow
import com.drarara.mdm.runtime.model.logical.workflow.WorkflowNotificationSettings

class DataAuthoringWorkflow(
    name: String,
    steps: List<Step>,
    workflowAdminRole: String? = null,
    val dataScope: DataScope,
    val retentionPolicy: RetentionPolicy = RetentionPolicy(RetentionPolicy.RetentionType.FOREVER),
    val notificationSettings: WorkflowNotificationSettings = WorkflowNotificationSettings()
) : Workflow(name, steps, workflowAdminRole)
