package com.drarara.datahub.runtime.workflow.domain.users.notification

import com.drarara.datahub.runtime.workflow.domain.users.User

/**
 * Identifier of a UserNotificationSettings, made of both the application name and the user.
 */
data class UserNotificationSettingsId(
    val applicationName: String,
    val user: User
)
