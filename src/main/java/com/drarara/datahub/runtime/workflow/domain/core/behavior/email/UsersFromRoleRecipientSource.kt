/*
 * Builds email recipients from the users the user service lists for one configured role, fetching
 * each user's details and keeping only those with an email address.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior.email

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.users.UserDetails
import com.drarara.datahub.runtime.workflow.domain.users.UserService

class UsersFromRoleRecipientSource(name: String, val role: String, private val userService: UserService) : EmailRecipientSource(name) {
    override fun doResolve(stepInstance: StepInstance, handleError: (String, StepInstance) -> Unit): Collection<UserDetails> {
        // mapNotNull drops users without an email address after reporting each one separately, so
        // a missing address does not stop the lookup for the others.
        return userService.usersOfRole(role).mapNotNull {
            val userDetail = userService.userDetailsOfUser(it)
            if( userDetail.emailAddress == null ) {
                handleError("${this.javaClass.simpleName} '${name}' - EmailAddress missing for user '${it.username}'", stepInstance)
                null
            } else userDetail
        }
    }
}
