/*
 * Answers paged list queries for the user tasks of one workflow step, for the authenticated user.
 * The three public entry points differ only in the assignee and date SemQL fragments they pass to
 * a shared method. That method runs inside doInTransaction for the data location and rejects
 * custom data on basket tasks. It then builds a where clause that keeps candidate tasks of
 * in-progress instances. doQueryUserTaskData resolves the workflow definition and builds a
 * SemQLSelect over the user task instance view, with fixed and custom expressions and the caller's
 * ordering. It runs the select through the SemQL query service with the username bound, and maps
 * each row to UserTaskData.
 */
package com.drarara.datahub.runtime.workflow.service.tasklist

import com.drarara.commons.util.pagination.DataPage
import com.drarara.datahub.runtime.workflow.adapter.semql.query.WorkflowSemQLQueryService
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceStatus
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope.RecordCardinality
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope.RootEntity
import com.drarara.datahub.runtime.workflow.domain.core.definition.UserTaskDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.domain.semql.WorkflowSemQLViewNames
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.WorkflowDefinitionNotFoundException
import com.drarara.datahub.runtime.workflow.service.management.UserTaskNotFoundException
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.CustomDataCriteria
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.DataPageCriteria
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.DataPageCriteria.SortCriterion
import com.drarara.datahub.runtime.workflow.service.tasklist.criteria.DataPageCriteria.SortableProperty
import com.drarara.datahub.runtime.workflow.service.tasklist.data.UserTaskData
import com.drarara.mdm.datahub.dataaccess.ExpressionSet
import com.drarara.mdm.datahub.services.query.datamgr.ILongText
import com.drarara.platform.language.semql.model.sqlgen.OrderByCriterion
import com.drarara.platform.language.semql.model.sqlgen.SelectExpressionList
import com.drarara.platform.language.semql.model.sqlgen.SemQLSelect

import java.math.BigInteger
import java.util.Date

import javax.sql.DataSource

import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.transaction.PlatformTransactionManager

/**
 * The transaction manager, authorization handler, blueprint container and data source only go to
 * AbstractWorkflowService; the two private dependencies resolve workflow definitions and run the
 * SemQL selects.
 */
class TaskListQueryServiceImpl(
    platformTransactionManager: PlatformTransactionManager,
    authorizationHandler: AuthorizationHandler,
    blueprintContainer: BlueprintContainer,
    dataSource: DataSource,
    private val workflowDefinitionProvider: WorkflowDefinitionProvider,
    private val workflowSemQLQueryService: WorkflowSemQLQueryService
) : AbstractWorkflowService(
    platformTransactionManager, authorizationHandler, blueprintContainer, dataSource
), TaskListQueryService {

    /**
     * The expressions are paths from a user task row: a StepInstance prefix reaches the step,
     * StepInstance.WorkflowInstance reaches the workflow instance, and bare names are task
     * columns; TASK_START_DATE and TASK_STARTED_DATE both hold "StartDate", so they name the same
     * column.
     */
    companion object {
        private const val WF_INSTANCE_SEMQL_EXPRESSION = "StepInstance.WorkflowInstance"
        private const val STEP_INSTANCE_SEMQL_EXPRESSION = "StepInstance"
        private const val DESCRIPTION_SEMQL_EXPRESSION =
            "StepInstance.WorkflowInstance.Description"

        private const val WORKFLOW_START_DATE_SEMQL_EXPRESSION =
            "StepInstance.WorkflowInstance.StartDate"
        private const val WORKFLOW_DUE_DATE_SEMQL_EXPRESSION =
            "StepInstance.WorkflowInstance.DueDate"
        private const val WORKFLOW_PRIORITY_SEMQL_EXPRESSION =
            "StepInstance.WorkflowInstance.Priority"
        private const val WORKFLOW_ID_SEMQL_EXPRESSION =
            "StepInstance.WorkflowInstance.ID"
        private const val WORKFLOW_INITIATOR_NAME_SEMQL_EXPRESSION =
            "StepInstance.WorkflowInstance.InitiatorName"

        private const val WORKFLOW_DEF_NAME_SEMQL_EXPRESSION =
            "StepInstance.WorkflowInstance.WorkflowDefinitionName"
        private const val WORKFLOW_STATUS_SEMQL_EXPRESSION =
            "StepInstance.WorkflowInstance.Status"
        private const val STEP_DEF_NAME_SEMQL_EXPRESSION =
            "StepInstance.StepDefinitionName"
        private const val TASK_CREATION_DATE_SEMQL_EXPRESSION =
            "CreationDate"
        private const val TASK_STARTED_DATE_SEMQL_EXPRESSION =
            "StartDate"
        private const val TASK_ID_SEMQL_EXPRESSION = "ID"
        private const val TASK_ASSIGNEE_NAME_SEMQL_EXPRESSION =
            "AssigneeName"
        private const val TASK_START_DATE_SEMQL_EXPRESSION =
            "StartDate"
        private const val TASK_END_DATE_SEMQL_EXPRESSION =
            "EndDate"
        private const val TASK_CANDIDATE_ASSIGNEES_SEMQL_EXPRESSION =
            "CandidateAssignees"

        private const val USERNAME_SEMQL_ATTRIBUTE =
            "Username"

        private const val USERNAME_SEMQL_BINDING_NAME =
            "USERNAME"

        /**
         * The ":USERNAME" placeholder is written into where clauses; doQueryUserTaskData supplies
         * its value in a map keyed by the bare binding name, without the colon.
         */
        private const val USERNAME_SEMQL_BINDING = ":$USERNAME_SEMQL_BINDING_NAME"
    }

    /**
     * Columns selected on every query, ahead of any custom expressions; doQueryUserTaskData reads
     * each one back by the same string, so dropping one turns its lookup into null and the
     * non-null casts there throw.
     */
    private val userTaskSemqlExpressions = listOfNotNull(
        TASK_ID_SEMQL_EXPRESSION,
        WORKFLOW_ID_SEMQL_EXPRESSION,
        DESCRIPTION_SEMQL_EXPRESSION,
        WORKFLOW_START_DATE_SEMQL_EXPRESSION,
        TASK_CREATION_DATE_SEMQL_EXPRESSION,
        TASK_STARTED_DATE_SEMQL_EXPRESSION,
        WORKFLOW_DUE_DATE_SEMQL_EXPRESSION,
        WORKFLOW_PRIORITY_SEMQL_EXPRESSION,
        WORKFLOW_INITIATOR_NAME_SEMQL_EXPRESSION
    )

    /**
     * Turns a sortable property into the SemQL expression to order by; buildSemQLSelect uses
     * getValue, so a property with no entry here throws NoSuchElementException. The priority case
     * ranks the string forms of LOW, NORMAL, HIGH and CRITICAL as 0 to 3, so an ascending sort
     * gives LOW, NORMAL, HIGH, CRITICAL rather than text order, and any other value ranks 4, after
     * CRITICAL.
     */
    private val userTaskPropertiesSortingMapping = mapOf(
        SortableProperty.WORKFLOW_DESCRIPTION to DESCRIPTION_SEMQL_EXPRESSION,
        SortableProperty.WORKFLOW_START_DATE to WORKFLOW_START_DATE_SEMQL_EXPRESSION,
        SortableProperty.TASK_CREATION_DATE to TASK_CREATION_DATE_SEMQL_EXPRESSION,
        SortableProperty.TASK_START_DATE to TASK_STARTED_DATE_SEMQL_EXPRESSION,
        SortableProperty.WORKFLOW_DUE_DATE to WORKFLOW_DUE_DATE_SEMQL_EXPRESSION,
        SortableProperty.WORKFLOW_PRIORITY to """
                case when $WORKFLOW_PRIORITY_SEMQL_EXPRESSION='${Priority.LOW}' THEN 0 
                when $WORKFLOW_PRIORITY_SEMQL_EXPRESSION='${Priority.NORMAL}' THEN 1 
                when $WORKFLOW_PRIORITY_SEMQL_EXPRESSION='${Priority.HIGH}' THEN 2
                when $WORKFLOW_PRIORITY_SEMQL_EXPRESSION='${Priority.CRITICAL}' THEN 3
                else 4 end
                """.trimIndent(),
        SortableProperty.WORKFLOW_INSTANCE_ID to WORKFLOW_ID_SEMQL_EXPRESSION,
        SortableProperty.WORKFLOW_INITIATOR to WORKFLOW_INITIATOR_NAME_SEMQL_EXPRESSION,
        SortableProperty.STEP_INSTANCE_ID to TASK_ID_SEMQL_EXPRESSION
    )

    override fun teamTodoUserTasksDataOfTaskDefinition(
        taskName: String,
        workflowName: String,
        dataLocationName: String,
        dataPageCriteria: DataPageCriteria,
        customDataCriteria: CustomDataCriteria?
    ) = userTasksDataOfTaskDefinition(
        taskName,
        workflowName,
        dataLocationName, dataPageCriteria,
        customDataCriteria,
        "and $TASK_ASSIGNEE_NAME_SEMQL_EXPRESSION is null"
    )

    override fun todoUserTasksDataOfTaskDefinition(
        taskName: String,
        workflowName: String,
        dataLocationName: String,
        dataPageCriteria: DataPageCriteria,
        customDataCriteria: CustomDataCriteria?
    ) = userTasksDataOfTaskDefinition(
        taskName,
        workflowName,
        dataLocationName,
        dataPageCriteria,
        customDataCriteria,
        "and $TASK_ASSIGNEE_NAME_SEMQL_EXPRESSION = $USERNAME_SEMQL_BINDING",
        "and $TASK_START_DATE_SEMQL_EXPRESSION is null"
    )

    /**
     * In progress: tasks assigned to the current user that have a start date but no end date.
     */
    override fun inProgressUserTasksDataOfTaskDefinition(
        taskName: String, workflowName: String, dataLocationName: String,
        dataPageCriteria: DataPageCriteria,
        customDataCriteria: CustomDataCriteria?
    ) = userTasksDataOfTaskDefinition(
        taskName,
        workflowName,
        dataLocationName,
        dataPageCriteria,
        customDataCriteria,
        "and $TASK_ASSIGNEE_NAME_SEMQL_EXPRESSION = $USERNAME_SEMQL_BINDING",
        """and $TASK_START_DATE_SEMQL_EXPRESSION is not null
and $TASK_END_DATE_SEMQL_EXPRESSION is null"""
    )

    private fun userTasksDataOfTaskDefinition(
        taskName: String,
        workflowName: String,
        dataLocationName: String,
        dataPageCriteria: DataPageCriteria,
        customDataCriteria: CustomDataCriteria?,
        taskAssigneeConditions: String,
        taskDateConditions: String = ""
    ) = doInTransaction(dataLocationName, true) {
        // Custom data criteria ask for record data, so the cardinality check runs first and throws
        // before any query for a basket-based task; without criteria, no definition lookup happens
        // here.
        if (customDataCriteria != null) {
            checkSingleRecordCardinality(workflowName, taskName)
        }

        // The same username is bound to :USERNAME and is also passed on to the query service.
        val currentUser = authorizationHandler.currentAuthenticatedUser()
        val username = currentUser.username

        // Single quotes are doubled so the names stay inside their SemQL string literals
        doQueryUserTaskData(
            workflowName,
            username,
            customDataCriteria, dataPageCriteria,
            """
                $WORKFLOW_DEF_NAME_SEMQL_EXPRESSION = '${workflowName.replace("'", "''")}'
                and $WORKFLOW_STATUS_SEMQL_EXPRESSION = '${WorkflowInstanceStatus.IN_PROGRESS}'
                and $STEP_DEF_NAME_SEMQL_EXPRESSION = '${taskName.replace("'", "''")}'
                and any $TASK_CANDIDATE_ASSIGNEES_SEMQL_EXPRESSION have ( $USERNAME_SEMQL_ATTRIBUTE = $USERNAME_SEMQL_BINDING )
                $taskAssigneeConditions
                $taskDateConditions
                """.trimIndent()
        )
    }

//----------------------------------------------------------------------------------------------------
// Shared utilities
//----------------------------------------------------------------------------------------------------

    private fun doQueryUserTaskData(
        workflowName: String,
        username: String,
        customDataCriteria: CustomDataCriteria?,
        pageCriteria: DataPageCriteria,
        semqlWhereCondition: String
    ): DataPage<UserTaskData> {

        // Retrieve the workflow definition
        val workflowDefinition =
            workflowDefinitionProvider.findByName(workflowName)
                ?: throw IllegalArgumentException("Unknown Workflow Definition '$workflowName'")

        // Execute the query
        val semqlResult = workflowSemQLQueryService.query(
            buildSemQLSelect(
                customDataCriteria?.selectExpressions,
                semqlWhereCondition,
                pageCriteria.orderBy
            ),
            mapOf(USERNAME_SEMQL_BINDING_NAME to username),
            workflowDefinition.dataScope,
            username,
            customDataCriteria?.dataTypeResolver,
            pageCriteria.offset,
            pageCriteria.limit
        )

        // The non-null casts on the IDs, initiator, description, workflow start date and creation
        // date throw if the row holds null. Only due date and task start date may be null.
        // userTaskCustomData keeps just the caller's custom expressions, or none when no criteria are
        // given.
        return semqlResult.withMappedElements { elt ->
            UserTaskData(
                workflowInstanceId = BigInteger.valueOf((elt[WORKFLOW_ID_SEMQL_EXPRESSION] as Number).toLong()),
                workflowInitiator = elt[WORKFLOW_INITIATOR_NAME_SEMQL_EXPRESSION] as String,
                workflowDescription = (elt[DESCRIPTION_SEMQL_EXPRESSION] as ILongText).asString,
                workflowPriority = elt[WORKFLOW_PRIORITY_SEMQL_EXPRESSION] as String,
                workflowStartDate = elt[WORKFLOW_START_DATE_SEMQL_EXPRESSION] as Date,
                workflowDueDate = elt[WORKFLOW_DUE_DATE_SEMQL_EXPRESSION] as Date?,
                stepInstanceId = BigInteger.valueOf((elt[TASK_ID_SEMQL_EXPRESSION] as Number).toLong()),
                userTaskCreationDate = elt[TASK_CREATION_DATE_SEMQL_EXPRESSION] as Date,
                userTaskStartDate = elt[TASK_STARTED_DATE_SEMQL_EXPRESSION] as Date?,
                userTaskCustomData = elt.withExpressions(
                    ExpressionSet.from(customDataCriteria?.selectExpressions ?: emptySet())
                )
            )
        }
    }

    /**
     * The select list is the fixed expressions followed by the custom ones, with null read as
     * none. Order criteria keep the caller's list order: a SemqlSortCriterion passes its
     * expression verbatim, while a UserTaskSortCriterion is translated through
     * userTaskPropertiesSortingMapping.
     */
    private fun buildSemQLSelect(
        customDataExpressions: Set<String>?,
        whereCondition: String,
        orderBy: List<SortCriterion>
    ): SemQLSelect {
        return SemQLSelect.Builder()
            .view(WorkflowSemQLViewNames.USER_TASK_INSTANCE_VIEW_NAME)
            .expressionList(
                SelectExpressionList.fromUnaliasedExpressions(
                    userTaskSemqlExpressions + customDataExpressions.orEmpty()
                )
            )
            .orderByCriteria(orderBy.map {
                // The direction of each criterion is copied as it stands; only the expression
                // source differs between the two branches.
                when (it) {
                    is SortCriterion.SemqlSortCriterion ->
                        OrderByCriterion(
                            expression = it.selectExpression,
                            asc = it.ascending
                        )
                    is SortCriterion.UserTaskSortCriterion ->
                        OrderByCriterion(
                            expression = userTaskPropertiesSortingMapping.getValue(it.property),
                            asc = it.ascending
                        )
                }
            })
            .whereCondition(whereCondition)
            .build()
    }

    /**
     * The lookups it calls throw WorkflowDefinitionNotFoundException, UserTaskNotFoundException or
     * IllegalStateException. With custom criteria, an unknown workflow therefore fails here,
     * before doQueryUserTaskData's own lookup with IllegalArgumentException. Only BASKET is
     * rejected; every other cardinality passes.
     */
    private fun checkSingleRecordCardinality(workflowName: String, taskName: String) {
        val rootEntity = rootEntityOfUserTask(findWorkflowDefinition(workflowName), taskName)
        if (rootEntity.cardinality == RecordCardinality.BASKET) {
            throw InvalidUserTaskCardinalityException("Record data are not available on Basket based User Task $taskName of Workflow $workflowName")
        }
    }

    /**
     * Takes the user task's root entity name and looks it up in the definition's data scope;
     * checkNotNull throws IllegalStateException with both names when the scope has no such entity.
     */
    private fun rootEntityOfUserTask(
        workflowDefinition: WorkflowDefinition,
        taskName: String
    ): RootEntity {
        val userTaskDefinition = findUserTaskDefinition(workflowDefinition, taskName)
        return checkNotNull(workflowDefinition.dataScope.rootEntityOfName(userTaskDefinition.rootEntityName)) {
            "Task entity ${userTaskDefinition.rootEntityName} not in DataScope ${workflowDefinition.dataScope}"
        }
    }

    /**
     * Lookup by name that turns a null result into WorkflowDefinitionNotFoundException.
     */
    private fun findWorkflowDefinition(workflowName: String): WorkflowDefinition {
        return workflowDefinitionProvider.findByName(workflowName)
            ?: throw WorkflowDefinitionNotFoundException("Workflow not found with name '$workflowName'")
    }

    /**
     * Turns a null result from getUserTaskDefinition into UserTaskNotFoundException, naming both
     * the task and the workflow.
     */
    private fun findUserTaskDefinition(
        workflowDefinition: WorkflowDefinition,
        userTaskName: String
    ): UserTaskDefinition {
        return workflowDefinition.getUserTaskDefinition(userTaskName)
                ?: throw UserTaskNotFoundException("User Task not found with name '$userTaskName' in workflow '${workflowDefinition.name}'")
    }
}
