/*
 * Builds one HTML notification email per call for a recipient, either about a whole workflow
 * instance (only the due-date type is accepted) or about one of its user tasks. Both public entry
 * points funnel into createEmailMessage, which loads the workflow instance, resolves localized
 * labels, builds application and task links, and fills a classpath HTML template in two passes:
 * first named placeholders, then localized message keys. Image attachments are collected in a
 * single mutable list that is shared by the helpers during one call, so each inline image's cid
 * matches an attachment. The EmailMessage returned carries the filled body together with that
 * attachment list.
 */
package com.drarara.datahub.runtime.workflow.domain.users.notification

import com.drarara.commons.util.lang.SystemProperties
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstance
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.definition.labels.LabelResolutionService
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummary
import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummaryHtmlRenderer
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.email.EmailConfigurationService
import com.drarara.datahub.runtime.workflow.domain.email.EmailHtmlContent
import com.drarara.datahub.runtime.workflow.domain.email.EmailMessage
import com.drarara.datahub.runtime.workflow.domain.email.EmailMessage.EmailAttachment
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.domain.users.UserDetails
import com.drarara.datahub.runtime.workflow.domain.users.UserService
import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationRecipientType.CANDIDATE_OR_ASSIGNEE
import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationRecipientType.WORKFLOW_ADMIN
import com.drarara.datahub.runtime.workflow.domain.users.notification.i18n.Messages

import jakarta.mail.internet.MimeUtility

import java.text.MessageFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

import org.apache.commons.text.StringEscapeUtils

/**
 * Builds the email messages for workflows
 */
class WorkflowEmailMessageFactory(
  private val userService: UserService,
  private val workflowInstanceRepository: WorkflowInstanceRepository,
  private val labelResolutionService: LabelResolutionService,
  private val emailConfigurationService: EmailConfigurationService,
  private val rootEntityRecordSummaryHtmlRenderer: RootEntityRecordSummaryHtmlRenderer
) {

  /**
   * Creates the email content
   *
   * @param userDetails The destination user
   * @param workflowInstanceId The workflow instance id
   * @param notificationType The notification type
   * @param notificationRecipientType The notification recipient type
   * @return The email content
   */
  fun createWorkflowEmailMessage(
    userDetails: UserDetails,
    workflowInstanceId: WorkflowInstanceId,
    notificationType: NotificationType,
    notificationRecipientType: NotificationRecipientType
  ): EmailMessage {
    // Any other notification type fails here before the repository or user service is called.
    if (notificationType != NotificationType.WORKFLOW_DUE_DATE) {
      throw IllegalArgumentException("Only Due Date notifications are supported for workflows")
    }
    // No user task is passed, so the message keys use the Workflow_ fragment and the task-related
    // placeholders come out as empty strings.
    return createEmailMessage(
      userDetails = userDetails,
      workflowInstanceId = workflowInstanceId,
      notificationType = notificationType,
      notificationRecipientType = notificationRecipientType
    )
  }

  /**
   * Creates the email content
   *
   * @param userDetails The destination user
   * @param userTask The User Task
   * @param notificationType The notification type
   * @param notificationRecipientType The notification recipient type
   * @return The email content
   */
  fun createUserTaskEmailMessage(
      userDetails: UserDetails,
      userTask: UserTask,
      rootEntityRecordSummary: RootEntityRecordSummary? = null,
      notificationType: NotificationType,
      notificationRecipientType: NotificationRecipientType = CANDIDATE_OR_ASSIGNEE
  ): EmailMessage {
    // The workflow instance id is taken from the task's step instance, so the task and the loaded
    // workflow always belong together.
    return createEmailMessage(
      userDetails = userDetails,
      userTask = userTask,
      workflowInstanceId = userTask.stepInstance.workflowInstanceId,
      rootEntityRecordSummary = rootEntityRecordSummary,
      notificationType = notificationType,
      notificationRecipientType = notificationRecipientType
    )
  }

  /**
   * Creates the email content
   *
   * @param userDetails The destination user
   * @param userTask The User Task, only if notification is links to a User Task
   * @param workflowInstanceId The workflow instance id
   * @param rootEntityRecordSummary The optional record to display in a grid
   * @param notificationType The notification type
   * @param notificationRecipientType The notification recipient type
   * @return The email content
   */
  private fun createEmailMessage(
    userDetails: UserDetails,
    workflowInstanceId: WorkflowInstanceId,
    userTask: UserTask? = null,
    rootEntityRecordSummary: RootEntityRecordSummary? = null,
    notificationType: NotificationType,
    notificationRecipientType: NotificationRecipientType
  ): EmailMessage {
    // This shared list collects the initiator avatar, any built-in logo image and the display-card
    // images, and becomes the attachment list of the returned message.
    val imageAttachments = mutableListOf<EmailAttachment>()

    // checkNotNull throws IllegalStateException when no data location name is set in the current
    // context; the name becomes part of every link.
    val dataLocationName = checkNotNull(DataLocationContextHolder.getContext().dataLocationName)
    // Fails early, before any lookups, when the recipient has no email address, because the
    // address is the only To recipient.
    userDetails.emailAddress ?: throw IllegalStateException("Missing email address for user '${userDetails.username}'")
    // Uses the recipient's own pattern and locale, so the start and due dates are shown the way
    // this user expects.
    val dateTimeFormatter = SimpleDateFormat(userDetails.dateTimeFormat, userDetails.locale)

    val workflowInstance = workflowInstanceRepository.findById(workflowInstanceId) ?: throw IllegalStateException("WorkflowInstance not found for id $workflowInstanceId")
    // The pattern prints the numeric id without grouping separators, e.g. 12345 stays "12345"
    // instead of "12,345"; this local string shadows the id parameter from here on.
    val workflowInstanceId = MessageFormat.format("{0,number,#}", workflowInstance.id.id)
    // The message key is built from the urgency, e.g. priority 2 looks up
    // NotificationMessage_workflow_priority_2.
    val workflowInstancePriority = localeMessage("workflow_priority_${workflowInstance.workflowInformation.urgency.priority}", userDetails.locale)

    val workflowInitiator = User(workflowInstance.initiatorName)
    val initiatorUserDetails = userService.userDetailsOfUser(workflowInitiator)
    // An avatar is attached only when the user service returns one; createAvatarImageHtml later
    // finds it by this same cid, so it must be added first.
    val avatarImage = userService.avatarImageOfUser(workflowInitiator)
    if (avatarImage != null) {
      imageAttachments += EmailAttachment(cid = "$AVATAR_IMAGE_PREFIX${initiatorUserDetails.username}", data = avatarImage)
    }
    val workflowDefinitionLabel = labelResolutionService.resolve(workflowInstance.workflowDefinition, userDetails.locale)

    // Empty when there is no task, which leaves the userTaskLabel placeholder blank.
    val userTaskLabel = userTask?.let { labelResolutionService.resolve(it.stepInstance.step, userDetails.locale) } ?: ""

    // The task's related application wins over the workflow's startup application; if neither is
    // known, the email cannot be linked and building fails.
    val applicationName = userTask?.userTaskDefinition?.relatedApplicationName ?: workflowInstance.startupApplicationName
      ?: throw IllegalStateException("Failed to retrieve application name")
    val applicationPreferences = emailConfigurationService.getMdmAppPreferences(applicationName)

    val serverBaseUrl = emailConfigurationService.getServerBaseUrl()
    // A missing or blank logo URL falls back to the built-in default image, which is then attached
    // inline rather than linked.
    val applicationLogoUrl = applicationPreferences.logoUrl?.takeIf { it.isNotBlank() } ?: DEFAULT_LOGO_URL
    // Gives links of the form <server base>/mdm-app/<data location>/<application>, with mytasks
    // and mytasks/notification-settings built on top.
    val applicationUrl = "${serverBaseUrl.url}/mdm-app/$dataLocationName/$applicationName"
    val myTasksUrl = "${applicationUrl}/mytasks"
    val manageNotificationsUrl = "${myTasksUrl}/notification-settings"
    val userTaskUrl = createMyTasksUrl(myTasksUrl, userTask, workflowInstance, notificationRecipientType)
    val taskButtonLabel: String
    val taskUrlFooterLabel: String
    // Workflow admins are pointed to the admin view, everyone else to their task board, which
    // matches the link built by createMyTasksUrl.
    if (notificationRecipientType == WORKFLOW_ADMIN) {
      taskButtonLabel = localeMessage("view_workflowAdmin", userDetails.locale);
      taskUrlFooterLabel = localeMessage("workflowAdmin", userDetails.locale);
    } else {
      taskButtonLabel = localeMessage("view_myTasks", userDetails.locale);
      taskUrlFooterLabel = localeMessage("myTasks", userDetails.locale);
    }
    // Uses the recipient type's string form, e.g. _for_WORKFLOW_ADMIN, so each message key has one
    // variant per recipient type.
    val recipientSuffix = "_for_${notificationRecipientType}"

    // Raw values shared by the localized sentences below; missing optional data (due date,
    // assignee, task fields) becomes an empty string rather than null.
    val localeMessageReplacementMap = mapOf(
        "applicationTitle" to applicationPreferences.applicationTitle,
        "messageRecipient" to userDetails.displayName(),
        "workflowDefinitionLabel" to workflowDefinitionLabel,
        "workflowInstanceId" to workflowInstanceId,
        "workflowDescription" to workflowInstance.workflowInformation.description,
        "workflowInitiator" to initiatorUserDetails.displayName(),
        "workflowPriority" to workflowInstancePriority,
        "workflowStartDate" to dateTimeFormatter.format(workflowInstance.startDate),
        "workflowDueDate" to (workflowInstance.workflowInformation.urgency.dueDate?.let { dateTimeFormatter.format(it) } ?: ""),
        "userTaskLabel" to userTaskLabel,
        "userTaskMaxDuration" to (userTask?.userTaskDefinition?.timeLimitNotificationSettings?.maxDurationMinutes?.toString() ?: ""),
        "userTaskAssignee" to (userTask?.assignee?.let { userService.userDetailsOfUser(it).displayName() } ?: ""),
        "userTaskCandidateCount" to (userTask?.candidates?.size?.toString() ?: ""),
    )

    // Selects the intro variant: a task that has an assignee uses keys starting with
    // intro_Assigned, unassigned tasks and workflows do not.
    val assignedUserTaskIntroPrefix = if (userTask?.assignee != null) "Assigned" else ""
    val messageKeyIdFragment = if (userTask != null) "UserTask_" else "Workflow_"
    // The intro goes into the template without escaping because its key is in HTML_AUTHORIZED, so
    // its inserted values are escaped here first; the other sentences use the raw map and are
    // escaped later in replace.
    val htmlEscapedReplacementMap = localeMessageReplacementMap.mapValues { escapeHtml(it.value) }
    // For an assigned task whose type and recipient string forms are T and CANDIDATE_OR_ASSIGNEE,
    // the key is NotificationMessage_intro_AssignedUserTask_T_for_CANDIDATE_OR_ASSIGNEE.
    val intro = localeMessage("intro_${assignedUserTaskIntroPrefix}${messageKeyIdFragment}$notificationType${recipientSuffix}", userDetails.locale, htmlEscapedReplacementMap)

    // Keys here match {name} placeholders in the template; the image, intro, card and URL entries
    // are inserted as HTML, every other value is escaped by replace.
    val bodyReplacementMap = mapOf(
        APPLICATION_LOGO to createHtmlImage(applicationLogoUrl, imageAttachments, APPLICATION_LOGO_IMAGE_HEIGHT, applicationPreferences.applicationTitle),
        "applicationLogoImageHeight" to "$APPLICATION_LOGO_IMAGE_HEIGHT",
        "applicationTitle" to applicationPreferences.applicationTitle,
        "greetings" to localeMessage("greetings", userDetails.locale, localeMessageReplacementMap),
        INTRO to intro,
        DISPLAY_CARDS to (rootEntityRecordSummary?.let { createDisplayCardsHtml(it, imageAttachments, userDetails.locale) } ?: ""),
        "workflowInstanceId" to workflowInstanceId,
        "workflowInstanceDescription" to localeMessage("workflow_description", userDetails.locale, localeMessageReplacementMap),
        WORKFLOW_INSTANCE_INITIATOR_AVATAR to createAvatarImageHtml(initiatorUserDetails, imageAttachments),
        "avatarImageHeightWidth" to "$AVATAR_IMAGE_HEIGHT_WIDTH",
        "workflowInstanceInitiatedBy" to localeMessage("workflow_initiator", userDetails.locale, localeMessageReplacementMap),
        "workflowInstancePriority" to localeMessage("workflow_priority", userDetails.locale, localeMessageReplacementMap),
        "workflowInstanceStartDate" to localeMessage("workflow_startDate", userDetails.locale, localeMessageReplacementMap),
        "workflowInstanceDueDate" to localeMessage("workflow_dueDate", userDetails.locale, localeMessageReplacementMap),
        APPLICATION_URL to applicationUrl,
        USER_TASK_URL to userTaskUrl,
        "taskButtonLabel" to taskButtonLabel,
        "taskUrlFooterLabel" to taskUrlFooterLabel,
        MANAGE_NOTIFICATIONS_URL to manageNotificationsUrl,
    )

    // The template is resolved relative to this class's package and decoded as UTF-8; placeholders
    // are filled first, so message keys that the inserted card HTML adds are still resolved by the
    // second pass.
    val messageBody = javaClass.getResource(TEMPLATE_FILE)?.readBytes()?.toString(Charsets.UTF_8)?.let { replace(it, bodyReplacementMap) }?.let { replaceMessageKeys(it, userDetails.locale) } ?: throw IllegalStateException("Resource file $TEMPLATE_FILE missing")
    val recipients = EmailMessage.EmailRecipients(to = setOf(userDetails.emailAddress))
    // The subject never uses the Assigned prefix, only the Workflow_ or UserTask_ fragment, the
    // notification type and the recipient suffix.
    val subject = localeMessage("subject_$messageKeyIdFragment$notificationType$recipientSuffix", userDetails.locale, localeMessageReplacementMap)
    return EmailMessage(
        recipients = recipients,
        subject = subject,
        contentType = MessageFormat.format(CONTENT_TYPE, MimeUtility.getDefaultJavaCharset()),
        htmlContent = EmailHtmlContent(messageBody, imageAttachments)
    )
  }

  /**
   * Replaces each {key} in turn; values whose key is outside HTML_AUTHORIZED are HTML-escaped, so
   * an ampersand in an application title is inserted as &amp;.
   */
  private fun replace(template: String, replacementMap: Map<String, String>): String {
    var result = template
    replacementMap.forEach {
      result = result.replace(oldValue = "{${it.key}}", newValue = if (it.key !in HTML_AUTHORIZED) escapeHtml(it.value) else it.value)
    }
    return result
  }

  /**
   * Second pass over the filled template that swaps every {NotificationMessage_...} token for its
   * text in the recipient's locale.
   */
  private fun replaceMessageKeys(text: String, userLocale: Locale): String {
    // The whole key, prefix included, is looked up after removing only the braces; the lazy match
    // stops at the first closing brace.
    return MESSAGE_KEY_REGEX.replace(text, transform = {
      Messages.getString(
        it.value.removeSurrounding("{", "}"),
        userLocale
      )
    })
  }

  /**
   * Builds the link behind the task button; admins get /admin/<workflow id>, plus /<step instance
   * id> when the mail is about a task.
   */
  private fun createMyTasksUrl(
      myTasksUrl: String,
      userTask: UserTask?,
      workflowInstance: WorkflowInstance,
      notificationRecipientType: NotificationRecipientType
  ): String {
    if (notificationRecipientType == WORKFLOW_ADMIN) {
      return ("$myTasksUrl/admin/${workflowInstance.id.id}"
          + if (userTask != null) "/${userTask.stepInstance.stepInstanceId.id}" else "")
    }
    val taskBoardUrl = "${myTasksUrl}/task-board"
    if (userTask != null) {
      val taskBoardTodo =
        if (userTask.assignee == null) "TEAM_TODO" else if (userTask.isStarted) "IN_PROGRESS" else "TODO"
      val userTaskName = workflowInstance.workflowDefinition.name + "." + userTask.stepInstance.step.name
      val userTaskUrlSuffix = "WORKFLOW_USER_TASK/$userTaskName"
      return "$taskBoardUrl/${taskBoardTodo}/$userTaskUrlSuffix"
    }
    return taskBoardUrl
  }

  /**
   * Shows the attached avatar when one exists, otherwise a coloured circle with the user's
   * initial.
   */
  private fun createAvatarImageHtml(userDetails: UserDetails, attachments: List<EmailAttachment>): String {
    // Depends on the cid built when the avatar was attached, avatar_image_ followed by the
    // username.
    val attachment = attachments.find { it.cid == "$AVATAR_IMAGE_PREFIX${userDetails.username}" }
    return if (attachment != null) {
      """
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
    } else {
      // Uppercased first letter of the username, e.g. "jdoe" gives "J"; an empty or missing
      // username leaves the circle blank.
      val initial = escapeHtml(userDetails.username?.firstOrNull()?.toString()?.uppercase() ?: "")
      """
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
                    $initial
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
                            $initial
                        </td></tr>
                    </table>
                <![endif]-->
            """.trimIndent()
    }
  }

  private fun createHtmlImage(
      imageUrl: String,
      imageAttachments: MutableList<EmailAttachment>,
      height: Int,
      alt: String = imageUrl
  ): String {
    val style = "display:block; margin-left: auto; margin-right: auto;"
    return if (imageUrl.isBuiltIn()) {
      val libAndRes = imageUrl.removePrefix(BUILTIN_IMAGE_URL_PREFIX).split("/", limit = 2)
      val libName = libAndRes[0]
      val resName = libAndRes[1]
      // A fresh random cid per image keeps repeated images from colliding with each other or with
      // avatar cids.
      val cid = UUID.randomUUID().toString()
      val imageContent = emailConfigurationService.getImageContent(libName, resName)
      // The image bytes are attached only when they are non-empty.
      if (imageContent.isNotEmpty()) {
        imageAttachments += EmailAttachment(cid = cid, imageContent)
      }
      """
            <img 
                src="cid:$cid" 
                alt="${escapeHtml(alt)}"
                height="$height"
                style="$style"
            />
            """.trimIndent()
    } else {
      """
            <img 
                src="${escapeHtml(imageUrl)}" 
                alt="${escapeHtml(alt)}"
                height="$height"
                style="$style"
            />
            """.trimIndent()
    }
  }

  private fun String.isBuiltIn(): Boolean {
    return this.startsWith(BUILTIN_IMAGE_URL_PREFIX)
  }

  /**
   * Adds a titled section with the rendered record cards and merges their image attachments into
   * the shared list.
   */
  private fun createDisplayCardsHtml(
      summary: RootEntityRecordSummary,
      attachments: MutableList<EmailAttachment>,
      locale: Locale
  ): String {
    // A summary with no records produces no section at all, leaving the displayCards placeholder
    // empty.
    return if (summary.recordCount > 0) {
      val emailHtmlContent = rootEntityRecordSummaryHtmlRenderer.renderEmailHtml(summary, MAX_DISPLAY_CARD_PER_ROW, locale)
      // The renderer's images must travel with the email so the cids in its HTML body resolve.
      attachments += emailHtmlContent.attachments
      """
            <tr><td style="height: auto; width: auto; font-weight: bold;">{NotificationMessage_workflow_data}</td></tr>
            <tr><td><hr></td></tr>
            <tr><td style="padding-bottom: 40px; padding-left: 5px;">
                ${emailHtmlContent.body}
            </td></tr>
            """.trimIndent()
    } else {
      ""
    }
  }


  /**
   * Null becomes an empty string, so callers never insert the text "null".
   */
  private fun escapeHtml(s: String?): String = StringEscapeUtils.escapeHtml4(s ?: "")

  /**
   * Every lookup key gets the NotificationMessage_ prefix, e.g. "greetings" is resolved as
   * NotificationMessage_greetings.
   */
  private fun localeMessage(messageKeySuffix: String, locale: Locale, messageReplacementMap: Map<String, String> = emptyMap()): String {
    return Messages.getString(key = "$MESSAGE_KEY_PREFIX${messageKeySuffix}", locale = locale, messageReplacementMap)
  }

  companion object {

    /**
     * Read as a class resource next to this class's package.
     */
    private const val TEMPLATE_FILE = "template.html"
    private const val BUILTIN_IMAGE_URL_PREFIX = "images://"
    private const val DEFAULT_LOGO_URL = "images://default/logo.png"
    private const val DEFAULT_COLOR = "#0058a0"
    private const val AVATAR_IMAGE_PREFIX = "avatar_image_"
    /**
     * Used both for the avatar image size and for the fallback initial circle.
     */
    private const val AVATAR_IMAGE_HEIGHT_WIDTH = 45
    private const val DISPLAY_CARD_IMAGE_HEIGHT_WIDTH = 32
    private const val APPLICATION_LOGO_IMAGE_HEIGHT = 50
    /**
     * Can be overridden by a system property; {0} is filled with the default Java charset, e.g.
     * UTF-8 gives text/html; charset="UTF-8".
     */
    private val CONTENT_TYPE = SystemProperties.stringProp("com.drarara.xdm.notification.workflow.email.contentType", "text/html; charset=\"{0}\"")
    private const val MESSAGE_KEY_PREFIX = "NotificationMessage_"
    /**
     * Matches {NotificationMessage_...} tokens that are left in the filled template.
     */
    private val MESSAGE_KEY_REGEX = Regex("\\{$MESSAGE_KEY_PREFIX.*?}")

    private const val APPLICATION_LOGO = "applicationLogo"
    private const val INTRO = "intro"
    private const val DISPLAY_CARDS = "displayCards"
    private const val WORKFLOW_INSTANCE_INITIATOR_AVATAR = "workflowInstanceInitiatorAvatar"
    private const val APPLICATION_URL = "applicationUrl"
    private const val USER_TASK_URL = "userTaskUrl"
    private const val MANAGE_NOTIFICATIONS_URL = "manageNotificationsUrl"
    /**
     * Placeholder keys whose values are inserted as HTML without escaping; every other key is
     * escaped in replace.
     */
    private val HTML_AUTHORIZED = setOf(APPLICATION_LOGO, INTRO, DISPLAY_CARDS, WORKFLOW_INSTANCE_INITIATOR_AVATAR, APPLICATION_URL, USER_TASK_URL, MANAGE_NOTIFICATIONS_URL)
    private const val MAX_DISPLAY_CARD_PER_ROW = 3

    /**
     * Falls back from the full name to the username, then to an empty string.
     */
    private fun UserDetails.displayName(): String {
      // Missing name parts become empty, so a first name of Jane with no last name gives "Jane",
      // and no names at all gives a blank string, which triggers the username fallback.
      val displayName = "${firstName ?: ""} ${lastName ?: ""}".trim()
      return displayName.takeIf { it.isNotBlank() } ?: username ?: ""
    }
  }

}
