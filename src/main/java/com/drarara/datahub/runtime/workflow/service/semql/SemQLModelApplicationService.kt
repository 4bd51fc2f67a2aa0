/*
 * Builds workflow SemQL model data from a logical model, an SQL dialect and a logical data scope.
 * The logical data scope is first converted to the workflow domain DataScope. The factory then
 * builds the model, and only its semQLModel is kept. That model is paired with a fixed table of
 * deprecated attributes.
 */
package com.drarara.datahub.runtime.workflow.service.semql

import com.drarara.commons.sql.meta.SQLDialect
import com.drarara.datahub.runtime.workflow.adapter.semql.model.WorkflowSemQLModelFactory
import com.drarara.datahub.runtime.workflow.domain.semql.WorkflowSemQLViewNames
import com.drarara.datahub.runtime.workflow.service.semql.data.WorkflowSemQLModelData
import com.drarara.mdm.runtime.model.logical.IModel
import com.drarara.mdm.runtime.model.logical.workflow.authoring.DataScope
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.parsing.attributes.DeprecatedAttributeInfo
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope as NewDataScope

class SemQLModelApplicationService {

    /**
     * Built once per service instance and handed unchanged to every result. It covers only the
     * assignee candidate resolver view, and each entry holds two attribute names.
     */
    private val deprecatedAttributesByView: Map<SemQLView.Name, Set<DeprecatedAttributeInfo>> = mapOf(
        WorkflowSemQLViewNames.ASSIGNEE_CANDIDATE_RESOLVER_VIEW_VIEW_NAME to setOf(
            DeprecatedAttributeInfo("UserTaskInstance", "StepInstance"),
            DeprecatedAttributeInfo("UserTaskInstanceID", "StepInstanceID")
        )
    )

    fun buildSemQLModel(logicalModel: IModel, sqlDialect: SQLDialect, logicalDataScope: DataScope) =
            WorkflowSemQLModelData (
                    semQLModel = WorkflowSemQLModelFactory.buildWorkflowSemQLModel(
                        logicalModel = logicalModel,
                        sqlDialect = sqlDialect,
                        dataScope = NewDataScope.fromLogicalDataScope( logicalDataScope )
                    ).semQLModel,
                    deprecatedAttributes = deprecatedAttributesByView
            )
}
