/*
 * Holds a WorkItemId and data location name; unlike ExecuteWorkItemCommand, the id comes first, so
 * positional constructor calls must follow that order.
 */
package com.drarara.datahub.runtime.workflow.service.workqueue.command

import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemId
import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand

data class UnlockWorkItemCommand(
    val workItemId: WorkItemId,
    override val dataLocationName: String
): DataLocationAwareCommand(dataLocationName)
