/*
 * Bundles the SemQL model for workflows with the mapper that turns it into SQL and the
 * computed-attribute rewrites for each data model view, as one immutable value.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model

import com.drarara.platform.language.semql.model.model.SemQLModel
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.model.sqlmapping.ComputedAttributesRewrites
import com.drarara.platform.language.semql.model.sqlmapping.ModelSqlMapper

/**
 * The rewrites map is keyed by view name, so a view missing from it has no rewrites here.
 */
data class WorkflowSemQLModel(
    val semQLModel: SemQLModel,
    val modelSqlMapper: ModelSqlMapper,
    val dataModelAttributesRewrites: Map<SemQLView.Name, ComputedAttributesRewrites>
)
