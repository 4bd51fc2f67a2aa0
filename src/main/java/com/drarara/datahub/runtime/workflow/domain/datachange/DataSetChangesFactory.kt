/*
 * Computes the differences between an old and a new data set for every entity reachable from a
 * data scope's root entities. For each root, the entity tree is flattened and each entity's
 * records are queried from both sets through EntityRecordsQueryService. Records are then sorted
 * into created, soft-deleted, hard-deleted and modified-with-attribute-diff groups. The per-root
 * results are folded together into one DataSetChanges. The attribute names used for record queries
 * come from the SA4L view of the data model for the data location named by
 * DataLocationContextHolder, which is read anew on every record query.
 */
package com.drarara.datahub.runtime.workflow.domain.datachange

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.mdm.core.domain.DataAccessViewType
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.infra.DataAccessModelProvider
import com.drarara.mdm.runtime.model.dataaccess.AttributeNames

class DataSetChangesFactory(
    private val entityRecordsQueryService: EntityRecordsQueryService,
    private val dataAccessModelProvider: DataAccessModelProvider,
) {
    /**
     * Starts from a DataSetChanges that holds only the two handles, so an empty scope returns
     * exactly that value; an entity reachable from two roots is diffed once per root.
     */
    fun createDataChangeSet(
        oldDataSet: DataSetHandle,
        newDataSet: DataSetHandle,
        dataScope: DataScope,
    ): DataSetChanges =
        dataScope.rootEntities().fold(DataSetChanges(oldDataSet = oldDataSet, newDataSet = newDataSet)) { acc, rootEntity ->
            val entityDataChangeSet = createDataChangeSet(oldDataSet, newDataSet, rootEntity)
            // Results are merged with DataSetChanges' plus operator, one root at a time in the
            // scope's order.
            acc + entityDataChangeSet
        }

    private fun createDataChangeSet(
        oldDataSet: DataSetHandle,
        newDataSet: DataSetHandle,
        rootEntity: DataScope.RootEntity,
    ): DataSetChanges {
        // Each map gets a key only when that entity has at least one id or change set, so the
        // result never holds an empty set.
        val newRecordIds = mutableMapOf<EntityName, MutableSet<EntityRecordId>>()
        val softDeletedRecordIds = mutableMapOf<EntityName, Set<EntityRecordId>>()
        val hardDeletedRecordIds = mutableMapOf<EntityName, Set<EntityRecordId>>()
        val modifiedRecordChangeSets = mutableMapOf<EntityName, MutableSet<RecordChangeSet>>()

        entityNames(rootEntity).forEach { entityName ->

            softDeletedRecordIds.putIfNotEmpty(entityName, findSoftDeletedRecordIds(entityName, oldDataSet, newDataSet))

            hardDeletedRecordIds.putIfNotEmpty(entityName, findHardDeletedRecordIds(entityName, oldDataSet, newDataSet))

            val oldRecords = getRecords(entityName, oldDataSet)

            // Records are matched by id: an id only in the new set counts as created, and an id in
            // both sets is compared attribute by attribute. For example, old {A, B} and new {B, C}
            // yields created {C} and compares B.
            getRecords(entityName, newDataSet).forEach { (recordId, newRecord) ->
                val oldRecord =
                    oldRecords[recordId]
                        ?: run {
                            newRecordIds.addOrPutRecordId(entityName, newRecord.recordId)
                            return@forEach
                        }

                // Only records whose diff has at least one attribute change are kept; unchanged
                // records leave no trace.
                val recordChangeSet = createRecordChangeSet(oldRecord, newRecord)
                if (recordChangeSet.hasAttributeChanges()) {
                    modifiedRecordChangeSets.addOrPutRecordChangeSet(entityName, recordChangeSet)
                }
            }
        }

        return DataSetChanges(
            oldDataSet = oldDataSet,
            newDataSet = newDataSet,
            dataChangeSet =
            DataChangeSet(
                createdRecords = newRecordIds,
                softDeletedRecords = softDeletedRecordIds,
                hardDeletedRecords = hardDeletedRecordIds,
                modifiedRecords = modifiedRecordChangeSets,
            ),
        )
    }

    /**
     * Skipping empty sets means entities with no deletions have no key in the deletion maps.
     */
    private fun MutableMap<EntityName, Set<EntityRecordId>>.putIfNotEmpty(
        entityName: EntityName,
        recordIds: Set<EntityRecordId>,
    ) {
        if (recordIds.isNotEmpty()) {
            put(entityName, recordIds)
        }
    }

    /**
     * Appends to the entity's set if one exists, otherwise creates it; because it is a set, a
     * repeated id is stored once.
     */
    private fun MutableMap<EntityName, MutableSet<EntityRecordId>>.addOrPutRecordId(
        entityName: EntityName,
        recordId: EntityRecordId,
    ) {
        get(entityName)?.add(recordId) ?: put(entityName, mutableSetOf(recordId))
    }

    private fun MutableMap<EntityName, MutableSet<RecordChangeSet>>.addOrPutRecordChangeSet(entityName: EntityName, recordChangeSet: RecordChangeSet) {
        get(entityName)?.add(recordChangeSet) ?: put(entityName, mutableSetOf(recordChangeSet))
    }

    /**
     * Attribute keys are taken from the old record only, and an attribute absent from the new
     * record reads as null. For example, old {name="a", age=1} and new {name="b", age=1} gives
     * {name="b"}.
     */
    private fun createRecordChangeSet(
        oldRecord: EntityRecord,
        newRecord: EntityRecord,
    ): RecordChangeSet {
        val changedAttributes =
            oldRecord.data.keys.fold(mutableMapOf<EntityAttribute, Any?>()) { acc, attribute ->
                val oldAttributeValue = oldRecord.data[attribute]
                val newAttributeValue = newRecord.data[attribute]
                // Compared with equals, so value types with structural equality differ only when
                // their contents differ.
                if (oldAttributeValue != newAttributeValue) {
                    acc[attribute] = newAttributeValue
                }
                acc
            }

        // The old record's id is used, which equals the new one's because the two records were
        // matched on that id.
        return RecordChangeSet(
            recordId = oldRecord.recordId,
            changedAttributes = changedAttributes,
        )
    }

    private fun entityNames(rootEntity: DataScope.RootEntity): Collection<EntityName> = entityNames(rootEntity.entityDefinition)

    /**
     * Depth-first and children-first: a root A with child B, which has child C, yields [C, B, A].
     * A child referenced twice appears twice.
     */
    private fun entityNames(entityDefinition: DataScope.EntityDefinition): Collection<EntityName> =
        entityDefinition.toChildEntityReferences.flatMap {
            entityNames(it.childEntityDefinition)
        } +
            entityDefinition.entityName

    /**
     * Only the atomic user attributes of the entity's SA4L view are fetched, so other attributes
     * never produce modifications. If two records share an id, associateBy keeps the last one.
     */
    private fun getRecords(
        entityName: EntityName,
        dataSetHandle: DataSetHandle,
    ): Map<EntityRecordId, EntityRecord> {
        val entityView = getEntityView(entityName)
        val viewAttributeNames = AttributeNames.atomicUserAttributeNames(entityView)

        return entityRecordsQueryService
            .queryNonDeletedSaEntityRecords(
                entityName,
                dataSetHandle,
                viewAttributeNames,
            ).associateBy { it.recordId }
    }

    /**
     * Ids deleted in the new set but not already deleted in the old set; new {1, 2} and old {2}
     * gives {1}.
     */
    private fun findSoftDeletedRecordIds(
        entityName: EntityName,
        oldDataSet: DataSetHandle,
        newDataSet: DataSetHandle,
    ): Set<EntityRecordId> {
        val deletedInNewDataSet = entityRecordsQueryService.queryDeletedSaEntityRecordIds(entityName, newDataSet)
        val deletedInOldDataSet = entityRecordsQueryService.queryDeletedSaEntityRecordIds(entityName, oldDataSet)
        return deletedInNewDataSet - deletedInOldDataSet
    }

    /**
     * Calls the query without attribute names because only the ids are needed. For example, old
     * live {1, 2, 3}, new live {1} and deleted in new {2} gives {3}.
     */
    private fun findHardDeletedRecordIds(
        entityName: EntityName,
        oldDataSet: DataSetHandle,
        newDataSet: DataSetHandle,
    ): Set<EntityRecordId> {
        val newRecordIds = entityRecordsQueryService.queryNonDeletedSaEntityRecords(entityName, newDataSet).map { it.recordId }.toSet()
        val oldRecordIds = entityRecordsQueryService.queryNonDeletedSaEntityRecords(entityName, oldDataSet).map { it.recordId }.toSet()
        // A record soft-deleted between the sets also leaves the new non-deleted set, so the ids
        // deleted in the new set are left to the soft-deleted result.
        return oldRecordIds - newRecordIds - entityRecordsQueryService.queryDeletedSaEntityRecordIds(entityName, newDataSet)
    }

    /**
     * Fetched on every getRecords call, which looks up the data model again each time.
     */
    private fun getEntityView(entityName: EntityName) =
        dataAccessModelProvider
            .getDataModel(dataLocationName())
            .getView(entityName, DataAccessViewType.SA4L)

    private fun dataLocationName() = DataLocationName.valueOf(DataLocationContextHolder.getContext().dataLocationName)
}
