/*
 * Read access to one entity's records in a data set. It returns the full non-deleted records, the
 * ids of deleted records, or ids selected by override authoring type.
 */
package com.drarara.datahub.runtime.workflow.domain.datachange

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.runtime.model.logical.IEntity

interface EntityRecordsQueryService {
    /**
     * The attribute-name filter defaults to null; the factory passes names only when it needs
     * record values.
     */
    fun queryNonDeletedSaEntityRecords(
        entityName: EntityName,
        dataSetHandle: DataSetHandle,
        viewAttributeNames: Set<String>? = null,
    ): Set<EntityRecord>

    fun queryDeletedSaEntityRecordIds(
        entityName: EntityName,
        dataSetHandle: DataSetHandle,
    ): Set<EntityRecordId>

    fun querySaEntityRecordIdsWithOverrideAuthoringType(
        entity: IEntity,
        dataSetHandle: DataSetHandle,
    ): Set<EntityRecordId>
}
