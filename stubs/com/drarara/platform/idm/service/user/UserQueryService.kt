// Stand-in for the platform's UserQueryService: the identity-management user directory.
package com.drarara.platform.idm.service.user

interface UserQueryService {

    /** Profile of a user; null when the user has none. */
    fun personalInformationOfUsername(username: String): PersonalInformation?

    /** Display preferences of a user; null when the user has none. */
    fun displaySettingsOfUsername(username: String): DisplaySettings?

    /** Avatar of a user; null when the user has none. */
    fun avatarImageOfUsername(username: String): AvatarImage?

    /** Users holding any of [roles]. */
    fun allUsernamesInRoles(roles: Set<String>): Set<String>

    fun allUsernames(): Set<String>
}
