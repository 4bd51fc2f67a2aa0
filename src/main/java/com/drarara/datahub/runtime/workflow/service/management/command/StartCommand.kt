package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId

/**
 * Starts a user task
 * @param stepInstanceId business task step instanceId of the step to start.
 */
data class StartCommand(
        override val dataLocationName: String,
        override val stepInstanceId: StepInstanceId
) : AbstractUserTaskCommand(dataLocationName, stepInstanceId)
