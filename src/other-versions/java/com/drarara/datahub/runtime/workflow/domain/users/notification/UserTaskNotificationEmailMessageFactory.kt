/*
 * Builds the localized HTML email that tells a user about a workflow user task. createEmailMessage
 * loads the workflow instance, the initiator's details and avatar, the labels, the application
 * preferences and the URLs, and puts them in a map of placeholder values. It then loads the
 * bundled template and replaces each {key} placeholder; values are HTML-escaped unless the key is
 * in HTML_AUTHORIZED. Finally it resolves any {UserTaskNotification_...} keys that remain into
 * messages in the recipient's locale. A single mutable attachment list is shared by the helpers
 * that build image HTML, and that list becomes the email's inline attachments so each cid:
 * reference has a matching entry.
 */
package com.drarara.datahub.runtime.workflow.domain.users.notification

import com.drarara.commons.util.lang.SystemProperties
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.labels.LabelResolutionService
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummary
import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummaryHtmlRenderer
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.email.EmailConfigurationService
import com.drarara.datahub.runtime.workflow.domain.email.EmailHtmlContent
import com.drarara.datahub.runtime.workflow.domain.email.EmailMessage
import com.drarara.datahub.runtime.workflow.domain.email.EmailMessage.EmailAttachment
import com.drarara.datahub.runtime.workflow.domain.email.EmailMessage.EmailRecipients
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.domain.users.UserDetails
import com.drarara.datahub.runtime.workflow.domain.users.UserService
import com.drarara.datahub.runtime.workflow.domain.users.notification.i18n.Messages
import java.text.MessageFormat
import java.text.SimpleDateFormat
import java.util.Locale
import javax.mail.internet.MimeUtility
import org.apache.commons.text.StringEscapeUtils

internal class UserTaskNotificationEmailMessageFactory
constructor(
    private val userService: UserService,
    private val workflowInstanceRepository: WorkflowInstanceRepository,
    private val labelResolutionService: LabelResolutionService,
    private val emailConfigurationService: EmailConfigurationService,
    private val rootEntityRecordSummaryHtmlRenderer: RootEntityRecordSummaryHtmlRenderer,
) {

    // Throws IllegalStateException when the context has no data location name, when the recipient
    // has no email address, or when the workflow instance is not found. The messages, date pattern
    // and labels all use the recipient's locale, not the initiator's.
    fun createEmailMessage(
        userDetails: UserDetails,
        userTask: UserTask,
        rootEntityRecordSummary: RootEntityRecordSummary,
        notificationType: UserTaskNotificationMessage.NotificationType,
    ): EmailMessage {

        // Accumulates the avatar, the built-in logo and the display card attachments while the
        // HTML is built below. It is then passed unchanged into EmailHtmlContent, so every cid:
        // src in the body refers to an entry here.
        val imageAttachments = mutableListOf<EmailAttachment>()

        // The data location name forms a segment of the application URL path built below.
        val dataLocationName = checkNotNull(DataLocationContextHolder.getContext().dataLocationName)
        // This check makes the later emailAddress!! assertion hold. Checking here also stops the
        // call before any repository or service lookups.
        check(userDetails.emailAddress != null) { "Missing email address for user '${userDetails.username}'" }
        // A new formatter is created on each call, using the recipient's own pattern and locale
        // for the workflow start date.
        val dateTimeFormatter = SimpleDateFormat(userDetails.dateTimeFormat, userDetails.locale)

        // Computing some intermediate values
        val workflowInstance = workflowInstanceRepository.findById(userTask.stepInstance.workflowInstanceId)
            ?: error("WorkflowInstance not found for id ${userTask.stepInstance.workflowInstanceId.id}")

        // The "#" number pattern prints the id without grouping separators, e.g. 1234567 stays
        // "1234567" rather than a grouped form such as "1,234,567".
        val workflowInstanceIdString = MessageFormat.format("{0,number,#}", workflowInstance.id.id)

        // The priority value is part of the key, e.g. priority 2 resolves
        // UserTaskNotification_workflow_priority_2. The result is later wrapped by the
        // workflow_priority message.
        val workflowInstancePriority = message("workflow_priority_${workflowInstance.workflowInformation.urgency.priority}", userDetails.locale)

        // Getting the workflow initiator image
        val workflowInitiator = User(workflowInstance.initiatorName)
        // Details and avatar are fetched for the workflow's initiator, who is shown in the card,
        // not for the recipient.
        val initiatorUserDetails = userService.userDetailsOfUser(workflowInitiator)
        val avatarImage = userService.avatarImageOfUser(workflowInitiator)

        // Adding image attachments
        if (avatarImage != null) {
            // The content id is the prefix plus the username, e.g. avatar_image_jdoe.
            // createAvatarImageHtml finds the attachment by this same id, so this add must happen
            // before the replacement map is built.
            imageAttachments.add(EmailAttachment(AVATAR_IMAGE_PREFIX + initiatorUserDetails.username, avatarImage))
        }

        // Preparing replacement map
        val workflowDefinitionLabel = labelResolutionService.resolve(userTask.stepInstance.step.workflowDefinition, userDetails.locale)
        val stepLabel = labelResolutionService.resolve(userTask.stepInstance.step, userDetails.locale)

        // Title and logo come from the application tied to the user task definition, and that same
        // name is a segment of the application URL.
        val applicationPreferences = emailConfigurationService.getMdmAppPreferences(userTask.userTaskDefinition.relatedApplicationName)
        val serverBaseUrl = emailConfigurationService.serverBaseUrl

        // A null or blank logo URL falls back to the built-in default, which createHtmlImage turns
        // into an inline attachment.
        val applicationLogoUrl = applicationPreferences.logoUrl.takeIf { !it.isNullOrBlank() } ?: DEFAULT_LOGO_URL

        // Shape is <base>/mdm-app/<dataLocation>/<application>; the my-tasks,
        // notification-settings and task URLs all extend it.
        val applicationUrl = "${serverBaseUrl.url}/mdm-app/${dataLocationName}/${userTask.userTaskDefinition.relatedApplicationName}"
        val myTasksUrl = "$applicationUrl/mytasks"
        val manageNotificationsUrl = "$myTasksUrl/notification-settings"
        val userTaskUrl = createUserTaskUrl(myTasksUrl, userTask, workflowInstance.workflowDefinition, notificationType)

        // Entries are evaluated in order, so createHtmlImage, createDisplayCardsHtml and
        // createAvatarImageHtml run here and append to or read imageAttachments. Values under
        // HTML_AUTHORIZED keys are inserted raw, which is why intro escapes the labels itself. The
        // other values, such as greetings, are escaped later by replace.
        val replacementMap = mapOf<String, String>(
            APPLICATION_LOGO to createHtmlImage(applicationLogoUrl, imageAttachments, APPLICATION_LOGO_IMAGE_HEIGHT, applicationPreferences.applicationTitle),
            "applicationLogoImageHeight" to APPLICATION_LOGO_IMAGE_HEIGHT.toString(),
            "applicationTitle" to applicationPreferences.applicationTitle,
            "greetings" to message("greetings", userDetails.locale, displayName(userDetails)),
            INTRO to message("intro_$notificationType", userDetails.locale, escapeHtml(workflowDefinitionLabel), workflowInstanceIdString, escapeHtml(stepLabel)),
            DISPLAY_CARDS to createDisplayCardsHtml(rootEntityRecordSummary, imageAttachments, userDetails.locale),
            "workflowDefinitionLabel" to workflowDefinitionLabel,
            "stepLabel" to stepLabel,
            "workflowInstanceId" to workflowInstanceIdString,
            "workflowInstanceDescription" to message("workflow_description", userDetails.locale, workflowInstance.workflowInformation.description),
            WORKFLOW_INSTANCE_INITIATOR_AVATAR to createAvatarImageHtml(initiatorUserDetails, imageAttachments),
            "avatarImageHeightWidth" to AVATAR_IMAGE_HEIGHT_WIDTH.toString(),
            "workflowInstanceInitiatedBy" to message("workflow_initiator", userDetails.locale, displayName(initiatorUserDetails)),
            "workflowInstancePriority" to message("workflow_priority", userDetails.locale, workflowInstancePriority),
            "workflowInstanceStartDate" to message("workflow_startDate", userDetails.locale, dateTimeFormatter.format(workflowInstance.startDate)),
            APPLICATION_URL to applicationUrl,
            USER_TASK_URL to userTaskUrl,
            MANAGE_NOTIFICATIONS_URL to manageNotificationsUrl,
        )


        // Class.getResource resolves the relative name against this class's package.
        // String(ByteArray) decodes with the platform default charset.
        val templateFileUrl = javaClass.getResource(TEMPLATE_FILE) ?: error("Resource file $TEMPLATE_FILE missing")
        val emailTemplate = String(templateFileUrl.readBytes())

        // Placeholders are replaced before message keys are resolved. This lets keys carried in by
        // inserted HTML, such as {UserTaskNotification_workflow_data} from the display cards, be
        // resolved too.
        val emailTemplateWithReplacements = replace(emailTemplate, replacementMap)
        val messageBody = replaceMessageKeys(emailTemplateWithReplacements, userDetails.locale)

        // Only the single recipient is addressed; the subject uses the same id string and labels
        // as the body.
        return EmailMessage(
            recipients = EmailRecipients(to = setOf(userDetails.emailAddress!!)),
            subject = message("subject_$notificationType", userDetails.locale, applicationPreferences.applicationTitle, workflowInstanceIdString, workflowDefinitionLabel, stepLabel),
            content = EmailHtmlContent(messageBody, imageAttachments),
            contentType = MessageFormat.format(CONTENT_TYPE, MimeUtility.getDefaultJavaCharset())
        )
    }

    // Folds over the map entries and replaces every occurrence of {id} with the value, escaped or
    // raw. Each step works on the output of the previous one, so text inserted by an earlier entry
    // is scanned by later entries. Placeholders with no entry are left as they are.
    private fun replace(text: String, replacementMap: Map<String, String>): String {

        return replacementMap.entries.fold(text) { result, (id, replacementText) ->

            val sanitizedText = if (!HTML_AUTHORIZED.contains(id)) {
                escapeHtml(replacementText)
            } else {
                replacementText
            }

            result.replace("{$id}", sanitizedText)
        }

    }

    // Each match still includes the prefix, e.g. {UserTaskNotification_workflow_data} looks up
    // UserTaskNotification_workflow_data directly. message(), by contrast, adds the prefix itself.
    private fun replaceMessageKeys(text: String, userLocale: Locale): String {
        return MESSAGE_KEY_REGEX.replace(text) { result ->
            Messages.getString(result.value.removeSurrounding("{", "}"), userLocale)
        }
    }

    private fun createUserTaskUrl(myTasksUrl: String, userTask: UserTask, workflowDefinition: WorkflowDefinition, notificationType: UserTaskNotificationMessage.NotificationType): String {

        val taskBoardUrl = "$myTasksUrl/task-board"

        val userTaskName = "${workflowDefinition.name}.${userTask.stepInstance.step.name}"
        val userTaskUrlSuffix = "${MY_TASKS_URL_TODO.getValue(notificationType)}/WORKFLOW_USER_TASK/$userTaskName"

        return "$taskBoardUrl/$userTaskUrlSuffix"
    }

    // Uses the initiator's attached avatar when one was added under the matching content id.
    // Otherwise it renders a colored badge with the username's first letter.
    private fun createAvatarImageHtml(userDetails: UserDetails, attachments: List<EmailAttachment>): String {
        val attachment = attachments.firstOrNull { it.cid == AVATAR_IMAGE_PREFIX + userDetails.username }
        // In the fallback below, first() throws NoSuchElementException when the username is null
        // or empty, since orEmpty() yields "".
        if (attachment != null) {
            return """
            <img 
                src="cid:${attachment.cid}" 
                alt="${escapeHtml(userDetails.username)}"
                width="$AVATAR_IMAGE_HEIGHT_WIDTH"
                style="border-radius: 50%;
                       height: ${AVATAR_IMAGE_HEIGHT_WIDTH}px;
                       width: ${AVATAR_IMAGE_HEIGHT_WIDTH}px;
                       display: block;
                       object-fit: cover;
                       "
            />
            """.trimIndent()
        }

        // If no custom image, use the alternate view to
        // properly handle MS Outlook which does not handle round div
        val alternateView = """
                <!--[if !mso]> <!---->
                <div
                    style="background-color: $DEFAULT_COLOR; 
                           border-radius: 50%; 
                           height: ${AVATAR_IMAGE_HEIGHT_WIDTH}px;
                           width: ${AVATAR_IMAGE_HEIGHT_WIDTH}px;
                           text-align: center;
                           color: white;
                           font-size: 20px;
                           line-height: 2.2;
                           "
                    >
                    ${userDetails.username.orEmpty().first().toString().uppercase()}
                </div>
                <!-- <![endif]-->
                <!--[if mso]>
                    <table>
                        <tr><td height="32"
                                width="32"
                                style="height:${AVATAR_IMAGE_HEIGHT_WIDTH}px;
                                       width:${AVATAR_IMAGE_HEIGHT_WIDTH}px;
                                       background-color: $DEFAULT_COLOR;
                                       color: white;
                                       font-size: 20px;
                                       text-align: center;
                                	   vertical-align: middle;
                                       mso-line-height-rule:exactly; 
                                       line-height: 1.2;
                                       "
                            >
                            ${userDetails.username.orEmpty().first().toString().uppercase()}
                        </td></tr>
                    </table>
                <![endif]-->
            """.trimIndent()

        // Conditional comments give non-Outlook clients the rounded div, while Outlook (mso) gets
        // a table cell of the same size and color.
        return alternateView
    }

    private fun createHtmlImage(url: String, imageAttachments: MutableList<EmailAttachment>, height: Int, alt: String = url): String {
        val style = """display:block; margin-left: auto; margin-right: auto;"""
        if (isBuiltIn(url)) {
            // Ref is <library name>/<resource name>
            val ref = url.removePrefix(BUILTIN_IMAGE_URL_PREFIX)
            // limit = 2 keeps later slashes in the resource name, e.g. "default/logo.png" gives
            // "default" and "logo.png". A reference with no slash yields one element, and
            // destructuring then throws IndexOutOfBoundsException.
            val (libName, resName) = ref.split("/", limit = 2)

            imageAttachments.add(
                EmailAttachment(
                    ref,
                    emailConfigurationService.getImageContent(libName, resName)
                )
            )
            return """
            <img 
                src="cid:${ref}" 
                alt="${escapeHtml(alt)}"
                height="$height"
                style="$style"
            />
            """.trimIndent()
        } else {
            return """
            <img 
                src="$url" 
                alt="${escapeHtml(alt)}"
                height="$height"
                style="$style"
            />
            """.trimIndent()
        }
    }

    private fun isBuiltIn(url: String) = url.startsWith(BUILTIN_IMAGE_URL_PREFIX)

    // Returns an empty string when there are no records, so the template gets no data section.
    // Otherwise it lays out at most MAX_DISPLAY_CARD_PER_ROW cards per row and merges the
    // renderer's attachments into the shared list. The heading key is left for replaceMessageKeys.
    private fun createDisplayCardsHtml(summary: RootEntityRecordSummary, attachments: MutableList<EmailAttachment>, locale: Locale): String {
        return if (summary.recordCount > 0) {
            val emailCards = rootEntityRecordSummaryHtmlRenderer.renderEmailHtml(summary, MAX_DISPLAY_CARD_PER_ROW, locale)
            attachments.addAll(emailCards.attachments)
            return """
            <tr><td style="height: auto; width: auto; font-weight: bold;">{UserTaskNotification_workflow_data}</td></tr>
            <tr><td><hr></td></tr>
            <tr><td style="padding-bottom: 40px; padding-left: 5px;">
                ${emailCards.body}
            </td></tr>
            """.trimIndent()
        } else {
            ""
        }
    }

    // A null text becomes "" before escaping, so callers never get null.
    private fun escapeHtml(text: String?): String {
        return StringEscapeUtils.escapeHtml4(text.orEmpty())
    }

    // Adds the shared prefix, e.g. "greetings" looks up UserTaskNotification_greetings; the
    // parameters are passed on as message arguments.
    private fun message(messageKeySuffix: String, locale: Locale, vararg parameters: Any): String {
        return Messages.getString("$MESSAGE_KEY_PREFIX$messageKeySuffix", locale, *parameters)
    }

    companion object {
        private const val TEMPLATE_FILE = "template.html"
        private const val BUILTIN_IMAGE_URL_PREFIX = "images://"
        private const val DEFAULT_LOGO_URL = "images://default/logo.png"
        private const val DEFAULT_COLOR = "#0058a0"

        private const val AVATAR_IMAGE_PREFIX = "avatar_image_"

        private const val AVATAR_IMAGE_HEIGHT_WIDTH = 45
        private const val DISPLAY_CARD_IMAGE_HEIGHT_WIDTH = 32
        private const val APPLICATION_LOGO_IMAGE_HEIGHT = 50

        /**
         * The system property is read once, when the companion is initialized; it overrides the
         * default pattern.
         */
        private val CONTENT_TYPE = SystemProperties.stringProp("com.drarara.xdm.notification.workflow.email.contentType", "text/html; charset=\"{0}\"")

        private const val MESSAGE_KEY_PREFIX = "UserTaskNotification_"
        /**
         * The lazy .*? stops each match at the first closing brace, so two keys on one line match
         * separately.
         */
        private val MESSAGE_KEY_REGEX = "\\{${MESSAGE_KEY_PREFIX}.*?}".toRegex()

        private const val APPLICATION_LOGO = "applicationLogo"
        private const val INTRO = "intro"
        private const val DISPLAY_CARDS = "displayCards"
        private const val WORKFLOW_INSTANCE_INITIATOR_AVATAR = "workflowInstanceInitiatorAvatar"
        private const val APPLICATION_URL = "applicationUrl"
        private const val USER_TASK_URL = "userTaskUrl"
        private const val MANAGE_NOTIFICATIONS_URL = "manageNotificationsUrl"

        /**
         * Maps each notification type to its task-board segment; only CANDIDATE and ASSIGNEE have
         * entries.
         */
        private val MY_TASKS_URL_TODO = mapOf(
            UserTaskNotificationMessage.NotificationType.CANDIDATE to "TEAM_TODO",
            UserTaskNotificationMessage.NotificationType.ASSIGNEE to "TODO")

        /**
         * Keys whose values hold markup or URLs and are inserted unescaped; any user-supplied text
         * inside them must be escaped when the value is built.
         */
        private val HTML_AUTHORIZED = setOf(
            APPLICATION_LOGO,
            INTRO,
            DISPLAY_CARDS,
            WORKFLOW_INSTANCE_INITIATOR_AVATAR,
            APPLICATION_URL,
            USER_TASK_URL,
            MANAGE_NOTIFICATIONS_URL
        )

        /**
         * Examples: first "Ada" and last null gives "Ada"; both names null gives the username, and
         * a null username gives "".
         */
        private fun displayName(userDetails: UserDetails): String {
            val firstName = userDetails.firstName ?: ""
            val lastName = userDetails.lastName ?: ""

            val fullName = "$firstName $lastName".trim().takeIf { it.isNotBlank() }
                ?: userDetails.username
                ?: ""
            return fullName
        }

        private const val MAX_DISPLAY_CARD_PER_ROW = 3

    }

}
