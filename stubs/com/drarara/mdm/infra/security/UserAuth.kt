// Stand-in for the platform's UserAuth: an authenticated user (user name and roles).
package com.drarara.mdm.infra.security

class UserAuth(val userName: String, val roles: Set<String>) {

    companion object {
        /** Role of the platform super-administrator. */
        const val DRARARA_ADMIN_ROLE = "drararaAdmin"

        /** The platform super-administrator identity, as used for internal processing. */
        @JvmStatic
        fun drararaAdmin(userName: String): UserAuth = UserAuth(userName, setOf(DRARARA_ADMIN_ROLE))
    }
}
