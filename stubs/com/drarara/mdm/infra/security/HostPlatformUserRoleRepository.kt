// Stand-in for the platform's PlatformUserRoleRepository: the platform roles of the users of the host
// settings (user.<name>.roles).
package com.drarara.mdm.infra.security

import com.drarara.datahub.host.HostSettings

class HostPlatformUserRoleRepository(settings: HostSettings) : PlatformUserRoleRepository {

    private val roles: Map<String, Set<String>> = settings.users.associate { it.username to it.roles }

    /** The roles of the user; empty for an unknown user. */
    fun rolesOfUser(username: String): Set<String> = roles[username] ?: emptySet()

    /** Every role some user holds. */
    fun allRoles(): Set<String> = roles.values.flatten().toSortedSet()
}
