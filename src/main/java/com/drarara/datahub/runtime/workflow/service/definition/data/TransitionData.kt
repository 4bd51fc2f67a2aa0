/*
 * Pairs a transition name with a label; StepData holds collections of these.
 */
package com.drarara.datahub.runtime.workflow.service.definition.data

data class TransitionData(
    val name: String,
    val label: String
)
