// Stand-in for the platform's SecurityContextHolder: the security context bound to the current thread.
package com.drarara.mdm.infra.security

/**
 * Callers (the host for user requests, the module's background threads for the internal user) set the
 * context before a call and clear it in finally.
 */
object SecurityContextHolder {

    private val EMPTY = SecurityContext(null)

    private val contextHolder = ThreadLocal<SecurityContext>()

    @JvmStatic
    fun setContextWithUserAuth(userAuth: UserAuth) {
        contextHolder.set(SecurityContext(userAuth))
    }

    @JvmStatic
    fun clearContext() {
        contextHolder.remove()
    }

    /** The current thread's context; a context without userAuth when none is set. */
    @JvmStatic
    fun getSecurityContext(): SecurityContext = contextHolder.get() ?: EMPTY

    /** The current user's name; IllegalStateException when nobody is authenticated. */
    @JvmStatic
    fun getUserName(): String = currentUserAuth().userName

    /** The current user's roles; IllegalStateException when nobody is authenticated. */
    @JvmStatic
    fun getUserRoles(): Set<String> = currentUserAuth().roles

    private fun currentUserAuth(): UserAuth =
        checkNotNull(getSecurityContext().userAuth) { "No authenticated user in the current security context" }
}
