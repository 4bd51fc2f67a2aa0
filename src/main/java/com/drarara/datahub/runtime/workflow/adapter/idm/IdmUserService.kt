/*
 * Implements the workflow UserService by reading user data from the IDM UserQueryService by
 * username. userDetailsOfUser merges personal information and display settings into UserDetails
 * and fills gaps with defaults: Locale.US and an ISO-8601-style date-time pattern. Missing names,
 * missing separators and emails that EmailAddress rejects become null. The role and all-users
 * queries only wrap the returned usernames in User objects.
 */
package com.drarara.datahub.runtime.workflow.adapter.idm

import com.drarara.datahub.runtime.workflow.domain.email.EmailAddress
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.domain.users.UserDetails
import com.drarara.datahub.runtime.workflow.domain.users.UserService
import com.drarara.platform.idm.service.user.UserQueryService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale

class IdmUserService(private val userQueryService: UserQueryService) : UserService {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    override fun userDetailsOfUser(user: User): UserDetails {
        // Both lookups may return null, so every field built from them below uses safe calls and
        // has a fallback or stays null.
        val personalInformation = userQueryService.personalInformationOfUsername(user.username)
        val displaySettings = userQueryService.displaySettingsOfUsername(user.username)

        val userLocale: Locale =
                displaySettings?.language?.toLocale() ?: Locale.US

        return UserDetails(
                username = user.username,
                emailAddress = personalInformation?.emailAddress?.address?.let {
                    // An address that EmailAddress rejects with IllegalArgumentException is logged
                    // at debug level and becomes null, so one bad stored address does not fail the
                    // whole lookup.
                    try {
                        EmailAddress(it)
                    } catch (e: IllegalArgumentException) {
                        logger.debug("Username '${user.username}' - ${e.message}")
                        null
                    }
                },
                firstName = personalInformation?.firstName,
                lastName = personalInformation?.lastName,
                locale = userLocale,
                dateTimeFormat = displaySettings?.dateTimeFormat?.pattern ?: "yyyy-MM-dd'T'HH:mm:ssXXX",
                decimalSeparator = displaySettings?.decimalSeparator?.firstOrNull(),
                thousandSeparator = displaySettings?.thousandSeparator?.firstOrNull(),
        )
    }

    override fun avatarImageOfUser(user: User): ByteArray? =
            userQueryService.avatarImageOfUsername(user.username)?.content

    override fun usersOfRole(vararg roles: String): Set<User> {
        return toUsers(userQueryService.allUsernamesInRoles(roles.toSet()))
    }

    override fun allUsers(): Set<User> {
        return toUsers(userQueryService.allUsernames())
    }

    private fun toUsers(usernames: Set<String>): Set<User> {
        return usernames.map { username -> User(username) }.toSet()
    }

}
