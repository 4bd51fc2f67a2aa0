// Stand-in for the platform's FilterConditionFactory: builds SemQL filter conditions on entity views that
// select records by record id, or the child records of a parent record through a reference.
package com.drarara.mdm.datahub.dataaccess

import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.runtime.model.common.TypedData

class HostFilterConditionFactory(
    private val logicalModelProvider: DataLocationLogicalModelProvider
) : FilterConditionFactory {

    /**
     * ID in (:ID_0, :ID_1, ...) when every record id has the same single attribute, otherwise
     * (ID = :ID_0 and LoadID = :LoadID_0) or (...). Null ids are skipped; no id matches nothing.
     * The id attribute names are attribute names of the context's view.
     */
    override fun getFindByIdsFilterCondition(recordIds: Collection<RecordID?>, context: DataAccessContext): FilterCondition {
        val ids = recordIds.filterNotNull().distinct()
        if (ids.isEmpty()) {
            return FilterCondition.from("1 = 0")
        }
        val bindings = LinkedHashMap<String, Any?>()
        fun bind(attributeName: String, index: Int, value: Any): String {
            val name = parameterName(attributeName, index)
            bindings[name] = value
            return ":$name"
        }

        val keys = ids.map { it.asMap().keys }.distinct()
        val condition = if (keys.size == 1 && keys.single().size == 1) {
            val attributeName = keys.single().single()
            attributeName + " in (" + ids.mapIndexed { index, id -> bind(attributeName, index, id.asMap().getValue(attributeName)) }.joinToString(", ") + ")"
        } else {
            ids.mapIndexed { index, id ->
                "(" + id.asMap().entries.joinToString(" and ") { (attributeName, value) -> "$attributeName = " + bind(attributeName, index, value) } + ")"
            }.joinToString(" or ")
        }
        return FilterCondition.from(condition, TypedData.toTypedMap(bindings))
    }

    /**
     * The records of the parent's view type whose foreign key of the reference named by the
     * multi-records expression (the reference's from-role name on the parent) holds the parent's
     * primary key, and, on the SA views, whose LoadID is the parent's.
     */
    override fun getMultiRecordsExpressionFilterCondition(
        multiRecordsExpression: String,
        parentContext: DataAccessContext,
        parentRecordId: RecordID
    ): FilterCondition {
        val model = logicalModelProvider.getLogicalModel(parentContext.dataLocation)
        val parentEntity = model.getEntity(parentContext.entity)
            ?: throw IllegalArgumentException("The model has no entity '${parentContext.entity}'")
        val reference = parentEntity.referencingRefs.firstOrNull { it.fromRoleName == multiRecordsExpression.trim() }
            ?: throw IllegalArgumentException("Entity '${parentContext.entity}' has no child records '$multiRecordsExpression'")
        val parentIds = parentRecordId.asMap()
        val parentKey = parentIds[parentEntity.pkAttribute.name]
            ?: throw IllegalArgumentException("Record id $parentRecordId has no '${parentEntity.pkAttribute.name}'")

        val bindings = linkedMapOf<String, Any?>(PARENT_ID to parentKey)
        var condition = "FID_${reference.foreignAttribute.name} = :$PARENT_ID"
        val parentLoadId = parentIds[LOAD_ID]
        if (HostEntityViews.isSourceView(parentContext.viewType) && parentLoadId != null) {
            bindings[PARENT_LOAD_ID] = parentLoadId
            condition += " and $LOAD_ID = :$PARENT_LOAD_ID"
        }
        return FilterCondition.from(condition, TypedData.toTypedMap(bindings))
    }

    private fun parameterName(attributeName: String, index: Int): String =
        attributeName.replace(Regex("[^A-Za-z0-9_]"), "_") + "_" + index

    private companion object {
        const val LOAD_ID = "LoadID"
        const val PARENT_ID = "PARENT_ID"
        const val PARENT_LOAD_ID = "PARENT_LOAD_ID"
    }
}
