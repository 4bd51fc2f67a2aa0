/*
 * Reads user-task step instances for the workflow runtime, joining each step instance row to its
 * workflow instance and turning rows into UserTaskData or a root-entity record summary. List and
 * count requests build SQL from a UserTaskCriteria in three parts: a fixed select, a where clause
 * made of an authorization filter plus one condition per set criterion, and an optional order by.
 * buildParamMap supplies every named parameter these queries use. Single-task lookups reuse the
 * same select restricted by ID and check participant or admin rights in code rather than in SQL.
 * Status filtering and status sorting share the SQL conditions in the companion, which mirror the
 * in-code rules of getUserTaskStatus.
 */
package com.drarara.datahub.runtime.workflow.service.management

import com.drarara.commons.sql.pagination.DataPageJdbcHelper
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.commons.util.pagination.DataPage
import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.definition.ParallelBranch
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.StepType
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.core.definition.labels.LabelResolutionService
import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummarizer
import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummary
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.AuthorizationException
import com.drarara.datahub.runtime.workflow.service.management.WorkflowInstanceQueryServiceImpl.Companion.toSqlCaseWhens
import com.drarara.datahub.runtime.workflow.service.management.criteria.UserTaskCriteria
import com.drarara.datahub.runtime.workflow.service.management.data.UserTaskData
import com.drarara.datahub.runtime.workflow.service.management.data.UserTaskStatus
import com.drarara.datahub.runtime.workflow.service.management.data.WorkflowExtendedStatus
import com.drarara.mdm.core.domain.EntityName

import java.sql.ResultSet
import java.util.Locale

import javax.sql.DataSource

import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.RowMapper
import org.springframework.transaction.PlatformTransactionManager

/**
 * Each public call runs its JDBC work inside doInTransaction for the given data location, and
 * templates are created per call from the injected DataSource.
 */
class UserTaskQueryServiceImpl(
    platformTransactionManager: PlatformTransactionManager,
    authorizationHandler: AuthorizationHandler,
    blueprintContainer: BlueprintContainer,
    private val dataSource: DataSource,
    private val workflowDefinitionProvider: WorkflowDefinitionProvider,
    private val labelResolutionService: LabelResolutionService,
    private val rootEntityRecordSummarizer: RootEntityRecordSummarizer
) : AbstractWorkflowService(platformTransactionManager, authorizationHandler, blueprintContainer, dataSource), UserTaskQueryService {

    /**
     * Runs the filtered, ordered select through DataPageJdbcHelper with the criteria's offset and
     * limit. The list and the count agree only while both use buildUserTaskQueryWhereClause and
     * buildParamMap.
     */
    override fun userTasksDataOfCriteria(criteria: UserTaskCriteria, dataLocationName: String, locale: Locale): DataPage<UserTaskData> {
        return doInTransaction(dataLocationName, true) {
            dataPageQueryHelper().queryForDataPage(buildUserTaskQuery(criteria), buildParamMap(criteria), userTaskDataRowMapper(locale), criteria.offset, criteria.limit)
        }
    }

    /**
     * Uses the same where clause and parameters as the list query but no order by. count(*) always
     * yields one row, which is why the result is unwrapped with !!.
     */
    override fun countUserTasksDataOfCriteria(criteria: UserTaskCriteria, dataLocationName: String): Long {
        return doInTransaction(dataLocationName, true) {
            namedParameterJdbcTemplate().queryForObject(buildCountUserTaskQuery(criteria), buildParamMap(criteria), Long::class.javaPrimitiveType)!!
        }
    }

    /**
     * The by-ID select carries no set-based authorization filter, so access is checked in code
     * after mapping. The caller must take part in the workflow instance or administer the
     * workflow, or AuthorizationException is thrown.
     */
    override fun userTaskDataOfId(stepInstanceId: StepInstanceId, dataLocationName: String, locale: Locale): UserTaskData {
        return doInTransaction(dataLocationName, true) {
            try {
                // When no row exists, queryForObject throws EmptyResultDataAccessException, which
                // is caught below; the elvis branch only covers a mapper that returns null. The
                // row is fully mapped, candidate query included, before the authorization check
                // runs.
                val data = namedParameterJdbcTemplate().queryForObject(SELECT_USER_TASK_BY_ID, mapOf("ID" to stepInstanceId.id), userTaskDataRowMapper(locale))
                    ?: throw UserTaskNotFoundException("User Tasks not found with id '" + stepInstanceId.id + "'")
                checkUserAuthorization(data.workflowInfoData.workflowName, stepInstanceId)
                data
            } catch (e: EmptyResultDataAccessException) {
                throw UserTaskNotFoundException("User Task not found for id '" + stepInstanceId.id + "'")
            }
        }
    }

    /**
     * Authorization is checked inside the row mapper before summarize is called, so an
     * unauthorized caller never reaches the summarizer.
     */
    override fun userTaskRootEntityRecordSummaryOfStepInstanceId(stepInstanceId: StepInstanceId, dataLocationName: String, locale: Locale) = doInTransaction(dataLocationName, true) {
        try {
            namedParameterJdbcTemplate().queryForObject(
                SELECT_USER_TASK_BY_ID,
                mapOf("ID" to stepInstanceId.id),
                RowMapper { rs: ResultSet, rowNum: Int ->
                    val workflowName = rs.getString(WORKFLOW_DEF_NAME)
                    val taskName = rs.getString(STEP_NAME)
                    val currentDataSetHandle = DataSetHandle(rs.getBigDecimal(CURR_DATASET_LOAD_ID))
                    checkUserAuthorization(workflowName!!, stepInstanceId)
                    val workflowDefinition = findWorkflowDefinition(workflowName)
                    val userTaskDefinition = workflowDefinition?.getUserTaskDefinition(taskName!!)
                    // If either the workflow definition or the named user task definition cannot
                    // be found, an empty summary (empty list, count 0) is returned instead of an
                    // error.
                    if (workflowDefinition != null && userTaskDefinition != null) {
                        // Summarizes using the task definition's root entity name, the data set
                        // handle read from CURR_DATASET_LOAD_ID and the workflow's data scope.
                        return@RowMapper rootEntityRecordSummarizer.summarize(userTaskDefinition.rootEntityName, currentDataSetHandle, workflowDefinition.dataScope, 3)
                    } else {
                        return@RowMapper RootEntityRecordSummary(EntityName.valueOf(""), emptyList(), 0)
                    }
                }
            )!!
        } catch (e: EmptyResultDataAccessException) {
            throw UserTaskNotFoundException("User Task not found for id '" + stepInstanceId + "'")
        }
    }

    /**
     * Binds every named parameter that any query variant may reference, whether or not the
     * matching criterion is set, because NamedParameterJdbcTemplate ignores entries the SQL does
     * not use. For example, workflowDescriptionLike "invoice" becomes "%invoice%", which is
     * matched case-insensitively by upper(WI.DESCRIPTION) like upper(:DESCRIPTION).
     */
    private fun buildParamMap(criteria: UserTaskCriteria): Map<String, Any?> {
        val workflowInstanceId = criteria.workflowInstanceId
        val workflowDescriptionLike = criteria.workflowDescriptionLike
        val descriptionLike = workflowDescriptionLike?.let { "%$it%" }

        // IS_KILLED and NOT_KILLED are always bound through the dialect's boolean converter,
        // because status conditions use them in both the where clause and the TASK_STATUS sort
        // expression. CURRENT_AUTHENTICATED_USER feeds the authorization filter that starts every
        // list and count where clause.
        return mapOf(
            START_APP_NAME to criteria.startupApplicationName,
            WORKFLOW_INSTANCE_ID to workflowInstanceId?.id,
            WORKFLOW_DEF_NAME to criteria.workflowName,
            DESCRIPTION to descriptionLike,
            STEP_NAME to criteria.stepName,
            USER_TASK_SELECTED_TRANSITION to criteria.selectedTransitionName,
            USER_TASK_START_DATE_AFTER to criteria.startDateAfter,
            USER_TASK_START_DATE_BEFORE to criteria.startDateBefore,
            USER_TASK_END_DATE_AFTER to criteria.endDateAfter,
            USER_TASK_END_DATE_BEFORE to criteria.endDateBefore,
            USER_TASK_ASSIGNEE to criteria.assigneeIn,
            USER_TASK_CANDIDATE to criteria.candidateIn,
            IS_KILLED to dbType.dialect.booleanConverter().convertToDB(true),
            NOT_KILLED to dbType.dialect.booleanConverter().convertToDB(false),
            CURRENT_AUTHENTICATED_USER to authorizationHandler.currentAuthenticatedUser().username
        )
    }

    /**
     * Passes when the current user takes part in the workflow instance of the step or holds admin
     * permission for the named workflow; otherwise it throws AuthorizationException.
     */
    private fun checkUserAuthorization(workflowName: String, stepInstanceId: StepInstanceId) {
        val currentAuthenticatedUser = authorizationHandler.currentAuthenticatedUser()
        if (!authorizationHandler.isWorkflowInstanceParticipant(currentAuthenticatedUser, stepInstanceId)
            && !authorizationHandler.hasWorkflowAdminPermission(workflowName)
        ) {
            throw AuthorizationException("Current authenticated user does not have authorization for User Task with id '" + stepInstanceId.id + "'")
        }
    }

    /**
     * Labels for the workflow, step, selected transition and parallel branch come from
     * LabelResolutionService, and each falls back to the raw name when its definition element is
     * missing. For example, a workflow 'W' unknown to the provider gets workflow label 'W' and no
     * step, so its task label equals the step name.
     */
    private fun userTaskDataRowMapper(locale: Locale) = RowMapper { rs: ResultSet, _: Int ->
        val workflowName = rs.getString(WORKFLOW_DEF_NAME)
        // WORKFLOW_DEF_NAME and STEP_NAME are assumed non-null; a null value makes !! throw
        // NullPointerException during mapping.
        val workflowDefinition = findWorkflowDefinition(workflowName!!)
        val taskName = rs.getString(STEP_NAME)
        val step = workflowDefinition?.let { findStep(it, taskName!!) }
        val taskLabel = step?.let { labelResolutionService.resolve(it, locale) } ?: taskName
        val workflowLabel = workflowDefinition?.let { labelResolutionService.resolve(it, locale) } ?: workflowName
        val selectedTransitionName = rs.getString(USER_TASK_SELECTED_TRANSITION)
        // The transition is looked up only when one was selected and the step was found. Otherwise
        // the label stays the raw selected name, which may be null.
        val transition = if (selectedTransitionName != null && step != null) step.getOutgoingTransition(selectedTransitionName) else null
        val selectedTransitionLabel = transition?.let { labelResolutionService.resolve(it, locale) } ?: selectedTransitionName

        val stepInstanceId = StepInstanceId(rs.getBigDecimal(ID))
        val workflowInfo = UserTaskData.WorkflowInfoData(
            WorkflowInstanceId(rs.getBigDecimal(WORKFLOW_INSTANCE_ID)),
            workflowName, workflowLabel, rs.getString(DESCRIPTION), getWorkflowExtendedStatus(rs), rs.getString(PRIORITY)
        )

        // findUserTaskCandidates issues one extra query per mapped row, so a page of n tasks costs
        // n+1 queries.
        UserTaskData(
            stepInstanceId,
            workflowInfo,
            taskName!!, taskLabel!!,
            rs.getString(USER_TASK_COMPONENT_ID)?.let { UserTaskData.InteractionComponentRefData(rs.getString(USER_TASK_COMPONENT_TYPE), it) },
            rs.getString(USER_TASK_ASSIGNEE),
            findUserTaskCandidates(stepInstanceId),
            rs.getTimestamp(USER_TASK_CREATE_DATE),
            rs.getTimestamp(USER_TASK_START_DATE),
            rs.getTimestamp(USER_TASK_END_DATE),
            selectedTransitionName, selectedTransitionLabel,
            getUserTaskStatus(rs),
            mapBranchInfoData(rs, step, locale)
        )
    }

    /**
     * Calling wasNull after getString yields null for tasks outside any parallel branch. With a
     * known step, the step's container must be a ParallelBranch or the cast throws
     * ClassCastException. Without a step, the branch name doubles as its label.
     */
    private fun mapBranchInfoData(rs: ResultSet, step: Step?, locale: Locale): UserTaskData.BranchInfoData? {
        val branchName = rs.getString(PARENT_BRANCH_NAME)
        if (rs.wasNull()) return null
        if (step != null) {
            val parallelBranch = step.container as ParallelBranch
            return UserTaskData.BranchInfoData(branchName!!, labelResolutionService.resolve(parallelBranch, locale))
        } else {
            return UserTaskData.BranchInfoData(branchName!!, branchName)
        }
    }

    /**
     * Killed wins first; otherwise the assignee, start date and end date pick the stage, matching
     * UserTaskStatus.toSqlCondition. For example, assignee 'bob' with a start date and no end date
     * gives STARTED. A start date without an assignee matches no rule, so error() throws
     * IllegalStateException.
     */
    private fun getUserTaskStatus(rs: ResultSet): UserTaskStatus {
        val userTaskId = rs.getBigDecimal(ID)
        val isKilled = rs.getBoolean(KILLED)
        val assignee = rs.getString(USER_TASK_ASSIGNEE)
        val startDate = rs.getTimestamp(USER_TASK_START_DATE)
        val endDate = rs.getTimestamp(USER_TASK_END_DATE)

        return when {
            isKilled -> UserTaskStatus.KILLED
            assignee == null && startDate == null && endDate == null -> UserTaskStatus.UNASSIGNED
            assignee != null && startDate == null && endDate == null -> UserTaskStatus.ASSIGNED
            assignee != null && startDate != null && endDate == null -> UserTaskStatus.STARTED
            assignee != null && startDate != null && endDate != null -> UserTaskStatus.COMPLETED
            else -> error("Unknown status for UserTask with id $userTaskId")
        }
    }

    /**
     * Appends '_WITH_ERRORS' when HAS_ERRORS is true, then resolves the enum by name; for example,
     * STATUS 'S' with errors resolves 'S_WITH_ERRORS'. HAS_ERRORS reflects only the WF_ERROR rows
     * of this step instance. A name with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    private fun getWorkflowExtendedStatus(rs: ResultSet): WorkflowExtendedStatus {
        val errorSuffix = if (rs.getBoolean(HAS_ERRORS)) "_WITH_ERRORS" else ""
        return WorkflowExtendedStatus.valueOf(rs.getString(STATUS) + errorSuffix)
    }

    /**
     * Returns the distinct, non-null candidate usernames for the step; when there are no rows, the
     * result is an empty set.
     */
    private fun findUserTaskCandidates(stepInstanceId: StepInstanceId): Set<String> {
        try {
            return namedParameterJdbcTemplate().queryForList(
                """
                select USERNAME 
                from $WF_USER_TASK_CANDIDATE
                where $STEP_INSTANCE_ID = :$STEP_INSTANCE_ID
                """.trimIndent(),
                mapOf(STEP_INSTANCE_ID to stepInstanceId.id),
                String::class.java
            ).filterNotNull().toSet()
        } catch (e: EmptyResultDataAccessException) {
            return setOf()
        }
    }

    /**
     * A missing definition is only logged at debug level, and callers treat null as a signal to
     * fall back to raw names.
     */
    private fun findWorkflowDefinition(workflowName: String): WorkflowDefinition? {
        val workflowDefinition = workflowDefinitionProvider.findByName(workflowName)
        if (workflowDefinition == null) {
            logger.debug("Workflow Definition '$workflowName' not found")
        }
        return workflowDefinition
    }

    private fun findStep(workflowDefinition: WorkflowDefinition, stepName: String): Step? {
        val step: Step? = workflowDefinition.findStep(stepName)
        if (step == null) {
            logger.debug("Step '" + stepName + "' not found in Workflow Definition '" + workflowDefinition.name + "'")
        }
        return step
    }

    /**
     * The base select already ends in a where clause, so every added condition starts with ' and
     * '. The order by is appended last.
     */
    private fun buildUserTaskQuery(criteria: UserTaskCriteria): String {
        val queryBuilder = StringBuilder(SELECT_USER_TASKS)
        queryBuilder.append(buildUserTaskQueryWhereClause(criteria))
        queryBuilder.append(buildUserTaskQueryOrderBy(criteria))
        return queryBuilder.toString()
    }

    /**
     * Adds no order by or paging, so it counts all rows that match the same filters.
     */
    private fun buildCountUserTaskQuery(criteria: UserTaskCriteria): String {
        val queryBuilder = StringBuilder(SELECT_COUNT_USER_TASKS)
        queryBuilder.append(buildUserTaskQueryWhereClause(criteria))
        return queryBuilder.toString()
    }

    private fun buildUserTaskQueryWhereClause(criteria: UserTaskCriteria): String {
        val whereBuilder = StringBuilder()
        // The read authorization filter is always the first condition. It receives the parameter
        // name CURRENT_AUTHENTICATED_USER, which buildParamMap binds to the current username.
        whereBuilder.append(" and ").append(authorizationHandler.createSetBasedUserTasksReadAuthorizationFilter(CURRENT_AUTHENTICATED_USER))

        // Each optional condition below references a parameter name that buildParamMap binds from
        // the same criterion, so a new criterion needs changes in both places.
        if (criteria.workflowInstanceId != null) {
            whereBuilder.append(" and SI.").append(WORKFLOW_INSTANCE_ID).append(" = :").append(WORKFLOW_INSTANCE_ID)
        }
        if (criteria.workflowName != null) {
            whereBuilder.append(" and SI.").append(WORKFLOW_DEF_NAME).append(" = :").append(WORKFLOW_DEF_NAME)
        }
        if (criteria.workflowDescriptionLike != null) {
            whereBuilder.append(" and upper(WI.DESCRIPTION) like upper(:DESCRIPTION) ")
        }
        if (criteria.startupApplicationName != null) {
            whereBuilder.append(" and WI.").append(START_APP_NAME).append(" = :").append(START_APP_NAME)
        }
        if (criteria.stepName != null) {
            whereBuilder.append(" and SI.").append(STEP_NAME).append(" = :").append(STEP_NAME)
        }
        if (criteria.selectedTransitionName != null) {
            whereBuilder.append(" and SI.").append(USER_TASK_SELECTED_TRANSITION).append(" = :").append(USER_TASK_SELECTED_TRANSITION)
        }
        // Date bounds are exclusive, so a task started exactly at startDateAfter is not returned.
        if (criteria.startDateAfter != null) {
            whereBuilder.append(" and SI.").append(USER_TASK_START_DATE).append(" > :").append(USER_TASK_START_DATE_AFTER)
        }
        if (criteria.startDateBefore != null) {
            whereBuilder.append(" and SI.").append(USER_TASK_START_DATE).append(" < :").append(USER_TASK_START_DATE_BEFORE)
        }
        if (criteria.endDateAfter != null) {
            whereBuilder.append(" and SI.").append(USER_TASK_END_DATE).append(" > :").append(USER_TASK_END_DATE_AFTER)
        }
        if (criteria.endDateBefore != null) {
            whereBuilder.append(" and SI.").append(USER_TASK_END_DATE).append(" < :").append(USER_TASK_END_DATE_BEFORE)
        }
        // NamedParameterJdbcTemplate expands the collection value into the in list. An empty
        // assignee list adds no condition at all.
        if (criteria.assigneeIn.isNotEmpty()) {
            whereBuilder.append(" and SI.").append(USER_TASK_ASSIGNEE).append(" in (:").append(USER_TASK_ASSIGNEE).append(")")
        }
        // Keeps a task when at least one of its WF_USER_TASK_CANDIDATE rows has a username in
        // candidateIn.
        if (criteria.candidateIn.isNotEmpty()) {
            whereBuilder.append(" and exists (\n").append(" select 1 from ").append(WF_USER_TASK_CANDIDATE).append(" UTC \n").append(" where UTC.").append(STEP_INSTANCE_ID).append(" = SI.").append(ID).append(" \n")
                .append("   and UTC.").append(USERNAME).append(" IN (:").append(USER_TASK_CANDIDATE).append(")\n").append("            )")
        }

        // Status filters are OR-ed inside one parenthesised group; for example, [ASSIGNED,
        // STARTED] adds ' and ( <assigned> or  <started>)'.
        if (criteria.statusIn.isNotEmpty()) {
            whereBuilder.append(" and (")
            criteria.statusIn.forEachIndexed { i, status ->
                if (i > 0) whereBuilder.append(" or ")
                whereBuilder.append(" ").append(status.toSqlCondition())
            }
            whereBuilder.append(")")
        }
        return whereBuilder.toString()
    }

    /**
     * Sorts are joined with ', ' after ' order by '. For example, STEP_NAME ascending then
     * CREATE_DATE descending gives ' order by SI.STEP_NAME ASC, SI.USER_TASK_CREATE_DATE DESC'.
     * With no sorts, no order by clause is added.
     */
    private fun buildUserTaskQueryOrderBy(criteria: UserTaskCriteria): String {
        val orderBy = criteria.orderBy
        return if (orderBy.isNotEmpty()) {
            orderBy.joinToString(prefix = " order by ") { it.toSql() }
        } else ""
    }

    /**
     * Task status, workflow status and priority sort by a case expression that ranks rows by enum
     * order, while the other properties sort by a column. The when is exhaustive, so a new
     * SortableProperty must be handled here.
     */
    private fun UserTaskCriteria.PropertySort.toSql(): String {
        val sqlOrder = when (this.sortableProperty) {
            UserTaskCriteria.SortableProperty.STEP_NAME -> "SI.STEP_NAME"
            UserTaskCriteria.SortableProperty.STEP_INSTANCE_ID -> "SI.ID"
            UserTaskCriteria.SortableProperty.WORKFLOW_INSTANCE_ID -> "SI.WORKFLOW_INSTANCE_ID"
            UserTaskCriteria.SortableProperty.WORKFLOW_NAME -> "SI.WORKFLOW_DEF_NAME"
            UserTaskCriteria.SortableProperty.ASSIGNEE -> "SI.USER_TASK_ASSIGNEE"
            UserTaskCriteria.SortableProperty.CREATE_DATE -> "SI.USER_TASK_CREATE_DATE"
            UserTaskCriteria.SortableProperty.START_DATE -> "SI.USER_TASK_START_DATE"
            UserTaskCriteria.SortableProperty.END_DATE -> "SI.USER_TASK_END_DATE"
            UserTaskCriteria.SortableProperty.SELECTED_TRANSITION_NAME -> "SI.USER_TASK_SELECTED_TRANSITION"
            // This case expression references :NOT_KILLED and :IS_KILLED, which is why
            // buildParamMap binds them on every call.
            UserTaskCriteria.SortableProperty.TASK_STATUS -> UserTaskStatus.values().toSqlCaseWhens()
            UserTaskCriteria.SortableProperty.WORKFLOW_STATUS -> WorkflowExtendedStatus.values().toSqlCaseWhens()
            UserTaskCriteria.SortableProperty.WORKFLOW_DESCRIPTION -> "WI.DESCRIPTION"
            UserTaskCriteria.SortableProperty.WORKFLOW_PRIORITY -> Priority.values().toSqlCaseWhens()
        }
        val sqlDirection = this.sortDirection()
        return "$sqlOrder $sqlDirection"
    }

    private fun UserTaskCriteria.PropertySort.sortDirection() = if (this.ascending) "ASC" else "DESC"

    /**
     * A new template and paging helper are built on every call from the same DataSource.
     */
    private fun namedParameterJdbcTemplate() = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)

    private fun dataPageQueryHelper() = DataPageJdbcHelper(dataSource)

    /**
     * Several parameter names are the column names themselves, so the SQL builders, buildParamMap
     * and the row mappers must all use these same constants.
     */
    companion object {
        const val WF_WORKFLOW_INSTANCE = "WF_WORKFLOW_INSTANCE"
        const val PRIORITY = "PRIORITY"
        const val DESCRIPTION = "DESCRIPTION"
        const val STATUS = "STATUS"
        const val HAS_ERRORS = "HAS_ERRORS"

        // Feeds HAS_ERROR_EXPRESSION, which yields 1 when any WF_ERROR row references the step
        // instance and is aliased HAS_ERRORS for getWorkflowExtendedStatus.
        private val EXISTS_STEP_WITH_ERROR = "exists (select 1 from WF_ERROR WE \n        where WE.STEP_INSTANCE_ID = SI.ID)"
        private val HAS_ERROR_EXPRESSION = """
            (case when $EXISTS_STEP_WITH_ERROR then 1 else 0 end) as HAS_ERRORS
            """.trimIndent()

        const val START_APP_NAME = "START_APP_NAME"
        const val WF_STEP_INSTANCE = "WF_STEP_INSTANCE"
        const val WORKFLOW_DEF_NAME = "WORKFLOW_DEF_NAME"
        const val ID = "ID"
        const val WORKFLOW_INSTANCE_ID = "WORKFLOW_INSTANCE_ID"
        const val STEP_NAME = "STEP_NAME"
        const val STEP_TYPE = "STEP_TYPE"
        const val KILLED = "KILLED"
        const val IS_KILLED = "IS_KILLED"
        const val NOT_KILLED = "NOT_KILLED"
        private const val WF_ERROR = "WF_ERROR"
        const val USER_TASK_CREATE_DATE = "USER_TASK_CREATE_DATE"
        const val USER_TASK_SELECTED_TRANSITION = "USER_TASK_SELECTED_TRANSITION"
        const val USER_TASK_ASSIGNEE = "USER_TASK_ASSIGNEE"
        const val USER_TASK_START_DATE = "USER_TASK_START_DATE"
        const val USER_TASK_START_DATE_AFTER = "USER_TASK_START_DATE_AFTER"
        const val USER_TASK_START_DATE_BEFORE = "USER_TASK_START_DATE_BEFORE"
        const val USER_TASK_END_DATE = "USER_TASK_END_DATE"
        const val USER_TASK_END_DATE_AFTER = "USER_TASK_END_DATE_AFTER"
        const val USER_TASK_END_DATE_BEFORE = "USER_TASK_END_DATE_BEFORE"
        const val USER_TASK_COMPONENT_ID = "USER_TASK_COMPONENT_ID"
        const val USER_TASK_COMPONENT_TYPE = "USER_TASK_COMPONENT_TYPE"
        const val CURR_DATASET_LOAD_ID = "CURR_DATASET_LOAD_ID"
        const val WF_USER_TASK_CANDIDATE = "WF_USER_TASK_CANDIDATE"
        const val STEP_INSTANCE_ID = "STEP_INSTANCE_ID"
        const val USERNAME = "USERNAME"
        const val USER_TASK_CANDIDATE = "USER_TASK_CANDIDATE"
        const val PARENT_BRANCH_NAME = "PARENT_BRANCH_NAME"
        const val CURRENT_AUTHENTICATED_USER = "CURRENT_AUTHENTICATED_USER"

        private const val ASSIGNED_CONDITION = "SI.$USER_TASK_ASSIGNEE is not null"
        private const val NOT_ASSIGNED_CONDITION = "SI.$USER_TASK_ASSIGNEE is null"
        private const val NOT_STARTED_CONDITION = "SI.$USER_TASK_START_DATE is null"
        private const val STARTED_CONDITION = "SI.$USER_TASK_START_DATE is not null"
        private const val NOT_COMPLETED_CONDITION = "SI.$USER_TASK_END_DATE is null"
        private const val COMPLETED_CONDITION = "SI.$USER_TASK_END_DATE is not null"
        // Compares against a bound parameter rather than a literal so that the dialect's boolean
        // representation, converted in buildParamMap, is used.
        private const val NOT_KILLED_CONDITION = "SI.$KILLED = :$NOT_KILLED"

        // Each non-killed status also requires the task not to be killed, so no row that matches
        // KILLED can match another status.
        fun UserTaskStatus.toSqlCondition(): String {
            return when (this) {
                UserTaskStatus.UNASSIGNED -> "$NOT_ASSIGNED_CONDITION and $NOT_STARTED_CONDITION and $NOT_COMPLETED_CONDITION and $NOT_KILLED_CONDITION"
                UserTaskStatus.ASSIGNED -> "$ASSIGNED_CONDITION and $NOT_STARTED_CONDITION and $NOT_COMPLETED_CONDITION and $NOT_KILLED_CONDITION"
                UserTaskStatus.STARTED -> "$ASSIGNED_CONDITION and $STARTED_CONDITION and $NOT_COMPLETED_CONDITION and $NOT_KILLED_CONDITION"
                UserTaskStatus.COMPLETED -> "$ASSIGNED_CONDITION and $STARTED_CONDITION and $COMPLETED_CONDITION and $NOT_KILLED_CONDITION"
                UserTaskStatus.KILLED -> "$KILLED = :$IS_KILLED"
            }
        }

        // Builds ' case  when <cond> then <order> ... else <size> end '. SQL takes the first
        // matching when, and rows that match none get the array size, which is 5 for the five
        // UserTaskStatus values.
        fun Array<UserTaskStatus>.toSqlCaseWhens(): String {
            return joinToString(" ", prefix = " case ", postfix = " else $size end ") { status ->
                " when " + status.toSqlCondition() + " then " + status.order
            }
        }

        // These names must match the column labels read by the row mappers, and the select
        // prefixes them with SI.
        private val USER_TASK_SELECT_COLUMNS = listOf(
            ID, WORKFLOW_INSTANCE_ID, WORKFLOW_DEF_NAME,
            STEP_NAME, PARENT_BRANCH_NAME,
            USER_TASK_COMPONENT_ID, USER_TASK_COMPONENT_TYPE, USER_TASK_ASSIGNEE,
            USER_TASK_CREATE_DATE, USER_TASK_START_DATE, USER_TASK_END_DATE, USER_TASK_SELECTED_TRANSITION, KILLED, CURR_DATASET_LOAD_ID
        )
        private val WORKFLOW_INSTANCE_SELECT_COLUMNS = listOf(DESCRIPTION, PRIORITY, STATUS)

        // Selects only user-task step instances that have a create date, joined to their workflow
        // instance. Both the list and the by-ID queries start from this text.
        private val SELECT_USER_TASKS = """
            select
                ${USER_TASK_SELECT_COLUMNS.joinToString { "SI.$it" }},
                ${WORKFLOW_INSTANCE_SELECT_COLUMNS.joinToString { "WI.$it" }},
                $HAS_ERROR_EXPRESSION
            from $WF_STEP_INSTANCE SI
            join $WF_WORKFLOW_INSTANCE WI on WI.ID = SI.WORKFLOW_INSTANCE_ID
            where SI.$STEP_TYPE = '${StepType.USER_TASK}'
              and SI.$USER_TASK_CREATE_DATE is not null
            """.trimIndent()

        // Uses the same from and where as SELECT_USER_TASKS so that counts match the list query.
        private val SELECT_COUNT_USER_TASKS = """
            select count(*)
            from $WF_STEP_INSTANCE SI
            join $WF_WORKFLOW_INSTANCE WI on WI.ID = SI.WORKFLOW_INSTANCE_ID
            where SI.$STEP_TYPE = '${StepType.USER_TASK}'
              and SI.$USER_TASK_CREATE_DATE is not null
            """.trimIndent()

        private const val STEP_INSTANCE_ID_CONDITION = "and SI.$ID = :$ID"

        // Appends 'and SI.ID = :ID' to the list select, and callers bind the key 'ID'. The
        // authorization filter is not part of this text.
        private val SELECT_USER_TASK_BY_ID = "$SELECT_USER_TASKS $STEP_INSTANCE_ID_CONDITION"
    }
}
