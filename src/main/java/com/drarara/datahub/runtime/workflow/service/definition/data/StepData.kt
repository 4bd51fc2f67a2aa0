/*
 * Describes one workflow step and the transitions it holds.
 */
package com.drarara.datahub.runtime.workflow.service.definition.data

import com.drarara.datahub.runtime.workflow.domain.core.definition.StepType

/**
 * Parents are referred to by label; start event, parent labels and icon URL default to null.
 */
data class StepData(
    val name: String,
    val type: StepType,
    val startEventType: StartEventType? = null,
    val label: String,
    val parentStepLabel: String? = null,
    val parentBranchLabel: String? = null,
    val customIconUrl: String? = null,
    val transitions: Collection<TransitionData>
)
