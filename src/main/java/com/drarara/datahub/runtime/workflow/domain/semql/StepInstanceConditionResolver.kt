package com.drarara.datahub.runtime.workflow.domain.semql

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.mdm.runtime.model.common.LogicalDataType
import com.drarara.platform.language.semql.model.sqlgen.SelectExpressionList
import com.drarara.platform.language.semql.model.sqlgen.SemQLSelect
import com.drarara.platform.language.semql.model.sqlgen.WhereCondition

/**
 * Resolver used to resolve SemQL conditions for a given
 * [StepInstance].
 */
class StepInstanceConditionResolver(
    private val semQLQueryService: SemQLQueryService
) {

    /**
     * Resolves a semQL [semqlCondition] for a [stepInstance].
     * Returns `true` if the condition is met, and `false` otherwise.
     */
    fun resolveCondition(semqlCondition: String, stepInstance: StepInstance): Boolean {
        // Wrapping the condition in a case expression lets it be selected as a single column.
        val booleanExpression = "case when $semqlCondition then '1' else '0' end"

        // The resolver types every column as BOOLEAN so the '1' or '0' value comes back as a
        // Boolean.
        val result = semQLQueryService.queryForSingleton(
            SemQLSelect(
                WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME,
                SelectExpressionList.fromUnaliasedExpressions(listOf(booleanExpression)),
                WhereCondition("ID=${stepInstance.stepInstanceId.id}")
            ),
            emptyMap(),
            workflowDataScope = stepInstance.step.workflowDefinition.dataScope,
            resolver = { LogicalDataType.BOOLEAN }
        )

        // Throws when no row matches the step instance id; the value is keyed by the expression
        // text.
        return checkNotNull(result).get(booleanExpression) as Boolean
    }

}
