/*
 * Builds an HTML email for one workflow step and one recipient by filling "{name}" placeholders in
 * a subject and a body. createEmailMessage gathers built-in recipient and server values and finds
 * the placeholders with getEmailParameters. It rejects unknown names, turns each value into text
 * with getValueAsString using the recipient's date and number formats, then substitutes them with
 * replace. For the preformatted content type, the filled body is then wrapped in a bundled HTML
 * template with the application's logo, title and link. Inline images from rendered chips and
 * built-in logos collect in one shared list that becomes the message's attachments.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior.email

import com.drarara.commons.util.lang.SystemProperties
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummaryHtmlRenderer
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.email.EmailAddress
import com.drarara.datahub.runtime.workflow.domain.email.EmailConfigurationService
import com.drarara.datahub.runtime.workflow.domain.email.EmailHtmlContent
import com.drarara.datahub.runtime.workflow.domain.email.EmailMessage
import com.drarara.datahub.runtime.workflow.domain.users.UserDetails
import com.drarara.mdm.datahub.services.query.datamgr.SqlObject
import com.drarara.mdm.datahub.services.query.datamgr.impl.LongText
import jakarta.mail.internet.MimeUtility
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.MessageFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.apache.commons.text.StringEscapeUtils
import org.slf4j.LoggerFactory

class EmailAutomationEmailMessageFactory(
        private val emailConfigurationService: EmailConfigurationService,
        private val rootEntityRecordSummaryHtmlRenderer: RootEntityRecordSummaryHtmlRenderer
) {

    /**
     * Bundles the recipient's formatters so each value is formatted by its runtime type: dates use
     * the recipient's pattern, numbers use the grouping pattern, and null becomes an empty string.
     */
    data class CustomParameterValueFormat(val locale: Locale,
                                          val dateTimeFormatter: SimpleDateFormat,
                                          val decimalFormatter: DecimalFormat) {

        fun format(value: Any?): String = when (value) {
            is Date -> dateTimeFormatter.format(value)
            is Number -> decimalFormatter.format(value)
            null -> ""
            else -> value.toString()
        }
    }

    private val logger = LoggerFactory.getLogger(javaClass)

    fun createEmailMessage(stepInstance: StepInstance,
                           recipient: UserDetails,
                           replyTo: EmailAddress?,
                           senderName: String?,
                           subject: String,
                           body: String,
                           emailContentType: EmailContentType,
                           applicationName: String?,
                           customParameterValues: Map<String, Any?>): EmailMessage {
        // Filled as a side effect by getValueAsString and createHtmlImage, then handed to
        // EmailHtmlContent, so it must exist before both calls.
        val imageAttachments: MutableList<EmailMessage.EmailAttachment> = ArrayList()
        // Throws IllegalStateException when the current context has no data location; the name is
        // later part of the preformatted application URL.
        val dataLocationName: String = checkNotNull(DataLocationContextHolder.getContext().dataLocationName)
        // Keys whose values render as chip HTML; replace leaves their values unescaped so the
        // markup survives.
        val htmlAuthorizedParameters: List<String> = customParameterValues.filter { (_, value) -> value is CurrentDatasetAsChips}.keys.toList()
        // Missing first name, last name or username become empty strings rather than the text
        // "null".
        val builtInParameterValues: Map<String, String> = mapOf(
                PARAM_B_RECIPIENT_FIRST_NAME to (recipient.firstName ?: ""),
                PARAM_B_RECIPIENT_LAST_NAME to (recipient.lastName ?: ""),
                PARAM_B_RECIPIENT_USERNAME to (recipient.username ?: ""),
                PARAM_B_SERVER_BASE_URL to emailConfigurationService.getServerBaseUrl().url
        )
        // Names a template may use; a custom key counts as known even when its value is null.
        val parameterNames: Set<String> = builtInParameterValues.keys + customParameterValues.keys
        val locale = recipient.locale
        val dateTimeFormatter = SimpleDateFormat(recipient.dateTimeFormat, recipient.locale)
        val symbols = DecimalFormatSymbols(recipient.locale)
        symbols.decimalSeparator = recipient.decimalSeparator ?: '.'
        symbols.groupingSeparator = recipient.thousandSeparator ?: ' '
        // With the default separators, 1234567.8912 formats as "1 234 567.891": groups of three
        // and at most three fraction digits.
        val decimalFormatter = DecimalFormat("#,###.###", symbols)
        val customParameterValueFormat = CustomParameterValueFormat(locale, dateTimeFormatter, decimalFormatter)
        val subjectParameters = getEmailParameters(subject, customParameterValues, builtInParameterValues)
        // Any placeholder that is neither built-in nor custom fails the whole message with an
        // IllegalArgumentException naming the step instance.
        val unknownSubjectParameters = subjectParameters.keys.filterNot { parameterName: String -> parameterNames.contains(parameterName) }
        require(unknownSubjectParameters.isEmpty()) {
            "StepInstance with id '${stepInstance.stepInstanceId.id}' - unknown subject parameter(s): ${
                unknownSubjectParameters.joinToString()
            }"
        }
        // Chip values are refused in the subject, because rendering them yields HTML and image
        // attachments that a subject line cannot carry.
        val displayCardSubjectParameters: List<String> = subjectParameters.filter { (_, value) -> value is CurrentDatasetAsChips}.keys.toList()
        require(displayCardSubjectParameters.isEmpty()) {
            "StepInstance with id '${stepInstance.stepInstanceId.id}' - RootEntityDisplayCardSummary subject parameter(s): ${
                displayCardSubjectParameters.joinToString()
            }"
        }
        val bodyParameters = getEmailParameters(body, customParameterValues, builtInParameterValues)
        val unknownBodyParameters = bodyParameters.keys.filterNot { parameterName: String -> parameterNames.contains(parameterName) }
        require(unknownBodyParameters.isEmpty()) {
            "StepInstance with id '${stepInstance.stepInstanceId.id}' - unknown body parameter(s): ${
                unknownBodyParameters.joinToString()
            }"
        }
        // One map serves both subject and body, so a name used in both is rendered only once.
        val replacementMap = buildReplacementMap(subjectParameters + bodyParameters, customParameterValueFormat, recipient.locale, imageAttachments)
        logger.debug("Replacing parameters in subject...")
        // The subject is filled without HTML escaping, since it is not interpreted as HTML.
        val subjectWithParameterValues: String = replace(subject, replacementMap, htmlAuthorizedParameters, false)
        logger.debug("Replacing parameters in body...")
        val bodyWithParameterValues = replace(body, replacementMap, htmlAuthorizedParameters)
        val messageBody: String = when (emailContentType) {
            EmailContentType.HTML_PREFORMATTED -> {
                requireNotNull(applicationName) { "Application Name missing for Pre-Formatted email" }
                val applicationPreferences = emailConfigurationService.getMdmAppPreferences(applicationName)
                val serverBaseUrl = emailConfigurationService.getServerBaseUrl()
                // Yields "<base url>/mdm-app/<data location>/<application name>".
                val applicationUrl = serverBaseUrl.url + "/mdm-app/" + dataLocationName + "/" + applicationName
                // A null or blank logo URL falls back to the built-in default, which
                // createHtmlImage loads as an inline attachment.
                val applicationLogoUrl = applicationPreferences.logoUrl?.takeIf { it.isNotBlank() } ?: DEFAULT_LOGO_URL
                val templateReplacementMap = mapOf(
                        APPLICATION_LOGO to createHtmlImage(applicationLogoUrl, imageAttachments, APPLICATION_LOGO_IMAGE_HEIGHT_VALUE, applicationPreferences.applicationTitle),
                        APPLICATION_LOGO_IMAGE_HEIGHT to APPLICATION_LOGO_IMAGE_HEIGHT_VALUE.toString(),
                        APPLICATION_TITLE to applicationPreferences.applicationTitle,
                        APPLICATION_URL to applicationUrl,
                        CONTENT to bodyWithParameterValues
                )
                logger.debug("Replacing placeholders in preformatted template...")
                // The template is loaded from the classpath relative to this class; if it is
                // absent, error throws IllegalStateException.
                val templateContent = javaClass.getResource(TEMPLATE_FILE)?.readBytes()?.let { String(it, Charsets.UTF_8) }
                        ?: error("Resource file $TEMPLATE_FILE missing")
                // Logo, URL and content are already HTML and stay unescaped; title and height
                // values are escaped.
                replace(templateContent, templateReplacementMap, listOf(APPLICATION_LOGO, APPLICATION_URL, CONTENT))
            }
            EmailContentType.HTML_RAW -> {
                bodyWithParameterValues
            }
        }
        // A recipient without an email address fails only after all rendering is done.
        val emailAddress = recipient.emailAddress ?: throw IllegalArgumentException("Email address missing for user '${recipient.username}'")
        val recipients = EmailMessage.EmailRecipients(setOf(emailAddress))
        val content = EmailHtmlContent(messageBody, imageAttachments)
        return EmailMessage(
                senderName,
                replyTo,
                recipients,
                subjectWithParameterValues,
                CONTENT_TYPE,
                content
        )
    }

    private fun buildReplacementMap(parameterValues: Map<String, Any?>, customParameterValueFormat: CustomParameterValueFormat, locale: Locale, imageAttachments: MutableList<EmailMessage.EmailAttachment>): Map<String, String> =
            parameterValues.entries.associate { (key, value) ->
                key to getValueAsString(value, customParameterValueFormat, locale, imageAttachments)
            }

    /**
     * SqlObject values are unwrapped recursively to their physical value. A LongText must yield a
     * non-null string here, or a NullPointerException is thrown.
     */
    private fun getValueAsString(value: Any?, customParameterValueFormat: CustomParameterValueFormat, locale: Locale, imageAttachments: MutableList<EmailMessage.EmailAttachment>): String = when (value) {
        is CurrentDatasetAsChips -> {
            // Rendering returns both the chip HTML and the images it references; the images must
            // join the message attachments or their cid references resolve to nothing.
            val recordSummaryEmailHtml = value.renderEmailHtml(rootEntityRecordSummaryHtmlRenderer, locale)
            imageAttachments.addAll(recordSummaryEmailHtml.attachments)
            recordSummaryEmailHtml.body
        }
        is Number, is Date -> customParameterValueFormat.format(value)
        is LongText -> value.asString!!
        is SqlObject -> getValueAsString(value.physicalValue, customParameterValueFormat, locale, imageAttachments)
        null -> ""
        else -> value.toString()
    }

    /**
     * Each key is replaced as the literal text "{key}" everywhere in the current result, one key
     * after another. Text inserted for an earlier key is therefore searched again for later keys'
     * placeholders.
     */
    private fun replace(text: String,
                        replacementMap: Map<String, String>,
                        htmlAuthorizedParameters: List<String>,
                        doEscapeHtml: Boolean = true): String {

        // Shortens values for the debug log. The ellipsis is decided on the untrimmed length, so a
        // short value with surrounding spaces can still get "...".
        fun preview(text: String, size: Int = 100): String =
                text.trim().take(size) + (if (text.length > size) "..." else "")

        var result = text
        replacementMap.forEach { (key, value) ->
            val escapedValue = if (doEscapeHtml && !htmlAuthorizedParameters.contains(key)) escapeHtml(value) else value
            val placeholder = "{$key}"
            result = result.replace(placeholder, escapedValue)
            logger.debug("Replaced '$placeholder' with '${preview(escapedValue)}'")
        }
        return result
    }

    /**
     * Null becomes an empty string before escaping, so the result is never null.
     */
    private fun escapeHtml(text: String?): String {
        return StringEscapeUtils.escapeHtml4(text ?: "")
    }

    private fun createHtmlImage(
            imageSource: String,
            imageAttachments: MutableList<EmailMessage.EmailAttachment>,
            height: Int,
            alt: String = imageSource
    ): String {
        val style = "display:block; margin-left: auto; margin-right: auto;"
        return if (this.isBuiltIn(imageSource)) {
            val (libName, resName) = imageSource.removePrefix(BUILTIN_IMAGE_URL_PREFIX).split("/", limit = 2)
            val cid = UUID.randomUUID().toString()
            val imageContent = emailConfigurationService.getImageContent(libName, resName)
            // Empty image content adds no attachment, but the img tag still refers to the
            // generated content id.
            if (imageContent.isNotEmpty()) {
                imageAttachments.add(EmailMessage.EmailAttachment(cid, imageContent))
            }
            """
            <img 
                src="cid:$cid" 
                alt="$alt"
                height="$height"
                style="$style"
            />
            """.trimIndent()
        } else {
            """
            <img 
                src="$imageSource" 
                alt="$alt"
                height="$height"
                style="$style"
            />
            """.trimIndent()
        }
    }

    private fun isBuiltIn(text: String): Boolean {
        return text.startsWith(BUILTIN_IMAGE_URL_PREFIX)
    }

    private fun getEmailParameters(template: String, customParameters: Map<String, Any?>, builtInParameters: Map<String, String>): Map<String, Any?> {
        // Group 1 of each match is the name between the braces, e.g. "Hi
        // {PARAM_B_RECIPIENT_FIRST_NAME}" yields PARAM_B_RECIPIENT_FIRST_NAME.
        val parameterIds = REGEX_PARAMETERS.findAll(template).map { matchResult ->
            matchResult.groupValues.last()
        }
        // Repeated names collapse to one entry. A custom value wins, and the built-in value is
        // used when the custom one is absent or null.
        return parameterIds.associateWith {
            customParameters[it] ?: builtInParameters[it]
        }
    }

    companion object {

        const val PARAM_B_RECIPIENT_FIRST_NAME = "PARAM_B_RECIPIENT_FIRST_NAME"
        const val PARAM_B_RECIPIENT_LAST_NAME = "PARAM_B_RECIPIENT_LAST_NAME"
        const val PARAM_B_RECIPIENT_USERNAME = "PARAM_B_RECIPIENT_USERNAME"
        const val PARAM_B_SERVER_BASE_URL = "PARAM_B_SERVER_BASE_URL"

        private const val TEMPLATE_FILE = "template.html"

        const val APPLICATION_LOGO = "applicationLogo"
        const val APPLICATION_TITLE = "applicationTitle"
        const val APPLICATION_URL = "applicationUrl"
        const val CONTENT = "content"
        private const val APPLICATION_LOGO_IMAGE_HEIGHT = "applicationLogoImageHeight"

        private const val APPLICATION_LOGO_IMAGE_HEIGHT_VALUE = 50

        private const val BUILTIN_IMAGE_URL_PREFIX = "images://"
        private const val DEFAULT_LOGO_URL = "${BUILTIN_IMAGE_URL_PREFIX}default/logo.png"

        /**
         * The lazy match ends at the first closing brace, so nested braces are not supported; "{}"
         * does not match because at least one character is required.
         */
        private val REGEX_PARAMETERS = Regex("""\{(.+?)}""")

        /**
         * Read once when the class initializes; the "{0}" in the property value is replaced by the
         * default Java charset reported by MimeUtility.
         */
        val CONTENT_TYPE: String =
                SystemProperties.stringProp("com.drarara.xdm.notification.workflow.email.contentType", "text/html; charset=\"{0}\"").let {
                    MessageFormat.format(it, MimeUtility.getDefaultJavaCharset())
                }
    }
}
