package com.drarara.datahub.runtime.workflow.domain.datachange

/**
 * The constructor is private, so instances can only be created from inside this class.
 */
data class RecordChangeSet private constructor(
    val recordId: EntityRecordId,
    val changedAttributes: Map<EntityAttribute, Any>
) {

    /**
     * An empty attribute map counts as no change.
     */
    fun hasAttributeChanges(): Boolean {
        return changedAttributes.isNotEmpty()
    }
}
