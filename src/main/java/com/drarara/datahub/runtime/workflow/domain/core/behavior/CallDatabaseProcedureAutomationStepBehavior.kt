package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.datahub.runtime.workflow.domain.core.EndStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.semql.StepInstanceExpressionResolver

/**
 * [StepBehavior] for a [StepInstance] whose Automation is to call
 * a stored procedure, configured with:
 *
 *   - a procedure name
 *   - a list of ProcedureArguments, each of them having a name, a SemQL expression and a position
 *   - the SemQL expressions used as procedure arguments are resolved when calling the procedure
 */
class CallDatabaseProcedureAutomationStepBehavior(
        private val procedureName: String,
        private val procedureArguments: List<ProcedureArgument>,
        private val stepInstanceExpressionResolver: StepInstanceExpressionResolver,
        endStepService: EndStepService
) : AutomationStepBehavior(endStepService) {

    /**
     * semQLExpression may be null; it is passed to the resolver unchanged and logged as "null".
     */
    data class ProcedureArgument(val name: String, val semQLExpression: String?, val position: Int)

    /**
     * Calls the procedure with its arguments, sorted by position, in the [stepInstance] data context.
     * The call is done synchronously, then [leave] is called.
     */
    override fun performAutomation(stepInstance: StepInstance) {
        /**
         * sortedBy is stable, so arguments with equal positions keep their list order.
         */
        val sortedProcedureArguments = procedureArguments.sortedBy { it.position }
        logger.debug("Resolving procedure expression {}({})", procedureName, sortedProcedureArguments.joinToString { it.semQLExpression.toString() })
        /**
         * Only the name and expression pairs reach the resolver. Position is carried solely by
         * their order in the list.
         */
        stepInstanceExpressionResolver.resolveCallProcedureExpression(
            procedureName,
            sortedProcedureArguments.map { it.name to it.semQLExpression },
            stepInstance)
        /**
         * Reached only if the procedure call returns without throwing; the call is synchronous, so
         * the step ends after it completes.
         */
        leave(stepInstance)
    }
}
