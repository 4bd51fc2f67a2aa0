/*
 * Immutable result of a ViewBuilder. It holds the root SemQL view, its relationships and the SQL
 * mappers that translate each view and relationship, plus per-view lookups of identifying, complex
 * and foreign attributes.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model

import com.drarara.mdm.runtime.model.common.IColumnAttribute
import com.drarara.mdm.runtime.model.logical.IComplexAttribute
import com.drarara.mdm.runtime.model.logical.IReference
import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName
import com.drarara.platform.language.semql.model.model.SemQLRelationship
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.model.sqlmapping.RelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.ViewSqlMapper

/**
 * The last three maps default to empty, so builders without them can omit them. Each map is keyed
 * by view name, and fdnAttributes maps a qualified attribute to its reference and target view
 * name.
 */
data class WorkflowDataAccessView (
    val view: SemQLView,
    val semQLRelationships : Collection<SemQLRelationship>,
    val viewMappers : Map<SemQLView.Name, ViewSqlMapper>,
    val sqlMappersRelationships : Map<SemQLRelationship.Name, RelationshipSqlMapper>,
    val idAttributes: Map<SemQLView.Name, Collection<IColumnAttribute>> = mapOf(),
    val complexAttributes: Map<SemQLView.Name, Map<SemQLAttributeQualifiedName, IComplexAttribute>> = mapOf(),
    val fdnAttributes : Map<SemQLView.Name, Map<SemQLAttributeQualifiedName, Pair<IReference, SemQLView.Name>>> = mapOf()
)
