/*
 * Identifies one step instance within a data location and holds nothing else.
 */
package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId

/**
 * Both fields are also passed to the superclass constructor.
 */
data class RefreshCandidatesCommand(
        override val dataLocationName: String,
        override val stepInstanceId: StepInstanceId) : AbstractUserTaskCommand(dataLocationName, stepInstanceId)
