/*
 * Resolves an email parameter by evaluating its SemQL expression against the step instance,
 * returning the result, possibly null, without conversion.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior.email

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.semql.StepInstanceExpressionResolver

class SemQLEmailCustomParameter(
    name: String,
    val expression: String,
    private val stepInstanceExpressionResolver: StepInstanceExpressionResolver
) : EmailCustomParameter(name) {

    override fun doResolve(stepInstance: StepInstance): Any? = stepInstanceExpressionResolver.resolveExpression(expression, stepInstance)

}
