/*
 * Looks up and saves notification settings keyed by application and user; a lookup may find none.
 */
package com.drarara.datahub.runtime.workflow.domain.users.notification

interface UserNotificationSettingsRepository {
    fun findById(id: UserNotificationSettingsId): UserNotificationSettings?
    fun save(userNotificationSettings: UserNotificationSettings)
}
