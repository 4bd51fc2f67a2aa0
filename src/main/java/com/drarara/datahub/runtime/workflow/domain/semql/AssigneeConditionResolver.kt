/*
 * Keeps the users from a set who satisfy a SemQL assignee condition for one step instance. For
 * each chunk of users, the condition is rewritten once per user so that it refers to that user's
 * own username binding. All of a chunk's rewritten conditions are evaluated as boolean columns of
 * one singleton row from the assignee candidate view, filtered to the step instance. Users whose
 * column is true are kept, and the matches from every chunk are merged into one set. An empty user
 * set yields an empty set without any query.
 */
package com.drarara.datahub.runtime.workflow.domain.semql

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.platform.language.semql.model.sqlgen.SelectExpressionList
import com.drarara.platform.language.semql.model.sqlgen.SemQLSelect
import com.drarara.platform.language.semql.model.sqlgen.WhereCondition

/**
 * Utility class - used to resolve assignee condition
 * for a given set of users.
 *
 * Users are processed in chunks of 500, each chunk being
 * resolved by a single SemQL query.
 */
class AssigneeConditionResolver(
    private val workflowSemQLQueryService: SemQLQueryService
) {

    fun usersMatchingCondition(
        assigneeCondition: String,
        users: Set<User>,
        stepInstance: StepInstance
    ): Set<User> {
        // Indices restart at 0 in each chunk, so the binding names USERNAME_0 to USERNAME_499
        // recur across queries; for example, 1200 users give chunks of 500, 500 and 200.
        return users
            .chunked(MAX_SQL_QUERY_EXPRESSIONS) { userChunk ->
                val userChunkBindings = userChunk.mapIndexed { index, user ->
                    "$USERNAME_SEMQL_BINDING_NAME_PREFIX$index" to user.username
                }.toMap()

                // Both the step and task instance names are bound to the same step instance id, so
                // a condition may use either one.
                val bindings = userChunkBindings + mapOf(
                    "V_STEP_INSTANCE_ID" to stepInstance.stepInstanceId.id,
                    "V_TASK_INSTANCE_ID" to stepInstance.stepInstanceId.id
                )

                val userBooleanExpressions = userChunk.mapIndexed { index, _ ->
                    val usernameColumnCallReplacement = "$USERNAME_SEMQL_BINDING_PREFIX$index"
                    // Replaces each standalone word Username not preceded by a single quote with
                    // this user's binding; for example, with index 2, "Username = 'x'" becomes
                    // ":USERNAME_2 = 'x'", while a quoted 'Username literal is left as is.
                    val conditionWithoutActiveUserFunction =
                        assigneeCondition.replace(
                            """(?<!')\bUsername\b""".toRegex(),
                            usernameColumnCallReplacement
                        )

                    "case when $conditionWithoutActiveUserFunction then '1' else '0' end"
                }

                val semQLSelect = SemQLSelect(
                    WorkflowSemQLViewNames.ASSIGNEE_CANDIDATE_RESOLVER_VIEW_VIEW_NAME,
                    SelectExpressionList.fromUnaliasedExpressions(userBooleanExpressions),
                    WhereCondition("StepInstanceID=${stepInstance.stepInstanceId.id}")
                )

                // A null row becomes an empty map and fails the check below; each column value is
                // cast to Boolean, so a null or non-Boolean value throws.
                val result = workflowSemQLQueryService.queryForSingleton(
                    semQLSelect,
                    bindings,
                    stepInstance.step.workflowDefinition.dataScope
                )?.asMap()
                    .orEmpty()
                    .map { (k, v) ->
                        Pair(k, v as Boolean)
                    }
                    .toMap()

                check(result.isNotEmpty()) { "No result for single result query" }

                // Result columns are keyed by the expression text, so each user's column is found
                // by its own expression; getValue throws if that key is absent.
                userChunk.filterIndexed { index, _ ->
                    result.getValue(userBooleanExpressions[index])
                }.toSet()
            }
            .flatten()
            .toSet()
    }

    companion object {
        /**
         * Maximal number of SemQL expressions related to assignee conditions per query.
         */
        private const val MAX_SQL_QUERY_EXPRESSIONS = 500

        private const val USERNAME_SEMQL_BINDING_NAME_PREFIX = "USERNAME_"
        /**
         * The leading colon marks a named parameter, so the rewritten condition reads the binding
         * USERNAME_n from the bindings map.
         */
        private const val USERNAME_SEMQL_BINDING_PREFIX = ":$USERNAME_SEMQL_BINDING_NAME_PREFIX"
    }

}
