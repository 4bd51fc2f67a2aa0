/*
 * Record identity made of attribute-value pairs, equal when the maps are equal.
 */
package com.drarara.datahub.runtime.workflow.domain.datachange

@JvmInline
value class EntityRecordId(
    val value: Map<EntityAttribute, Any?>,
) {
    companion object {
        /**
         * Builds the map with toMap, so for a repeated attribute the last pair wins.
         */
        fun from(vararg value: Pair<EntityAttribute, Any?>) = EntityRecordId(value.toMap())
    }
}
