package com.drarara.datahub.runtime.workflow.service.notifsettings

import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettings
import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettingsId
import com.drarara.datahub.runtime.workflow.service.management.command.ChangeUserNotificationSettingsCommand

import java.util.Optional

/**
 * The main entry point for triggering changes on user notification settings.
 */
interface UserNotificationSettingsApplicationService {
    /**
     * Get the notification settings for a given user.
     *
     * @param userNotificationSettingsId user notification settings id.
     * @param dataLocationName           data location name.
     * @return notification settings or empty when notification setttings not found.
     */
    fun userNotificationSettingsOfId(userNotificationSettingsId: UserNotificationSettingsId, dataLocationName: String): Optional<UserNotificationSettings>

    /**
     * Change the notification settings for a given user.
     *
     * @param command Command to change the notifications settings for a specific user in a data location.
     */
    fun changeUserNotificationSettings(command: ChangeUserNotificationSettingsCommand)
}
