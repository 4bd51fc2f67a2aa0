/*
 * Evaluates SemQL expressions for one step instance by selecting them from the StepInstance view,
 * filtered to that instance's id and run in the data scope of the step's workflow definition.
 * resolveExpression reads one value from the single result row, keyed by the expression text, and
 * throws IllegalStateException when no row comes back. resolveCallProcedureExpression first
 * evaluates all non-null argument expressions in one query, then calls the procedure with one
 * named placeholder per argument and passes the evaluated values as bindings.
 */
package com.drarara.datahub.runtime.workflow.domain.semql

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.semql.WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME
import com.drarara.platform.language.semql.model.sqlgen.SelectExpressionList
import com.drarara.platform.language.semql.model.sqlgen.SemQLSelect
import com.drarara.platform.language.semql.model.sqlgen.WhereCondition
import org.slf4j.LoggerFactory

@Suppress("unused")
class StepInstanceExpressionResolver(
    private val semQLQueryService: SemQLQueryService
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    // Expressions are evaluated within the data scope of the step's workflow definition
    fun resolveExpression(semqlExpression: String, stepInstance: StepInstance) =
        checkNotNull(
            semQLQueryService.queryForSingleton(
                semQLSelect = SemQLSelect(
                    STEP_INSTANCE_VIEW_NAME,
                    SelectExpressionList.fromUnaliasedExpressions(listOf(semqlExpression)),
                    WhereCondition("ID=${stepInstance.stepInstanceId.id}"),
                ),
                bindings = emptyMap(),
                workflowDataScope = stepInstance.step.workflowDefinition.dataScope
            )
        )[semqlExpression]

    // call procedure with expressions
    // Expressions are evaluated within the data scope of the step's workflow definition
    fun resolveCallProcedureExpression(
        procedureName: String,
        procedureArgumentExpressionPairs: List<Pair<String, String?>>,
        stepInstance: StepInstance
    ) {
        // Maps each alias to its evaluated value, or to null when its expression is null or the
        // query found no row; for example [("a","x+1"),("b",null)] selects only "x+1" and yields
        // {a=<value of x+1>, b=null}.
        val bindings =
            if (procedureArgumentExpressionPairs.isNotEmpty()) {
                // The result is keyed by the expression text, so two arguments with the same
                // expression share one value.
                val procedureParamsMap = semQLQueryService.queryForSingleton(
                    semQLSelect = SemQLSelect(
                        STEP_INSTANCE_VIEW_NAME,
                        SelectExpressionList.fromUnaliasedExpressions(
                            procedureArgumentExpressionPairs.mapNotNull { it.second }
                        ),
                        WhereCondition("ID=${stepInstance.stepInstanceId.id}")
                    ),
                    bindings = emptyMap(),
                    workflowDataScope = stepInstance.step.workflowDefinition.dataScope
                )
                // If an alias appears twice, the later pair's value wins.
                procedureArgumentExpressionPairs.associate { (alias, expression) ->
                    alias to expression?.let { procedureParamsMap?.get(it) }
                }
            } else {
                // No arguments means no query is run at all.
                emptyMap()
            }
        // Every pair gets a placeholder, even one with a null expression, so procedure "p" with
        // aliases a and b becomes "p(:a, :b)", and an empty list gives "p()".
        val procedureExpression = "$procedureName(${
            procedureArgumentExpressionPairs.joinToString(
                transform = { ":${it.first}" }
            )
        })"
        // The bindings logged here hold the evaluated argument values.
        logger.debug("procedure call '{}' with bindings {}", procedureExpression, bindings)
        semQLQueryService.callDatabaseProcedure(procedureExpression = procedureExpression, bindings)
    }
}
