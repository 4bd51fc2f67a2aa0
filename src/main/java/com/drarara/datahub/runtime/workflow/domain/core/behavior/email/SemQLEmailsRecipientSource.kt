/*
 * Builds email recipients from a SemQL expression. The result is split on commas, trimmed, and
 * stripped of blanks. Each entry is then parsed as an EmailAddress and wrapped in UserDetails with
 * a fixed US locale and date-time format.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior.email

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.email.EmailAddress
import com.drarara.datahub.runtime.workflow.domain.semql.StepInstanceExpressionResolver
import com.drarara.datahub.runtime.workflow.domain.users.UserDetails
import java.util.Locale

class SemQLEmailsRecipientSource(
    name: String,
    val semQLExpression: String,
    private val stepInstanceExpressionResolver: StepInstanceExpressionResolver
) : EmailRecipientSource(name) {

    companion object {
        private val DEFAULT_LOCALE = Locale.US
        private const val DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"
    }

    override fun doResolve(
        stepInstance: StepInstance,
        handleError: (errorMessage: String, StepInstance) -> Unit
    ): Collection<UserDetails> {
        // A null result becomes an empty string and so reaches the empty-list error below;
        // non-string results go through toString.
        val value = (stepInstanceExpressionResolver.resolveExpression(semQLExpression, stepInstance) ?: "").toString()
        val emailAddresses = value.split(",").map { it.trim() }.filter { it.isNotBlank() }
        if (emailAddresses.isEmpty()) {
            handleError("${this::class.simpleName} '$name' - expression '$semQLExpression' did resolve any email addresses", stepInstance)
            return emptyList()
        }
        return emailAddresses.mapNotNull { emailAddress ->
            try {

                EmailAddress(emailAddress)

            } catch (iae: IllegalArgumentException) {
                handleError("${this::class.simpleName} '${name}' - ${iae.message}", stepInstance)
                null
            }
        }.map { emailAddress -> UserDetails(emailAddress = emailAddress, locale = DEFAULT_LOCALE, dateTimeFormat = DEFAULT_DATE_TIME_FORMAT) }
    }
}
