/*
 * Pairs an interaction component's id with its type; data class equality compares both fields.
 */
package com.drarara.datahub.runtime.workflow.domain.core.usertask

data class InteractionComponentRef(
    val componentId: String,
    val componentType: InteractionComponentType
)
