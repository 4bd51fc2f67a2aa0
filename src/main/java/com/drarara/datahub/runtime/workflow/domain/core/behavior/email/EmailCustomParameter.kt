/*
 * Base for named email parameters: resolve calls the subclass's doResolve, logs the value at debug
 * level, and returns it unchanged.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior.email

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.mdm.datahub.services.query.datamgr.impl.LongText
import org.slf4j.Logger
import org.slf4j.LoggerFactory

sealed class EmailCustomParameter(public val name: String) {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    protected abstract fun doResolve(stepInstance: StepInstance): Any?

    fun resolve(stepInstance: StepInstance): Any? {
        val parameterValue = doResolve(stepInstance);
        logResults(parameterValue)
        return parameterValue
    }

    private fun logResults(parameterValue: Any?) {
        // A LongText value is logged through asString; any other value, including null, is logged
        // as is.
        val resolvedValue = (parameterValue as? LongText)?.asString ?: parameterValue
        logger.debug("'{}' - resolved {}", name, resolvedValue)
    }
}
