/*
 * Builds email recipients from the users of the roles in dataAdminUserRoles and keeps only those
 * with an email address.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior.email

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.users.UserDetails
import com.drarara.datahub.runtime.workflow.domain.users.UserService

class WorkflowAdminsRecipientSource(name: String, private val dataAdminUserRoles : Collection<String>, private val userService: UserService) : EmailRecipientSource(name) {
    override fun doResolve(stepInstance: StepInstance, handleError: (String, StepInstance) -> Unit): Collection<UserDetails> {
        // All roles are passed to usersOfRole in a single vararg call; each user without an
        // address is reported on its own through handleError and dropped by mapNotNull.
        return userService.usersOfRole(*dataAdminUserRoles.toTypedArray()).mapNotNull {
            val userDetail = userService.userDetailsOfUser(it)
            if( userDetail.emailAddress == null ) {
                handleError("${this.javaClass.simpleName} '${name}' - EmailAddress missing for user '${it.username}'", stepInstance)
                null
            } else userDetail
        }
    }
}
