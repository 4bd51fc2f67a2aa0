/*
 * Pairs a WorkItemId with a data location name; being a data class, commands with equal fields
 * compare equal.
 */
package com.drarara.datahub.runtime.workflow.service.workqueue.command

import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemId
import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand

data class ExecuteWorkItemCommand(
    override val dataLocationName: String,
    val workItemId: WorkItemId
): DataLocationAwareCommand(dataLocationName)
