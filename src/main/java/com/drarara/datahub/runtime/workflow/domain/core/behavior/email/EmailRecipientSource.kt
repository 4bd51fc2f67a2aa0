/*
 * Base for named sources of email recipients. resolve passes the step instance and error callback
 * to the subclass's doResolve, logs the resulting recipients at debug level, then returns them
 * unchanged. Subclasses report problems through the callback rather than by throwing.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior.email

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.users.UserDetails
import org.slf4j.Logger
import org.slf4j.LoggerFactory

sealed class EmailRecipientSource(val name: String) {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    fun resolve(stepInstance: StepInstance, handleError: (errorMessage: String, StepInstance) -> Unit): Collection<UserDetails> {
        val resolvedUserDetails = doResolve(stepInstance, handleError);
        logResults(resolvedUserDetails)
        return resolvedUserDetails;
    }

    protected abstract fun doResolve(stepInstance: StepInstance, handleError: (errorMessage: String, StepInstance) -> Unit): Collection<UserDetails>

    private fun logResults(userDetails: Collection<UserDetails>) {
        if (userDetails.isNotEmpty()) {
            // Joins each recipient's address with the default separator; a recipient with no
            // address appears as null.
            val emailAddresses = userDetails.map { it.emailAddress?.address }.joinToString()
            logger.debug("'$name' - resolved $emailAddresses")
        } else {
            // Logged when doResolve returned an empty collection.
            logger.debug("'$name' - did not resolved any recipients")
        }
    }
}
