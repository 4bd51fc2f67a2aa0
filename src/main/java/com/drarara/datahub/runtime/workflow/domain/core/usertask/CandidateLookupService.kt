package com.drarara.datahub.runtime.workflow.domain.core.usertask

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.definition.UserTaskDefinition
import com.drarara.datahub.runtime.workflow.domain.semql.AssigneeConditionResolver
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.domain.users.UserService

/**
 * Service taking care of retrieving the [candidate][User] of a user task step.
 *
 * @property userService the user service to retrieve the users
 * @property assigneeConditionResolver the service to resolve user task assignee condition
 */
class CandidateLookupService(
    private val userService: UserService,
    private val assigneeConditionResolver: AssigneeConditionResolver
) {
    /**
     * Retrieves the list of [candidate][User] possible to claim a given next [nextUserTaskDefinition].
     *
     * @param nextUserTaskDefinition the user task definition to compute candidates on
     * @return the list of candidates of the next [nextUserTaskDefinition]
     * @see [usersOfRole]
     */
    fun getNextUserTaskCandidates(nextUserTaskDefinition: UserTaskDefinition): Set<User> =
        usersOfRole(nextUserTaskDefinition.assigneeRequiredRole)

    /**
     * Gets candidates of a [userTaskDefinition], following these rules:
     * - first, filter by required role
     * - then, if a condition is specified, filter by evaluating the condition.
     *
     * @param stepInstance the step instance
     * @param userTaskDefinition the user task definition to get candidates for
     * @return the list of candidates of this [userTaskDefinition]
     * @see [usersOfRole]
     * @see [AssigneeConditionResolver.usersMatchingCondition]
     */
    fun getCurrentUserTaskCandidates(
        stepInstance: StepInstance,
        userTaskDefinition: UserTaskDefinition
    ): Set<User> {
        // Role filtering always runs first, so a condition can only narrow the role's users and
        // never adds users outside them.
        val usersWithRequiredRole = usersOfRole(userTaskDefinition.assigneeRequiredRole)
        // Without a condition, stepInstance is not used and the role filter alone decides.
        return if (userTaskDefinition.assigneeCondition == null) {
            usersWithRequiredRole
        } else {
            assigneeConditionResolver.usersMatchingCondition(
                userTaskDefinition.assigneeCondition,
                usersWithRequiredRole,
                stepInstance
            )
        }
    }

    /**
     * Retrieves list of users by role.
     *
     * If [role] is null, or no result is returned for it, all users will be returned.
     *
     * @param role the possible required role for the [User]
     * @return list of [User] having the specified [role] or all [User]s otherwise.
     */
    private fun usersOfRole(role: String?): Set<User> {
        return if (role != null) {
            // Only a null answer widens to all users. An empty set is kept as is, and the task
            // then has no candidates.
            userService.usersOfRole(role) ?: userService.allUsers()
        } else {
            // No required role means every user is a candidate.
            userService.allUsers()
        }
    }
}
