/*
 * Sends a whole collection of email messages in one call.
 */
package com.drarara.datahub.runtime.workflow.domain.email

interface EmailService {

    fun sendEmailMessages ( emailMessages: Collection<EmailMessage> )
}
