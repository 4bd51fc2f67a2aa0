/*
 * Turns one notification message into emails for its involved users, sends them as a single batch
 * and returns how many were built. For user task messages, the task definition's assignment
 * settings can stop everything before any user is looked up; otherwise one root entity summary is
 * built and shared by all recipients. Each user then goes through createEmailMessage, which drops
 * users who have no email address or whose stored settings disable this notification type. The
 * factory builds the actual message for each message kind.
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

/**
 * Notify users with notification details based on Workflow events.
 */
class WorkflowNotificationService(
        private val workflowEmailMessageFactory: WorkflowEmailMessageFactory,
        private val userService: UserService,
        private val userNotificationSettingsRepository: UserNotificationSettingsRepository,
        private val rootEntityRecordSummarizer: RootEntityRecordSummarizer,
        private val emailService: EmailService
) {
    private val log: Logger = LoggerFactory.getLogger(javaClass)

    data class NotifyResult(val messageCount: Int)

    /**
     * Example: three involved users, one without an email address, give two messages, one
     * sendEmailMessages call and a messageCount of 2. If the task-level setting disables the type,
     * the result is 0 and no user is looked up.
     */
    fun notify(message: NotificationMessage): NotifyResult {
        val rootEntityRecordSummary = when (message) {
            is NotificationMessage.UserTaskNotificationMessage -> {
                if (!message.userTask.userTaskDefinition.assignmentNotificationSettings.isNotificationEnabledForType(message.notificationType)) {
                    log.debug("UserTask '{}': {} assignment notifications disabled. {}", message.userTask.userTaskDefinition.taskName, message.notificationType, message)
                    return NotifyResult(0)
                }
                // summarize root entity
                rootEntityRecordSummarizer.summarize(message.userTask.userTaskDefinition.rootEntityName,
                        message.userTask.stepInstance.currentDataSet,
                        message.userTask.stepInstance.step.workflowDefinition.dataScope,
                        DISPLAY_CARD_PREVIEW_MAX_SIZE)
            }
            else -> {
                // no summary needed
                null
            }
        }

        var emailMessages = mutableListOf<EmailMessage>()
        for (user in message.involvedUsers) {
            // User details are fetched for every involved user, including those skipped
            // afterwards.
            val userDetails = userService.userDetailsOfUser(user)
            val emailMessage = createEmailMessage(user, userDetails, message, rootEntityRecordSummary)
            if (emailMessage != null) emailMessages.add(emailMessage)
        }
        // An empty batch is never passed to the email service.
        if (emailMessages.isNotEmpty()) {
            emailService.sendEmailMessages(emailMessages)
        }

        return NotifyResult(emailMessages.size)
    }

    private fun createEmailMessage(user: User, userDetails: UserDetails, event: NotificationMessage, summary: RootEntityRecordSummary?): EmailMessage? {
        if (userDetails.emailAddress == null) {
            log.debug("User '{}': Unable to notify (email address missing). {}", userDetails.username, event)
            return null
        }
        if (!notificationsEnabled(user, event)) {
            log.debug("User '{}':  {} notifications disabled. {}", user.username, event.notificationType, event)
            return null
        }

        // This when is an expression with no else branch, so these two branches must cover every
        // kind of NotificationMessage, and a new kind needs a branch here.
        return when (event) {
            is NotificationMessage.UserTaskNotificationMessage -> {
                workflowEmailMessageFactory.createUserTaskEmailMessage(userDetails, event.userTask, summary, event.notificationType, event.notificationRecipientType)
            }
            is NotificationMessage.WorkflowNotificationMessage -> {
                workflowEmailMessageFactory.createWorkflowEmailMessage(userDetails, event.workflowInstanceId, event.notificationType, event.notificationRecipientType)
            }
        }
    }

    private fun notificationsEnabled(user: User, message: NotificationMessage): Boolean {
        val settings = userNotificationSettingsRepository.findById(UserNotificationSettingsId(message.applicationName, user))
        // If no settings are stored for this application and user, notifications count as enabled.
        return settings?.isNotificationEnabledForType(message.notificationType) ?: true
    }

    companion object {
        /**
         * Passed to the summarizer as the maximum number of preview cards in the summary.
         */
        private const val DISPLAY_CARD_PREVIEW_MAX_SIZE = 2
    }
}
