/*
 * Turns a SemQL expression, evaluated against a step instance, into email recipients. The resolved
 * value is read as a comma-separated list of usernames, and each username is looked up through the
 * user service. Only users with an email address are returned. Problems go to the handleError
 * callback instead of being thrown, so resolution continues with whatever recipients are usable.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior.email

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.semql.StepInstanceExpressionResolver
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.domain.users.UserDetails
import com.drarara.datahub.runtime.workflow.domain.users.UserService

class SemQLUsernamesRecipientSource(name: String, val semQLExpression: String,
                                    private val stepInstanceExpressionResolver: StepInstanceExpressionResolver,
                                    private val userService: UserService) : EmailRecipientSource(name) {
    override fun doResolve(stepInstance: StepInstance, handleError: (String, StepInstance) -> Unit): Collection<UserDetails> {
        val resolvedUsernames = stepInstanceExpressionResolver.resolveExpression(semQLExpression, stepInstance)
        // Any resolved value is turned into a string and split on commas, so " alice, ,bob "
        // yields [alice, bob]; blank entries from doubled or trailing commas are dropped.
        val usernames = resolvedUsernames?.toString()?.split(",")?.map { it.trim() }?.filter { it.isNotBlank() }
        // A null result and a value holding only blanks or commas are both reported as resolving
        // no usernames.
        if(usernames==null || usernames.isEmpty() ) {
            handleError("${this.javaClass.simpleName} '${name}' - expression '${semQLExpression}' did not resolve any usernames", stepInstance)
            return emptyList()
        }

        val userDetailsList = usernames.map { username -> userService.userDetailsOfUser(User(username)) }
        // Users without an address are reported together in one message and left out of the
        // result.
        val (userDetailsListWithEmailAddresses, userDetailsListWithoutEmailAddress) = userDetailsList.partition { it.emailAddress != null }
        if (userDetailsListWithoutEmailAddress.isNotEmpty()) {
            val affectedUsernames = userDetailsListWithoutEmailAddress.map { it.username }.joinToString()
            handleError("${javaClass.simpleName} '${name}' - EmailAddress missing for user(s): $affectedUsernames", stepInstance)
        }
        return userDetailsListWithEmailAddresses
    }

}
