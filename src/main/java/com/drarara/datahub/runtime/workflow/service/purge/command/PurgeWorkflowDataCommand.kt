package com.drarara.datahub.runtime.workflow.service.purge.command

import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand

/**
 * The command definition for purging workflows data of the
 * [com.drarara.datahub.runtime.workflow.service.purge.WorkflowPurgeApplicationService].
 *
 * @param dataLocationName The data location name to purge.
 */
data class PurgeWorkflowDataCommand(override val dataLocationName: String) : DataLocationAwareCommand(dataLocationName)
