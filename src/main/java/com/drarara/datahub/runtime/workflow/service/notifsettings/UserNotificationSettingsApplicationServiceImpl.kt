/*
 * Reads and changes a user's notification settings, running each repository call inside
 * doInTransaction from AbstractWorkflowService for a named data location. The read path wraps a
 * lookup that may return null in an Optional. The write path builds a whole new settings object
 * from the command and hands it to the repository's save.
 */
package com.drarara.datahub.runtime.workflow.service.notifsettings

import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettings
import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettingsId
import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettingsRepository
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.management.command.ChangeUserNotificationSettingsCommand

import java.util.Optional

import javax.sql.DataSource

import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.transaction.PlatformTransactionManager

/**
 * Standard implementation of the [UserNotificationSettingsApplicationService].
 */
class UserNotificationSettingsApplicationServiceImpl(platformTransactionManager: PlatformTransactionManager,
                                                     authorizationHandler: AuthorizationHandler,
                                                     blueprintContainer: BlueprintContainer, dataSource: DataSource,
                                                     private val userNotificationSettingsRepository: UserNotificationSettingsRepository) : AbstractWorkflowService(platformTransactionManager, authorizationHandler, blueprintContainer, dataSource), UserNotificationSettingsApplicationService {

    override fun userNotificationSettingsOfId(userNotificationSettingsId: UserNotificationSettingsId, dataLocationName: String): Optional<UserNotificationSettings> {
        // This call passes true as an extra flag, which the change path leaves out, and the
        // Optional built in the lambda is what this method returns.
        return doInTransaction(dataLocationName, true) {
            // Optional.ofNullable turns a null from findById into Optional.empty(), so a user with
            // no stored settings gives an empty result instead of null.
            Optional.ofNullable(this.userNotificationSettingsRepository.findById(userNotificationSettingsId))
        }
    }

    override fun changeUserNotificationSettings(command: ChangeUserNotificationSettingsCommand) {
        // The transaction opens on the data location carried inside the command, whereas the read
        // path takes the location as a separate argument.
        return doInTransaction(command.dataLocationName) {
            // Every flag comes straight from the command, so the saved object replaces all four
            // settings. Nothing is merged with what is already stored, and a flag set to false in
            // the command is stored as false.
            val userNotificationSettings: UserNotificationSettings = UserNotificationSettings(
                    command.userNotificationSettingsId,
                    command.enableCandidateNotifications,
                    command.enableAssigneeNotifications,
                    command.enableUserTaskTimeLimitNotifications,
                    command.enableWorkflowDueDateNotifications)
            this.userNotificationSettingsRepository.save(userNotificationSettings)
        }
    }

}
