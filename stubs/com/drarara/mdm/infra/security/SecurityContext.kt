// Stand-in for the platform's security context returned by SecurityContextHolder.getSecurityContext().
package com.drarara.mdm.infra.security

/** The authentication of the current thread; [userAuth] is null when nobody is authenticated. */
class SecurityContext(val userAuth: UserAuth?)
