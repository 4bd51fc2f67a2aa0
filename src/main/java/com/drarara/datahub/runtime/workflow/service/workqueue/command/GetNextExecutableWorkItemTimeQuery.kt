package com.drarara.datahub.runtime.workflow.service.workqueue.command

import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand

/**
 * Gets the scheduled time of the next executable work item.
 */
data class GetNextExecutableWorkItemTimeQuery(
    override val dataLocationName: String
) : DataLocationAwareCommand(dataLocationName)
