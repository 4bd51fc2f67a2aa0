/*
 * Builds the data access view over an entity's golden records. The populate step first runs the
 * builder steps, which fill the inherited attribute, relationship, id-attribute and foreign
 * display name collections. It then packages those collections with a single-table SQL mapper over
 * the entity's GD_-prefixed physical table. Which builtin, branch and edition attributes are added
 * depends on the entity's matching flags and on whether it is basic. References become many-to-one
 * and one-to-many nodes joined through FID_ columns, and lineage nodes point at the SAFULL view
 * type.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model

import com.drarara.commons.sql.meta.SQLDialect
import com.drarara.mdm.runtime.model.dataaccess.AttributeNames
import com.drarara.mdm.runtime.model.dataaccess.impl.DataAccessModelOptions
import com.drarara.mdm.runtime.model.logical.IEntity
import com.drarara.mdm.runtime.model.logical.IReference
import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.model.sqlmapping.SingleTableViewSqlMapper

class GdViewBuilder(private val entity: IEntity,
                    workflowDataAccessViewType: WorkflowDataAccessViewType,
                    sqlDialect: SQLDialect) : AttributesAndSqlMappingBuilderSupport(entity,
                                 workflowDataAccessViewType,
                                 sqlDialect), ViewBuilder {

  companion object {
    private const val S = "S"
    private const val GD_ = "GD_"
  }

  override fun populateView() : WorkflowDataAccessView {
    // This must run first: the view, the mapper and the returned object below read the collections
    // it fills.
    buildGdSemQLViewAndViewSqlMapper()
    val semQLView = SemQLView(currentSemQLViewName, rootAttributes)
    // The table name is GD_ followed by the physical name, so an entity with physical name
    // CUSTOMER maps to GD_CUSTOMER.
    val viewSqlMapper = SingleTableViewSqlMapper(GD_ + entity.physicalName, S, sqlMappersScalarAttributes)
    return WorkflowDataAccessView(semQLView, semQLRelationships,
                                  mapOf(Pair(currentSemQLViewName, viewSqlMapper)),
                                  sqlMappersRelationships,
                                  idAttributes,
                                  complexAttributes,
                                  fdnAttributes)
  }

  private fun buildGdSemQLViewAndViewSqlMapper() {
    addIdAndPkAttributes()
    addBuiltinAttribute("ClassName")
    addBuiltinAttribute("BatchID")
    addBuiltinAttributes(AttributeNames.AUDITING_ATTRIBUTES)
    // These attributes are added when the entity is fuzzy matched or id matched, so a
    // fuzzy-matched entity gets both this set and the suggestion set below.
    if (entity.isFuzzyMatched || entity.isIdMatched) {
      addBuiltinAttribute("MastersCount")
      addBuiltinAttribute("ErrorStatus")
      addBuiltinAttribute("HasOverride")
    }
    addGoldenTypeAttribute()
    if (entity.isFuzzyMatched) {
      addBuiltinAttributes(listOf("IsConfirmed",
                                  "ConfidenceScore",
                                  "ConfidenceScoreType",
                                  "ConfirmationStatus",
                                  "HasSuggestedMerge",
                                  "SuggestedMergeID",
                                  "SuggestedMergeConfidenceScore",
                                  "SuggestedMergeConfidenceScoreType",
                                  "SuggestedMergeMastersCount"))
    }
    addViewTypeAttribute();
    addUserDataAttributes()
    addManyToOneNodes()
    addOneToManyNodes()
    addLineageSourceExternalRecords()
    addLineageSourceAuthoringRecords()
    // Branch and edition attributes are added only for entities that are not basic.
    if (!entity.isBasic) {
      addBranchIdAttribute()
      addFromEditionAttribute()
      addToEditionAttribute()
    }
  }

  private fun addIdAndPkAttributes() {
    addPkAttributes()
    if (entity.isMultiPub)
      addGoldPkAttribute()
    // The id attributes for this view are just the entity's single pk attribute, registered under
    // the current view name.
    idAttributes[currentSemQLViewName] = listOf(entity.pkAttribute);
  }

  private fun addManyToOneNodes() {
    // Entries are gathered from every referenced reference and stored under the current view name
    // even when the map is empty.
    val foreignDNAttributes = mutableMapOf<SemQLAttributeQualifiedName, Pair<IReference, SemQLView.Name>>()
    entity.referencedRefs.forEach { reference ->
      val mapping : List<Pair<SemQLAttributeQualifiedName, SemQLAttributeQualifiedName>> = listOf(Pair(SemQLAttributeQualifiedName("FID_" + reference.foreignAttribute.name),
                                                                                                       SemQLAttributeQualifiedName(reference.foreignAttribute.referencedPKAttribute.name)))
      // The join maps the local FID_ column to the target's referenced PK; for a foreign attribute
      // named CUSTOMER, FID_CUSTOMER joins the referenced PK attribute.
      val foreignDNAttribute = addManyToOneNodes(reference, WorkflowDataAccessViewType.GD, mapping)
      foreignDNAttributes.putAll(foreignDNAttribute)
    }
    fdnAttributes[currentSemQLViewName] = foreignDNAttributes;
  }


  private fun addOneToManyNodes() {
    entity.referencingRefs.forEach { reference ->
      val mapping : List<Pair<SemQLAttributeQualifiedName, SemQLAttributeQualifiedName>> = listOf(Pair(SemQLAttributeQualifiedName("FID_" + reference.foreignAttribute.name),
                                                                                                       SemQLAttributeQualifiedName(reference.foreignAttribute.referencedPKAttribute.name)))
      addOneToManyNodes(reference, WorkflowDataAccessViewType.GD, mapping)
    }
  }

  private fun addLineageSourceExternalRecords() {
    // Source record lineage is added only for basic entities when the compatibility option is on,
    // and it joins the pk to the Gold_-prefixed pk column.
    if (entity.isBasic && DataAccessModelOptions.useBasicViewLineageCompatibilityMode()) {
      addLineageToMany("SourceRecords",
                       WorkflowDataAccessViewType.SAFULL,
                       listOf(Pair(SemQLAttributeQualifiedName(entity.pkAttribute.name),
                                   SemQLAttributeQualifiedName("Gold_" + entity.pkAttribute.name))));
    }
  }

  private fun addLineageSourceAuthoringRecords() {
    // Authoring lineage is added for every entity, and it joins the pk to the same-named pk column
    // in the SAFULL view.
    addLineageToMany("SourceAuthoringRecords",
                     WorkflowDataAccessViewType.SAFULL,
                     listOf(Pair(SemQLAttributeQualifiedName(entity.pkAttribute.name),
                                 SemQLAttributeQualifiedName(entity.pkAttribute.name))));
  }
}
