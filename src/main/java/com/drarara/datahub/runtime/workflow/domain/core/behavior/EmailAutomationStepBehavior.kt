/*
 * Runs an e-mail automation step. performAutomation gathers recipients from the configured sources
 * and checks their count. It then parses the reply-to address and resolves the custom parameters.
 * Next it builds one message per recipient through the message factory and passes all messages to
 * the e-mail service in a single call. Every problem goes through handleError: when failOnError is
 * false it only logs, so the step still reaches leave; when it is true the first problem throws
 * and the step is not left.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.datahub.runtime.workflow.domain.core.EndStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.behavior.email.EmailAutomationEmailMessageFactory
import com.drarara.datahub.runtime.workflow.domain.core.behavior.email.EmailContentType
import com.drarara.datahub.runtime.workflow.domain.core.behavior.email.EmailCustomParameter
import com.drarara.datahub.runtime.workflow.domain.core.behavior.email.EmailRecipientSource
import com.drarara.datahub.runtime.workflow.domain.email.EmailAddress
import com.drarara.datahub.runtime.workflow.domain.email.EmailService
import com.drarara.datahub.runtime.workflow.domain.semql.StepInstanceExpressionResolver
import com.drarara.datahub.runtime.workflow.domain.users.UserService

/**
 * Holds the step's fixed configuration; subject, body, sender name and content type are passed
 * unchanged to the message factory for every recipient.
 */
class EmailAutomationStepBehavior(
    val applicationName: String?,
    val replyTo: String?,
    val senderName: String?,
    val emailRecipientSources: Collection<EmailRecipientSource>,
    val recipientMaxCount: Int,
    val customParameters: Collection<EmailCustomParameter>,
    val subject: String,
    val body: String,
    val contentType: EmailContentType,
    val failOnError: Boolean,
    val emailService: EmailService,
    val userService: UserService,
    val stepInstanceExpressionResolver: StepInstanceExpressionResolver,
    val emailAutomationEmailMessageFactory: EmailAutomationEmailMessageFactory,
    endStepService: EndStepService
) : AutomationStepBehavior(endStepService) {

    override fun performAutomation(stepInstance: StepInstance) {
        logger.debug("StepInstance with id '{}': EmailAutomationStepBehavior - Resolving email recipients from {} source(s) ...",
            stepInstance.stepInstanceId.id, emailRecipientSources.size)

        // Source errors are reported through the callback. With failOnError, the first one throws
        // and stops resolution. A recipient found by several sources is kept once; those without
        // a username (SemQL e-mail addresses) are told apart by their address.
        val emailRecipients = emailRecipientSources.flatMap {
            it.resolve(stepInstance) { error, instance -> handleError(error, instance) }
        }.distinctBy { it.username to it.emailAddress }

        // When not failing, an empty result falls through: no messages are built, sending is
        // skipped and the step is still left.
        if (emailRecipients.isEmpty()) {
            handleError("No email recipients found from sources", stepInstance)
        }

        // When not failing, the excess recipients are dropped further down: with 12 recipients and
        // a maximum of 10, a warning is logged and only the first 10 get a message.
        if (emailRecipients.size > recipientMaxCount) {
            handleError("Number of recipients ${emailRecipients.size} exceeds maximum $recipientMaxCount", stepInstance)
        }

        // Null or blank means no reply-to; an address the EmailAddress constructor rejects is
        // reported and, when not failing, replaced by null.
        val replyToEmailAddress = if (replyTo.isNullOrBlank()) null else try {
            EmailAddress(replyTo)
        } catch (e: IllegalArgumentException) {
            handleError("replyTo: ${e.message}", stepInstance)
            null
        }

        logger.debug("StepInstance with id '{}': EmailAutomationStepBehavior - Resolving {} custom parameter(s) ...",
            stepInstance.stepInstanceId.id, customParameters.size)

        // Parameters are resolved once and the same map is shared by all messages; if two
        // parameters have the same name, associate keeps the later one.
        val customParameterValues = customParameters.associate { it.name to it.resolve(stepInstance) }

        val emailMessages = emailRecipients.toList().subList(0, minOf(recipientMaxCount, emailRecipients.size)).map { emailRecipient ->
            logger.debug("StepInstance with id '{}': EmailAutomationStepBehavior - Creating email message for {} ...",
                stepInstance.stepInstanceId.id, emailRecipient.emailAddress?.address)

            emailAutomationEmailMessageFactory.createEmailMessage(
                stepInstance = stepInstance,
                recipient = emailRecipient,
                replyTo = replyToEmailAddress,
                senderName = senderName,
                subject = subject,
                body = body,
                emailContentType = contentType,
                applicationName = applicationName,
                customParameterValues = customParameterValues
            )
        }

        // Avoids calling the e-mail service with an empty list when no recipient was found.
        if (emailMessages.isNotEmpty()) {
            logger.debug("StepInstance with id '{}': EmailAutomationStepBehavior - Sending {} email message(s) ...",
                stepInstance.stepInstanceId.id, emailMessages.size)
            try {
                // Any exception from sending is routed through handleError with its message, so
                // failOnError also decides whether a send failure stops the step.
                emailService.sendEmailMessages(emailMessages)
            } catch (e: Exception) {
                handleError("Failed to send email message(s): ${e.message}", stepInstance)
            }
        }

        leave(stepInstance)
    }

    /**
     * errorMessage is nullable because exception messages passed in here may be null.
     */
    private fun handleError(errorMessage: String?, stepInstance: StepInstance) {
        logger.warn(errorMessage)
        // This exception leaves performAutomation before leave is called.
        if (failOnError) throw IllegalStateException("StepInstance with id '${stepInstance.stepInstanceId.id}': EmailAutomationStepBehavior - $errorMessage")
    }
}
