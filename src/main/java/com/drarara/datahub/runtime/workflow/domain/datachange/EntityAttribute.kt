package com.drarara.datahub.runtime.workflow.domain.datachange

/**
 * Logical name of an entity's attribute.
 */
data class EntityAttribute(
    val logicalAttributeName: String,
    val isForeignAttribute: Boolean = false,
)
