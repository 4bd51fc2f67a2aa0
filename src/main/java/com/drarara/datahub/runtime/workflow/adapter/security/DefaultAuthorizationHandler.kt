/*
 * Decides what the current user may see and do with workflows of the data location named in
 * DataLocationContextHolder, using the roles from SecurityContextHolder, the workflow definitions
 * of that location's logical model and the workflow tables. It answers in two ways: SQL predicate
 * fragments that callers embed in larger queries which alias the workflow instance table as WI or
 * the step instance table as SI, and direct boolean checks. Data location admins pass every admin
 * check. Other users get admin rights through a workflow's admin role, and read rights through
 * being the initiator or a user-task candidate on any step of the instance. Each call reads both
 * context holders again, so they must be populated for the current request.
 */
package com.drarara.datahub.runtime.workflow.adapter.security

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.datahub.security.ModelAuthorizationsProvider
import com.drarara.mdm.infra.security.SecurityContextHolder
import com.drarara.mdm.runtime.model.logical.IModel
import com.drarara.mdm.runtime.model.logical.workflow.ManualStartupContextDefinition
import com.drarara.mdm.runtime.model.logical.workflow.UserTask
import com.drarara.mdm.runtime.model.logical.workflow.UserTaskTransition
import com.drarara.mdm.runtime.model.logical.workflow.Workflow
import com.drarara.mdm.runtime.model.logical.workflow.WorkflowStartEvent
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate

/**
 * Keeps no state beyond its three collaborators. The model provider supplies workflow definitions,
 * the authorizations provider supplies the data-admin flag, and the JDBC template runs the
 * participant checks and the definition-name lookups.
 */
class DefaultAuthorizationHandler(
    private val logicalModelProvider: DataLocationLogicalModelProvider,
    private val modelAuthorizationsProvider: ModelAuthorizationsProvider,
    private val jdbcTemplate: NamedParameterJdbcTemplate
) : AuthorizationHandler {

    /**
     * The username is taken from the security context at call time, and a new User is built on
     * each call.
     */
    override fun currentAuthenticatedUser(): User = User(SecurityContextHolder.getUserName())

    /**
     * Builds a parenthesized predicate on alias WI: the admin filter, or the user is the
     * initiator, or the user is a candidate on any step of the instance. The caller must bind the
     * named parameter usernameBinding to the username. With "U", for example, the fragment
     * contains ":U" twice. The outer parentheses stop these "or" terms from mixing with the
     * caller's surrounding "and" conditions.
     */
    override fun createSetBasedWorkflowInstancesReadAuthorizationFilter(usernameBinding: String): String {
        return buildString {
            append("(")
            append(createSetBasedWorkflowInstancesAdminAuthorizationFilter())
            append(" or ")
            append("""
            WI.INITIATOR_NAME = :$usernameBinding
            or exists(
                select 1 from WF_STEP_INSTANCE AUTHZ_SI_
                join WF_USER_TASK_CANDIDATE AUTHZ_UTC_ on AUTHZ_UTC_.STEP_INSTANCE_ID = AUTHZ_SI_.ID
                where 
                    AUTHZ_SI_.WORKFLOW_INSTANCE_ID = WI.ID and 
                    AUTHZ_UTC_.USERNAME = :$usernameBinding
            )
            """.trimIndent())
            append(")")
        }
    }

    /**
     * Picks one of three results. A data location admin gets the tautology "1=1". A user holding
     * the admin roles of workflows A and B gets "WI.WORKFLOW_DEF_NAME in ('A', 'B')", because
     * joinToString separates items with ", ".
     */
    override fun createSetBasedWorkflowInstancesAdminAuthorizationFilter(): String {
        if (isDataLocationAdmin()) {
            return "1=1"
        } else {
            val administeredWorkflowNames = administeredWorkflowNames()
            if (administeredWorkflowNames.isNotEmpty()) {
                val workflowDefNamesInList = administeredWorkflowNames.joinToString { "'$it'" }
                return "WI.WORKFLOW_DEF_NAME in ($workflowDefNamesInList)"
            } else {
                // An empty name list yields "1=2", which matches nothing, instead of an empty "in
                // ()" list, which is not valid SQL. The participant branches of the read filter
                // then decide alone.
                return "1=2"
            }
        }
    }
    /**
     * Works like the instance read filter but on alias SI. A data location admin gets a bare
     * "1=1". Otherwise the IN clause and its trailing " or " are added only when the user
     * administers at least one workflow, so with no such workflow the fragment starts directly
     * with the first exists.
     */
    override fun createSetBasedUserTasksReadAuthorizationFilter(usernameBinding: String): String {
        if (isDataLocationAdmin()) {
            return "1=1"
        }

        return buildString {
            append("(")

            val administeredWorkflowNames = administeredWorkflowNames()
            if (administeredWorkflowNames.isNotEmpty()) {
                val workflowDefNamesInList = administeredWorkflowNames.joinToString { "'$it'" }
                append("SI.WORKFLOW_DEF_NAME in ($workflowDefNamesInList)")
                append(" or ")
            }

            // Both subqueries key on the step's workflow instance. A candidate on any step of an
            // instance can therefore read every task of that instance, not only the task they are
            // a candidate for.
            append("""
            exists(
                select 1 
                from WF_WORKFLOW_INSTANCE AUTHZ_WI_  
                where 
                    SI.WORKFLOW_INSTANCE_ID = AUTHZ_WI_.ID and 
                    AUTHZ_WI_.INITIATOR_NAME = :$usernameBinding
            )
            or exists(
                select 1 from WF_STEP_INSTANCE AUTHZ_SI_
                join WF_USER_TASK_CANDIDATE AUTHZ_UTC_ on AUTHZ_UTC_.STEP_INSTANCE_ID = AUTHZ_SI_.ID
                where 
                    AUTHZ_SI_.WORKFLOW_INSTANCE_ID = SI.WORKFLOW_INSTANCE_ID and 
                    AUTHZ_UTC_.USERNAME = :$usernameBinding
            )
            """.trimIndent())

            append(")")
        }
    }

    /**
     * If the definition name is unknown, workflowDef is null and only data location admins pass.
     * If the workflow declares an admin role, holders of that role pass as well.
     */
    override fun hasWorkflowAdminPermission(workflowDefinitionName: String): Boolean {
        val workflowDef = workflowDefinition(workflowDefinitionName)
        return if (workflowDef?.workflowAdminRole != null) {
            isInRole(workflowDef.workflowAdminRole!!) || isDataLocationAdmin()
        } else {
            isDataLocationAdmin()
        }
    }

    /**
     * The lookup throws IllegalArgumentException for an unknown instance id instead of returning
     * false.
     */
    override fun hasWorkflowAdminPermission(workflowInstanceId: WorkflowInstanceId): Boolean {
        val workflowDefinitionName = lookupWorkflowDefinitionName(workflowInstanceId)
        return hasWorkflowAdminPermission(workflowDefinitionName)
    }

    override fun hasWorkflowAdminPermission(stepInstanceId: StepInstanceId): Boolean {
        val workflowDefinitionName = lookupWorkflowDefinitionName(stepInstanceId)
        return hasWorkflowAdminPermission(workflowDefinitionName)
    }

    /**
     * Returns false when the workflow or task is unknown, or when the named step is not a user
     * task. An unknown transition name throws IllegalArgumentException. A transition without a
     * required role is open to every user. Otherwise the user needs that role or data location
     * admin rights.
     */
    override fun hasCompleteUserTaskPermission(
        workflowDefinitionName: String,
        userTaskName: String,
        transitionName: String,
    ): Boolean {
        val workflow = workflowDefinition(workflowDefinitionName)
        val task = userTaskDefinition(userTaskName, workflow) ?: return false
        val transition = transitionDefinition(transitionName, task)
        return transition.requiredRole?.let { isInRole(it) || isDataLocationAdmin() } ?: true
    }

    /**
     * Returns false when the start event is not found. Only a manual startup context carries an
     * initiator role, so any other startup context type, or a null role, allows every user to
     * start the workflow.
     */
    override fun hasStartWorkflowInstancePermission(
        workflowDefinitionName: String,
        startEventName: String,
    ): Boolean {
        val workflowDef = workflowDefinition(workflowDefinitionName)
        val startEvent = startEventDefinition(startEventName, workflowDef) ?: return false
        val requiredRole = (startEvent.startupContextDefinition as? ManualStartupContextDefinition)?.initiatorRequiredRole
        return requiredRole?.let { isInRole(it) || isDataLocationAdmin() } ?: true
    }

    /**
     * Checks only whether the user is the initiator or a candidate. Admin roles are not considered
     * here.
     */
    override fun isWorkflowInstanceParticipant(user: User, workflowInstanceId: WorkflowInstanceId): Boolean {
        val isParticipantQuery = """
select count(WI.ID) 
from 
    WF_WORKFLOW_INSTANCE WI
where
    WI.ID = :ID 
    and (
        WI.INITIATOR_NAME = :USERNAME
        or exists(
            select 1 from WF_STEP_INSTANCE AUTHZ_SI_
            join WF_USER_TASK_CANDIDATE AUTHZ_UTC_ on AUTHZ_UTC_.STEP_INSTANCE_ID = AUTHZ_SI_.ID
            where 
                AUTHZ_SI_.WORKFLOW_INSTANCE_ID = WI.ID and
                AUTHZ_UTC_.USERNAME = :USERNAME
                
        )
    )""".trimIndent()
        // A count aggregate always returns one row, so this call yields 0 instead of throwing
        // EmptyResultDataAccessException. The method is true only when the count is exactly 1.
        val count = jdbcTemplate.queryForObject(
            isParticipantQuery,
            mapOf("USERNAME" to user.username, "ID" to workflowInstanceId.id),
            Int::class.java
        )
        return count == 1
    }

    /**
     * Applies the same initiator-or-candidate rule, reached through the step's workflow instance.
     * A missing step id counts 0 and gives false.
     */
    override fun isWorkflowInstanceParticipant(user: User, stepInstanceId: StepInstanceId): Boolean {
        val isParticipantQuery = """
select count(SI.ID) 
from 
    WF_STEP_INSTANCE SI
where
    SI.ID = :ID 
    and (
        exists(
            select 1 
            from WF_WORKFLOW_INSTANCE AUTHZ_WI_  
            where 
                SI.WORKFLOW_INSTANCE_ID = AUTHZ_WI_.ID and 
                AUTHZ_WI_.INITIATOR_NAME = :USERNAME
        ) 
        or 
        exists(
            select 1 
            from WF_STEP_INSTANCE AUTHZ_SI_
            join WF_USER_TASK_CANDIDATE AUTHZ_UTC_ on AUTHZ_UTC_.STEP_INSTANCE_ID = AUTHZ_SI_.ID
            where 
                AUTHZ_SI_.WORKFLOW_INSTANCE_ID = SI.WORKFLOW_INSTANCE_ID and 
                AUTHZ_UTC_.USERNAME = :USERNAME
        )
    )""".trimIndent()
        val count = jdbcTemplate.queryForObject(
            isParticipantQuery,
            mapOf("USERNAME" to user.username, "ID" to stepInstanceId.id),
            Int::class.java
        )
        return count == 1
    }

    /**
     * Resolves the model for the data location named in the current context at each call, so
     * results follow any context switch.
     */
    private fun logicalModel(): IModel {
        return logicalModelProvider.getLogicalModel(DataLocationName.valueOf(DataLocationContextHolder.getContext().dataLocationName))
    }

    /**
     * Asks the provider again on each call, passing all roles of the current user for the current
     * data location.
     */
    private fun isDataLocationAdmin(): Boolean {
        return modelAuthorizationsProvider.getLogicalModelAuthorizations(
            DataLocationName.valueOf(DataLocationContextHolder.getContext().dataLocationName),
            SecurityContextHolder.getUserRoles()
        ).isDataAdmin
    }

    private fun isInRole(role: String): Boolean {
        return SecurityContextHolder.getUserRoles().contains(role)
    }

    /**
     * Skips workflows that declare no admin role, so these never appear in the admin IN lists.
     */
    private fun administeredWorkflowNames() = logicalModel().getWorkflows().values.mapNotNull { workflow ->
        workflow.workflowAdminRole?.let { adminRole ->
            if (isInRole(adminRole)) {
                workflow.name
            } else {
                null
            }
        }
    }

    private fun lookupWorkflowDefinitionName(workflowInstanceId: WorkflowInstanceId): String {
        val workflowDefNameQuery = "select WORKFLOW_DEF_NAME from WF_WORKFLOW_INSTANCE where ID = :ID"
        // a missing row is reported as IllegalArgumentException
        try {
            // If the WORKFLOW_DEF_NAME column is NULL, the !! raises NullPointerException, which
            // the catch below does not turn into IllegalArgumentException.
            return jdbcTemplate.queryForObject(
                workflowDefNameQuery,
                mapOf("ID" to workflowInstanceId.id),
                String::class.java
            )!!
        } catch (e: EmptyResultDataAccessException) {
            throw IllegalArgumentException("No matching workflow instance found for id '$workflowInstanceId'")
        }
    }

    private fun lookupWorkflowDefinitionName(stepInstanceId: StepInstanceId): String {
        val workflowDefNameQuery = "select WORKFLOW_DEF_NAME from WF_STEP_INSTANCE where ID = :ID"
        // a missing row is reported as IllegalArgumentException
        try {
            // A step row whose WORKFLOW_DEF_NAME is NULL raises NullPointerException through !! in
            // the same way.
            return jdbcTemplate.queryForObject(
                workflowDefNameQuery,
                mapOf("ID" to stepInstanceId.id),
                String::class.java
            )!!
        } catch (e: EmptyResultDataAccessException) {
            throw IllegalArgumentException("No matching step instance found for id '$stepInstanceId'")
        }
    }

    /**
     * Get the [Workflow] definition for the provided [name]
     */
    private fun workflowDefinition(name: String): Workflow? =
        logicalModel().getWorkflow(name)

    /**
     * Get the [UserTask] definition for the provided [name].
     *
     * Note: if the [name] passes to a definition which is not an [UserTask]
     * (may be an other [Step] type), this method returns null.
     */
    private fun userTaskDefinition(name: String, workflow: Workflow?): UserTask? =
        workflow?.getAllSteps()?.find { it.name == name } as? UserTask

    /**
     * Get the [UserTaskTransition] definition for the provided [name].
     *
     * @throws IllegalArgumentException if the [name] is not resolved to an existing [UserTaskTransition] definition.
     */
    private fun transitionDefinition(name: String, userTask: UserTask): UserTaskTransition =
        (userTask.outgoingTransitions.find { it.name == name } as? UserTaskTransition)
            ?: throw IllegalArgumentException("no matching transition definition for name '$name'")

    /**
     * Get the [WorkflowStartEvent] definition for the provided [name].
     *
     * Note: if the [name] passes to a definition which is not an [WorkflowStartEvent]
     * (may be an other [Step] type), this method returns null.
     */
    private fun startEventDefinition(name: String, workflow: Workflow?): WorkflowStartEvent? =
        workflow?.getAllSteps()?.find { it.name == name } as? WorkflowStartEvent
}
