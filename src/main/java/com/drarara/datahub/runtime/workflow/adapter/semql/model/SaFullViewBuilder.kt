/*
 * Builds the SemQL view for an entity's full SA table. The view is backed by one table whose name
 * is "SA_" followed by the entity's physical name. populateView first runs a fixed sequence of add
 * calls from AttributesAndSqlMappingBuilderSupport. These calls fill shared collections such as
 * rootAttributes, idAttributes and fdnAttributes, and only then are the collections packaged into
 * a WorkflowDataAccessView. Relationships point to GD views for referenced entities and for the
 * golden record, and to SAFULL views for referencing entities.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model

import com.drarara.commons.sql.meta.SQLDialect
import com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin.BuiltInColumnAttributes
import com.drarara.mdm.runtime.model.dataaccess.AttributeNames
import com.drarara.mdm.runtime.model.logical.IEntity
import com.drarara.mdm.runtime.model.logical.IReference
import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.model.sqlmapping.SingleTableViewSqlMapper

class SaFullViewBuilder(
        private val entity: IEntity,
        workflowDataAccessViewType: WorkflowDataAccessViewType,
        sqlDialect: SQLDialect
) : AttributesAndSqlMappingBuilderSupport(entity, workflowDataAccessViewType, sqlDialect), ViewBuilder {

    /**
     * S is passed to SingleTableViewSqlMapper as its second argument, and SA_ prefixes the table
     * name, so physical name CUSTOMER maps to table SA_CUSTOMER.
     */
    companion object {
        private const val S = "S"
        private const val SA_ = "SA_"
    }

    /**
     * The build must run before the result is constructed, because every argument below reads
     * collections that the build fills.
     */
    override fun populateView(): WorkflowDataAccessView {
        buildSaFullSemQLViewAndViewSqlMapper()
        return WorkflowDataAccessView(
                SemQLView(currentSemQLViewName, rootAttributes),
                semQLRelationships,
                mapOf(Pair(currentSemQLViewName, SingleTableViewSqlMapper(SA_ + entity.physicalName, S, sqlMappersScalarAttributes))),
                sqlMappersRelationships,
                idAttributes,
                complexAttributes,
                fdnAttributes
        )
    }

    private fun buildSaFullSemQLViewAndViewSqlMapper() {
        addIdAndPkAttributes()
        addBuiltinAttribute("LoadID")
        addBuiltinAttribute("ClassName")
        addBuiltinAttributes(listOf("BatchID", "BatchDate", "BatchSubmitter"))
        addBuiltinAttributes(AttributeNames.AUDITING_ATTRIBUTES)
        addBuiltinAttribute("OriginalBatchID")
        addBuiltinAttributes(listOf("ErrorStatus", "OperationID"))
        // Delete attributes are added only when the entity enables delete.
        if (entity.isEnableDelete)
            addBuiltinAttributes(AttributeNames.DELETE_ATTRIBUTES)
        addViewTypeAttribute()
        addUserDataAttributes()
        addAuthoringTypeAttribute()
        addCopiedFromAttribute()
        addManyToOneNodes()
        addOneToManyNodes()
        // Links each SA row to its golden record in the GD view by matching the primary key
        // attribute name on both sides.
        addLineageToOne(
                "GoldenRecord", WorkflowDataAccessViewType.GD, listOf(Pair(
                SemQLAttributeQualifiedName(arrayOf(entity.pkAttribute.name)),
                SemQLAttributeQualifiedName(arrayOf(entity.pkAttribute.name)))
        )
        )
    }

    private fun addIdAndPkAttributes() {
        addPkAttributes()
        if (entity.isMultiPub)
            addGoldPkAttribute()

        // The row identity is the primary key together with LoadID, not the key alone.
        idAttributes[currentSemQLViewName] = listOf(entity.pkAttribute, BuiltInColumnAttributes.getBuiltInColumnAttribute("LoadID"))
    }

    private fun addManyToOneNodes() {
        val newFdnAttributes = mutableMapOf<SemQLAttributeQualifiedName, Pair<IReference, SemQLView.Name>>()
        entity.referencedRefs.forEach {
            reference -> val internalFdnAttributes: Map<SemQLAttributeQualifiedName, Pair<IReference, SemQLView.Name>> = addManyToOneNodes(
                reference,
                WorkflowDataAccessViewType.GD,
                listOf(Pair(SemQLAttributeQualifiedName(arrayOf("FID_" + reference.foreignAttribute.name)),
                SemQLAttributeQualifiedName(arrayOf(reference.foreignAttribute.referencedPKAttribute.name))))
            )
            // putAll lets a later reference overwrite an earlier entry that has the same qualified
            // name.
            newFdnAttributes.putAll(internalFdnAttributes)
        }
        // Replaces any map already stored under this view name.
        fdnAttributes[currentSemQLViewName] = newFdnAttributes
    }


    private fun addOneToManyNodes() {
        entity.referencingRefs.forEach {
                // Each referencing child joins back on its FID_ column equal to this entity's
                // primary key, and on LoadID, so children match only within the same load.
                reference -> addOneToManyNodes(reference,
            WorkflowDataAccessViewType.SAFULL,
            listOf(Pair(SemQLAttributeQualifiedName(arrayOf("FID_" + reference.foreignAttribute.name)),
            SemQLAttributeQualifiedName(arrayOf(entity.pkAttribute.name))),
            Pair(SemQLAttributeQualifiedName(arrayOf("LoadID")),
            SemQLAttributeQualifiedName(arrayOf("LoadID")))
                 )
        )
        }
    }
}
