/*
 * Declares lookups of user details and avatar bytes, and of users by role or all users.
 */
package com.drarara.datahub.runtime.workflow.domain.users

interface UserService {
    fun userDetailsOfUser(user: User): UserDetails
    fun avatarImageOfUser(user: User): ByteArray?

    fun usersOfRole(vararg roles: String): Set<User>
    fun allUsers(): Set<User>
}
