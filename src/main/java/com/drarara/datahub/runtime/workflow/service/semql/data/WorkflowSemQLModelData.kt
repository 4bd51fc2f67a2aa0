/*
 * Value holder pairing a built SemQL model with its per-view deprecated attributes, as returned by
 * SemQLModelApplicationService.buildSemQLModel.
 */
package com.drarara.datahub.runtime.workflow.service.semql.data

import com.drarara.platform.language.semql.model.model.SemQLModel
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.parsing.attributes.DeprecatedAttributeInfo

data class WorkflowSemQLModelData (
    val semQLModel: SemQLModel,
    val deprecatedAttributes : Map<SemQLView.Name, Set<DeprecatedAttributeInfo>>
)
