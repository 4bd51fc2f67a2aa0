/*
 * Holds one step instance's id, its step type, its label and whether it has an error, as plain
 * data for workflow continuation.
 */
package com.drarara.datahub.runtime.workflow.service.continuation.data

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.definition.StepType

data class StepInstanceData (val stepInstanceId: StepInstanceId,
                             val stepType: StepType,
                             val stepLabel: String,
                             val hasError: Boolean)
