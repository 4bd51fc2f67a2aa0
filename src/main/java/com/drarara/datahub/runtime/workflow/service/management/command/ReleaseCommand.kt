/*
 * Refers to one step instance in a data location, with no further fields.
 */
package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId

/**
 * It has the same fields as RefreshCandidatesCommand, but as separate data classes, instances of
 * the two are never equal.
 */
data class ReleaseCommand(
    override val dataLocationName: String,
    override val stepInstanceId: StepInstanceId)
    : AbstractUserTaskCommand(dataLocationName, stepInstanceId)
