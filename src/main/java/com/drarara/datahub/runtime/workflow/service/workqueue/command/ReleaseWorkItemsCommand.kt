package com.drarara.datahub.runtime.workflow.service.workqueue.command

import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand

/**
 * Releases workitems held by the given nodes.
 */
data class ReleaseWorkItemsCommand(
    override val dataLocationName: String,
    val nodeIds: Collection<String>
): DataLocationAwareCommand(dataLocationName)
