/*
 * Sends user task notification emails to the users in a message, passing two gates. The task
 * definition's settings can stop the whole message, and each user's stored settings for the task's
 * related application can drop that user. One record summary is built per message and shared by
 * every email the factory creates. All emails go to EmailService in one call.
 */
package com.drarara.datahub.runtime.workflow.domain.users.notification

import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummarizer
import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummary
import com.drarara.datahub.runtime.workflow.domain.email.EmailMessage
import com.drarara.datahub.runtime.workflow.domain.email.EmailService
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.domain.users.UserDetails
import com.drarara.datahub.runtime.workflow.domain.users.UserService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UserTaskNotificationService(
    private val userTaskNotificationEmailMessageFactory: UserTaskNotificationEmailMessageFactory,
    private val userService: UserService,
    private val userNotificationSettingsRepository: UserNotificationSettingsRepository,
    private val rootEntityRecordSummarizer: RootEntityRecordSummarizer,
    private val emailService: EmailService,
) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    fun notify(message: UserTaskNotificationMessage) {
        // Checked first, so a disabled type costs no summarizing or user lookups.
        if (!message.userTask.userTaskDefinition.notificationSettings.isNotificationEnabledForType(message.notificationType)) {
            logger.debug("UserTask '${message.userTask.userTaskDefinition.taskName}': ${message.notificationType} notifications disabled. $message")
            return
        }
        // Built once, before the user loop, so every recipient gets the same summary; it is built
        // even if no user ends up with an email.
        val rootEntityDisplayCardSummary = rootEntityRecordSummarizer.summarize(
            rootEntityName = message.userTask.userTaskDefinition.rootEntityName,
            dataSetName = message.userTask.stepInstance.currentDataSet,
            dataScope = message.userTask.stepInstance.step.workflowDefinition.dataScope,
            previewMaxSize = DISPLAY_CARD_PREVIEW_MAX_SIZE)
        // mapNotNull drops users that createEmailMessage rejects; details are still fetched for
        // each of them.
        val emailMessages = message.involvedUsers.mapNotNull { user ->
            val userDetails = userService.userDetailsOfUser(user)
            createEmailMessage(user, userDetails, message, rootEntityDisplayCardSummary)
        }
        // Skips sending when involvedUsers was empty or every user was dropped.
        if (emailMessages.isNotEmpty()) {
            emailService.sendEmailMessages(emailMessages)
        }
    }

    private fun createEmailMessage(
        user: User,
        userDetails: UserDetails,
        message: UserTaskNotificationMessage,
        rootEntityRecordSummary: RootEntityRecordSummary
    ) : EmailMessage? {
        // Checked before the settings lookup, so users without an address never reach the
        // repository.
        if (userDetails.emailAddress == null) {
            logger.debug("User '{}': Unable to notify (email address missing). {}", userDetails.username, message)
            return null
        }
        val userNotificationSettings = userNotificationSettingsRepository.findById(UserNotificationSettingsId(message.userTask.userTaskDefinition.relatedApplicationName, user))
        // A user with no stored settings for this application is notified; only stored settings
        // with this type switched off suppress the email.
        if (userNotificationSettings != null && !userNotificationSettings.isNotificationEnabledForType(message.notificationType)) {
            logger.debug("User '" + user.username + "':  ${message.notificationType} notifications disabled. $message")
            return null
        }
        return userTaskNotificationEmailMessageFactory.createEmailMessage(userDetails, message.userTask, rootEntityRecordSummary, message.notificationType)
    }

    companion object {
        /**
         * Passed as previewMaxSize to the summarizer for every message.
         */
        private const val DISPLAY_CARD_PREVIEW_MAX_SIZE = 2
    }
}
