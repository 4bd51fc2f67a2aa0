package com.drarara.datahub.runtime.workflow.domain.datachange

/**
 * A changed attribute maps to its new value, or to null when the new record lacks it.
 */
data class RecordChangeSet(
    val recordId: EntityRecordId,
    val changedAttributes: Map<EntityAttribute, Any?>
) {

    /**
     * An empty attribute map counts as no change.
     */
    fun hasAttributeChanges(): Boolean {
        return changedAttributes.isNotEmpty()
    }
}
