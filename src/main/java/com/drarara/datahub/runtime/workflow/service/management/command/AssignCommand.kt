/*
 * Requests that a step instance's user task be assigned to the given username.
 */
package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId

/**
 * Overriding both inherited properties in the constructor makes them data class fields, so they
 * count in equals, hashCode and copy.
 */
data class AssignCommand(
    override val dataLocationName: String,
    override val stepInstanceId: StepInstanceId,
    val username: String
)
    : AbstractUserTaskCommand(dataLocationName, stepInstanceId)
