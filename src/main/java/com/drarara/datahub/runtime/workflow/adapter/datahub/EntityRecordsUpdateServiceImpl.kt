/*
 * Marks golden records of one entity as deleted, limited to a single dataset load, by passing a
 * DeleteScope to the injected DeletionService. The caller's filter is narrowed to the dataset's
 * load ID. The data location is read from DataLocationContextHolder, so a context must be
 * populated before the call.
 */
package com.drarara.datahub.runtime.workflow.adapter.datahub

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.datahub.runtime.workflow.domain.delete.EntityRecordsUpdateService
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.dataaccess.FilterCondition
import com.drarara.mdm.datahub.services.delete.DeleteScope
import com.drarara.mdm.datahub.services.delete.DeleteType
import com.drarara.mdm.datahub.services.delete.DeletionService
import org.slf4j.LoggerFactory

class EntityRecordsUpdateServiceImpl(
    private val deletionService: DeletionService
) : EntityRecordsUpdateService {

    private val logger = LoggerFactory.getLogger(this::class.java)

    override fun markEntityRecordsForDeletion(
        entityName: EntityName,
        dataSet: DataSetHandle,
        filterCondition: FilterCondition,
        deleteType: String,
        deleteAuthor: String,
        workflowDataScope: DataScope
    ) {
        // The caller's filter is ANDed with a LoadID clause so only rows of this load match: with
        // a status filter and loadId 7, only rows meeting both the filter and LoadID = 7 are
        // marked.
        val selection = FilterCondition.and(filterCondition, FilterCondition.from("LoadID = ${dataSet.loadId}"))
        logger.debug("Marking record(s) for deletion where {}", selection.condition.trim())
        val deleteScope = DeleteScope.builder()
            .dataLocation(getDataLocationName())
            .recordType(DeleteScope.RecordType.GOLDEN)
            .loadId(dataSet.loadId)
            .entity(entityName)
            .selection(selection)
            .build()
        // The deleteType string is converted with DeleteType.valueOf, so it must exactly name a
        // DeleteType value.
        deletionService.markForDeletion(deleteScope, DeleteType.valueOf(deleteType), deleteAuthor)
    }

    /**
     * The name is read from the context holder on each call, and it must match a DataLocationName
     * value.
     */
    private fun getDataLocationName() = DataLocationName.valueOf(DataLocationContextHolder.getContext().dataLocationName)

}
