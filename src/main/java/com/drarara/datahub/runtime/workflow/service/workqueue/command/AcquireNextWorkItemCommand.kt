/*
 * Carries a node id with the data location name, which is handed on to the
 * DataLocationAwareCommand base.
 */
package com.drarara.datahub.runtime.workflow.service.workqueue.command

import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand

data class AcquireNextWorkItemCommand(
    override val dataLocationName: String,
    val nodeId: String
) : DataLocationAwareCommand(dataLocationName)
