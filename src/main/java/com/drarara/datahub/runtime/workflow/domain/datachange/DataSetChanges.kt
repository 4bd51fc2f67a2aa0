package com.drarara.datahub.runtime.workflow.domain.datachange

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle

/**
 * Represents a set of changes to apply on a datasetHandle to transform them into
 * another datasetHandle.
 * A changeSet is composed of createdRecords, softDeletedRecords, hardDeletedRecords, modifiedRecords, by entity.
 */
data class DataSetChanges(
    val oldDataSet: DataSetHandle,
    val newDataSet: DataSetHandle,
    val dataChangeSet: DataChangeSet = DataChangeSet(),
) {

    fun hasChanges(): Boolean = dataChangeSet.hasChanges()

    /**
     * Merging requires the same old and new data sets on both sides, else
     * IllegalArgumentException.
     */
    operator fun plus(other: DataSetChanges): DataSetChanges {
        if (oldDataSet != other.oldDataSet) throw IllegalArgumentException("DataSetChanges are incompatible (different oldDataSet)")
        if (newDataSet != other.newDataSet) throw IllegalArgumentException("DataSetChanges are incompatible (different newDataSet)")
        // Uses DataChangeSet.plus, so an entity in both sides keeps only other's sets.
        return copy(dataChangeSet = dataChangeSet + other.dataChangeSet)
    }

}
