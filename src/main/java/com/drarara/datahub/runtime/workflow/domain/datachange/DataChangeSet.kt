/*
 * Records per entity which record ids were created, soft-deleted or hard-deleted and which records
 * were modified, and merges two such records map by map.
 */
package com.drarara.datahub.runtime.workflow.domain.datachange

import com.drarara.mdm.core.domain.EntityName

data class DataChangeSet(
    val createdRecords: Map<EntityName, Set<EntityRecordId>> = emptyMap(),
    val softDeletedRecords: Map<EntityName, Set<EntityRecordId>> = emptyMap(),
    val hardDeletedRecords: Map<EntityName, Set<EntityRecordId>> = emptyMap(),
    val modifiedRecords: Map<EntityName, Set<RecordChangeSet>> = emptyMap()
) {

    /**
     * Only checks whether any map has keys, so an entity mapped to an empty set still counts as a
     * change.
     */
    fun hasChanges(): Boolean = createdRecords.isNotEmpty()
            || softDeletedRecords.isNotEmpty()
            || hardDeletedRecords.isNotEmpty()
            || modifiedRecords.isNotEmpty()

    /**
     * Map plus keeps the right side on duplicate keys: if both hold entity A, other's set for A
     * replaces this one's instead of being united with it.
     */
    operator fun plus(other: DataChangeSet): DataChangeSet = DataChangeSet(
        createdRecords = createdRecords + other.createdRecords,
        softDeletedRecords = softDeletedRecords + other.softDeletedRecords,
        hardDeletedRecords = hardDeletedRecords + other.hardDeletedRecords,
        modifiedRecords = modifiedRecords + other.modifiedRecords,
    )

}
