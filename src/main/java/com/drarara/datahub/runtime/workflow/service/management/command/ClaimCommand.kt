/*
 * Claims a step instance's user task; unlike AssignCommand it carries no username.
 */
package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId

data class ClaimCommand(
    override val dataLocationName: String,
    override val stepInstanceId: StepInstanceId
)
    : AbstractUserTaskCommand(dataLocationName, stepInstanceId)
