/*
 * Carries new values for the four notification toggles of one UserNotificationSettingsId, in a
 * given data location.
 */
package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettingsId
import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand

/**
 * Every flag is a required non-null Boolean, so one command always states all four settings
 * together.
 */
data class ChangeUserNotificationSettingsCommand(
        override val dataLocationName: String,
        val userNotificationSettingsId: UserNotificationSettingsId,
        val enableCandidateNotifications: Boolean,
        val enableAssigneeNotifications: Boolean,
        val enableUserTaskTimeLimitNotifications: Boolean,
        val enableWorkflowDueDateNotifications: Boolean
) : DataLocationAwareCommand(dataLocationName)
