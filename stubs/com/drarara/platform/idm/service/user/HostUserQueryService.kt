// Stand-in for the platform's UserQueryService: the users of the host settings (users, and for each
// user.<name>.email, firstName, lastName, roles, language, dateTimeFormat, decimal and thousand
// separators, avatar).
package com.drarara.platform.idm.service.user

import com.drarara.datahub.host.HostSettings

class HostUserQueryService(settings: HostSettings) : UserQueryService {

    private val users: Map<String, HostSettings.UserSettings> = settings.users.associateBy { it.username }

    private val avatars: Map<String, ByteArray> = settings.users
        .mapNotNull { user -> user.avatarUrl?.let { url -> user.username to url.openStream().use { it.readBytes() } } }
        .toMap()

    override fun personalInformationOfUsername(username: String): PersonalInformation? =
        users[username]?.let { PersonalInformation(it.firstName, it.lastName, it.email?.let(::UserEmailAddress)) }

    override fun displaySettingsOfUsername(username: String): DisplaySettings? =
        users[username]?.let {
            DisplaySettings(
                language = it.language?.let(::Language),
                dateTimeFormat = it.dateTimeFormat?.let(::DateTimeFormat),
                decimalSeparator = it.decimalSeparator,
                thousandSeparator = it.thousandSeparator
            )
        }

    override fun avatarImageOfUsername(username: String): AvatarImage? = avatars[username]?.let { AvatarImage(it.clone()) }

    override fun allUsernamesInRoles(roles: Set<String>): Set<String> =
        users.values.filter { user -> user.roles.any { it in roles } }.mapTo(LinkedHashSet()) { it.username }

    override fun allUsernames(): Set<String> = LinkedHashSet(users.keys)

    /** The roles of a user of the settings; empty for an unknown user. */
    fun rolesOfUsername(username: String): Set<String> = users[username]?.roles ?: emptySet()
}
