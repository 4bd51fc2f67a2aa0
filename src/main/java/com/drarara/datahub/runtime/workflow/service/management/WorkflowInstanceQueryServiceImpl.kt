/*
 * Reads workflow instances for management views: filtered and paged lists, counts, one instance by
 * id, and one instance with its whole tree of step, branch and user-task data. Each public method
 * runs inside doInTransaction for the given data location and builds its SQL from companion-object
 * fragments. List and count queries share one WHERE builder and one parameter map, so both select
 * the same rows. Row mappers add labels from the workflow definition and fall back to the raw
 * names when a definition, step, branch or transition is not found. The full-data mapper recurses:
 * each step row loads its branches, and each branch loads its own steps with the same mapper.
 */
package com.drarara.datahub.runtime.workflow.service.management

import com.drarara.commons.sql.pagination.DataPageJdbcHelper
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.commons.util.pagination.DataPage
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceStatus
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.core.definition.labels.LabelResolutionService
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.AuthorizationException
import com.drarara.datahub.runtime.workflow.service.WorkflowInstanceNotFoundException
import com.drarara.datahub.runtime.workflow.service.management.criteria.WorkflowInstanceCriteria
import com.drarara.datahub.runtime.workflow.service.management.criteria.WorkflowInstanceCriteria.PropertySort
import com.drarara.datahub.runtime.workflow.service.management.criteria.WorkflowInstanceCriteria.SortableProperty
import com.drarara.datahub.runtime.workflow.service.management.data.FullWorkflowInstanceData
import com.drarara.datahub.runtime.workflow.service.management.data.FullWorkflowInstanceData.BranchInstanceData
import com.drarara.datahub.runtime.workflow.service.management.data.FullWorkflowInstanceData.ErrorData
import com.drarara.datahub.runtime.workflow.service.management.data.FullWorkflowInstanceData.StepInstanceData
import com.drarara.datahub.runtime.workflow.service.management.data.WorkflowExtendedStatus
import com.drarara.datahub.runtime.workflow.service.management.data.WorkflowInstanceData
import com.drarara.datahub.runtime.workflow.service.management.data.WorkflowInstanceData.CurrentRootStepInfoData

import java.sql.ResultSet
import java.util.Locale

import javax.sql.DataSource

import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.transaction.PlatformTransactionManager

/**
 * Default [WorkflowInstanceQueryService] implementation.
 */
class WorkflowInstanceQueryServiceImpl(
    platformTransactionManager: PlatformTransactionManager,
    authorizationHandler: AuthorizationHandler,
    blueprintContainer: BlueprintContainer,
    private val dataSource: DataSource,
    private val workflowDefinitionProvider: WorkflowDefinitionProvider,
    private val labelResolutionService: LabelResolutionService
) : AbstractWorkflowService(
    platformTransactionManager,
    authorizationHandler,
    blueprintContainer,
    dataSource
), WorkflowInstanceQueryService {

    /**
     * Built again from dataSource on every read; nothing is cached between calls.
     */
    private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate
        get() = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)

    /**
     * Also built anew on every read, from the same dataSource.
     */
    private val dataPageQueryHelper: DataPageJdbcHelper
        get() = DataPageJdbcHelper(dataSource)

    /**
     * The SELECT text, the WHERE clause, the ORDER BY and the parameter map all come from the same
     * criteria, and the helper applies criteria.offset and criteria.limit to the page it returns.
     */
    override fun workflowInstancesDataOfCriteria(
        criteria: WorkflowInstanceCriteria,
        dataLocationName: String,
        locale: Locale
    ): DataPage<WorkflowInstanceData> = doInTransaction(dataLocationName, true) {
        dataPageQueryHelper.queryForDataPage(
            constructWorkflowQuery(criteria),
            buildParamMap(criteria),
            workflowInstanceDataRowMapper(locale),
            criteria.offset,
            criteria.limit
        )
    }

    /**
     * Reuses constructWorkflowQueryWhereClause and buildParamMap, so the count matches the rows
     * the listing would return without paging; count(*) always yields one row, which is why the
     * non-null assertion holds.
     */
    override fun countWorkflowInstancesOfCriteria(
        criteria: WorkflowInstanceCriteria,
        dataLocationName: String
    ): Long = doInTransaction(dataLocationName, true) {
        namedParameterJdbcTemplate.queryForObject(
            "$SELECT_COUNT_WORKFLOWS ${constructWorkflowQueryWhereClause(criteria)}",
            buildParamMap(criteria), Long::class.java
        )!!
    }

    override fun workflowInstanceDataOfId(
        workflowInstanceId: WorkflowInstanceId,
        dataLocationName: String,
        locale: Locale
    ): WorkflowInstanceData = doInTransaction(dataLocationName, true) {
        // The authorization check runs before the query, and AuthorizationException is not among
        // the caught types, so it reaches the caller unchanged.
        try {
            // As for the full data, either being a participant or having workflow admin permission
            // is enough.
            if (!authorizationHandler.isWorkflowInstanceParticipant(
                    authorizationHandler.currentAuthenticatedUser(), workflowInstanceId
                ) && !authorizationHandler.hasWorkflowAdminPermission(workflowInstanceId)
            ) {
                throw AuthorizationException(
                    "Current authenticated user does not have authorization for Workflow Instance $workflowInstanceId"
                )
            }
            // queryForObject throws EmptyResultDataAccessException when no row matches, and that
            // is turned into the not-found exception, as is the admin check's
            // IllegalArgumentException for an unknown id.
            namedParameterJdbcTemplate.queryForObject(
                SELECT_WORKFLOW_BY_ID,
                mapOf(ID to workflowInstanceId.id),
                workflowInstanceDataRowMapper(locale)
            )
        } catch (e: IllegalArgumentException) {
            throw WorkflowInstanceNotFoundException(
                "Workflow Instance not found for $workflowInstanceId", e
            )
        } catch (e: EmptyResultDataAccessException) {
            throw WorkflowInstanceNotFoundException(
                "Workflow Instance not found for $workflowInstanceId", e
            )
        }
    }

    /**
     * Same access rule and not-found handling as workflowInstanceDataOfId, but the row mapper also
     * loads the root steps and, through them, every branch and nested step.
     */
    override fun fullWorkflowInstanceDataOfId(
        workflowInstanceId: WorkflowInstanceId,
        dataLocationName: String,
        locale: Locale
    ): FullWorkflowInstanceData = doInTransaction(dataLocationName, true) {
        // The user is read once, before the try, and reused for the participant check.
        val currentUser = authorizationHandler.currentAuthenticatedUser()
        try {
            if (!authorizationHandler.isWorkflowInstanceParticipant(
                    currentUser, workflowInstanceId
                ) && !authorizationHandler.hasWorkflowAdminPermission(
                    workflowInstanceId
                )
            ) {
                throw AuthorizationException(
                    "Current authenticated user does not have authorization for Workflow Instance $workflowInstanceId"
                )
            }
            namedParameterJdbcTemplate.queryForObject(
                SELECT_WORKFLOW_BY_ID,
                mapOf(ID to workflowInstanceId.id),
                fullWorkflowInstanceDataRowMapper(locale)
            )
        } catch (e: IllegalArgumentException) {
            throw WorkflowInstanceNotFoundException(
                "Workflow Instance not found for $workflowInstanceId"
            )
        } catch (e: EmptyResultDataAccessException) {
            throw WorkflowInstanceNotFoundException(
                "Workflow Instance not found for $workflowInstanceId"
            )
        }
    }


    /**
     * Every key is always present, with a null or empty value when its criterion is unset; the
     * WHERE builder only references the names whose criteria are set. The description is wrapped
     * for LIKE, so "load" is bound as "%load%". The collection values are expanded by
     * NamedParameterJdbcTemplate into IN lists, and the username feeds the read authorization
     * filter.
     */
    private fun buildParamMap(
        criteria: WorkflowInstanceCriteria
    ) = mapOf(
        WORKFLOW_INSTANCE_ID to criteria.workflowInstanceId?.id,
        WORKFLOW_DEF_NAME to criteria.workflowName,
        DESCRIPTION to criteria.workflowDescriptionLike?.let { "%$it%" },
        CURRENT_STEP to criteria.workflowCurrentStepIn,
        CURRENT_STEP_ASSIGNEE to criteria.workflowCurrentStepAssigneeIn,
        INITIATOR_NAME to criteria.initiatorName,
        STATUS to criteria.statusIn,
        START_APP_NAME to criteria.startupApplicationName,
        CURRENT_AUTHENTICATED_USER to authorizationHandler.currentAuthenticatedUser().username
    )

    /**
     * Returns null for an unknown name after a debug log; callers then use the raw workflow name
     * as its label and skip step lookups.
     */
    private fun findWorkflowDefinition(
        workflowName: String
    ): WorkflowDefinition? {

        val workflowDefinition = workflowDefinitionProvider.findByName(workflowName)
        if (workflowDefinition == null) {
            logger.debug("Workflow Definition '$workflowName' not found")
        }
        return workflowDefinition
    }

    /**
     * Returns null when the definition has no step of that name, so callers fall back to the
     * stored step name.
     */
    private fun findStep(
        workflowDefinition: WorkflowDefinition,
        stepName: String
    ): Step? {
        val step = workflowDefinition.findStep(stepName)
        if (step == null) {
            logger.debug(
                "Step '$stepName' not found in Workflow Definition '${workflowDefinition.name}'"
            )
        }
        return step
    }

    /**
     * Reads the numeric column as BigDecimal and truncates it to BigInteger; the ID columns read
     * through it are expected to be non-null.
     */
    private fun ResultSet.getBigInteger(columnLabel: String) =
        this.getBigDecimal(columnLabel).toBigInteger()

    /**
     * Joins the stored status with the HAS_ERRORS flag, e.g. STATUS "KILLED" with HAS_ERRORS 1
     * gives "KILLED_WITH_ERRORS". Enum valueOf throws IllegalArgumentException for a name that is
     * not an entry.
     */
    private fun ResultSet.getExtendedStatus(): WorkflowExtendedStatus {
        val errorSuffix =
            if (this.getBoolean(HAS_ERRORS)) "_WITH_ERRORS" else ""
        return WorkflowExtendedStatus.valueOf(this.getString(STATUS) + errorSuffix)
    }

    /**
     * Maps the extended status back to the value stored in WI.STATUS; the when is exhaustive with
     * no else, so it covers all five entries.
     */
    private fun toWorkflowInstanceStatus(status: WorkflowExtendedStatus)= when (status) {
        WorkflowExtendedStatus.IN_PROGRESS, WorkflowExtendedStatus.IN_PROGRESS_WITH_ERRORS -> WorkflowInstanceStatus.IN_PROGRESS
        WorkflowExtendedStatus.COMPLETED -> WorkflowInstanceStatus.COMPLETED
        WorkflowExtendedStatus.KILLED, WorkflowExtendedStatus.KILLED_WITH_ERRORS -> WorkflowInstanceStatus.KILLED
    }


    /**
     * A fresh mapper per call, holding the locale used for label resolution.
     */
    private fun workflowInstanceDataRowMapper(locale: Locale): RowMapper<WorkflowInstanceData> {
        return RowMapper { rs, _ ->
            rs.createWorkflowInstanceData(locale)
        }
    }

    /**
     * Reads a row shaped by SELECT_WORKFLOWS: instance columns from WI and, through the left join,
     * the open root step from SI.
     */
    private fun ResultSet.createWorkflowInstanceData(
        locale: Locale
    ): WorkflowInstanceData {

        val workflowName = this.getString(WORKFLOW_DEF_NAME)
        val workflowDefinition = findWorkflowDefinition(workflowName)
        var currentRootStepInfoData: CurrentRootStepInfoData? = null
        val stepName = this.getString(STEP_NAME)
        // Root-step info is built only when the left join found an open root step and the
        // definition is known; an unknown definition gives null info even if a step row exists.
        if (stepName != null && workflowDefinition != null) {
            val step = findStep(workflowDefinition, stepName)
            // When the step is not found in the definition, the stored step name serves as its
            // label.
            val stepLabel = step?.let { labelResolutionService.resolve(it, locale) } ?: stepName
            val stepType = this.getString(STEP_TYPE)
            val userTaskAssignee = this.getString(USER_TASK_ASSIGNEE)
            currentRootStepInfoData = CurrentRootStepInfoData(
                stepName, stepLabel, stepType, userTaskAssignee
            )
        }

        val workflowLabel =
            workflowDefinition?.let { labelResolutionService.resolve(it, locale) }
                ?: workflowName


        // ID here is the WI.ID column of the select list.
        val id = WorkflowInstanceId(this.getBigInteger(ID))
        val description = this.getString(DESCRIPTION)
        // Depends on the HAS_ERRORS column produced by HAS_ERROR_EXPRESSION.
        val status = this.getExtendedStatus()
        val startDate = this.getTimestamp(START_DATE)
        val endDate = this.getTimestamp(END_DATE)
        val dueDate = this.getTimestamp(DUE_DATE)
        val priority = this.getString(PRIORITY)

        val initiatorName = this.getString(INITIATOR_NAME)
        val startAppName = this.getString(START_APP_NAME)


        // Argument order follows the WorkflowInstanceData constructor; startDate, dueDate and
        // endDate are passed in that order, not the order they were read.
        return WorkflowInstanceData(
            workflowName, workflowLabel, id, description, status, initiatorName, startAppName,
            currentRootStepInfoData, startDate, dueDate, endDate, priority
        )
    }

    /**
     * Builds the summary from the row first, then looks the definition up again and loads the root
     * step tree with separate queries while the row is being mapped.
     */
    private fun fullWorkflowInstanceDataRowMapper(
        locale: Locale
    ): RowMapper<FullWorkflowInstanceData> {
        return RowMapper { rs, _ ->
            val workflowInstanceData = rs.createWorkflowInstanceData(
                locale
            )
            // A null definition still goes down the tree; all labels below then fall back to raw
            // names.
            val workflowDefinition = findWorkflowDefinition(workflowInstanceData.workflowName)
            FullWorkflowInstanceData(
                workflowInstanceData,
                findRootStepInstancesData(
                    workflowInstanceData.workflowInstanceId, workflowDefinition, locale
                )
            )
        }

    }

    /**
     * Selects the steps of the instance that have no parent step and no parent branch, ordered by
     * SEQUENCE_COUNTER; an EmptyResultDataAccessException is mapped to an empty list.
     */
    private fun findRootStepInstancesData(
        workflowInstanceId: WorkflowInstanceId,
        workflowDefinition: WorkflowDefinition?,
        locale: Locale
    ): List<StepInstanceData> {
        try {
            return namedParameterJdbcTemplate.query(
                SELECT_ROOT_STEP_INSTANCES_BY_WORKFLOW_ID,
                mapOf(WORKFLOW_INSTANCE_ID to workflowInstanceId.id),
                stepInstanceDataRowMapper(
                    workflowDefinition, locale
                )
            )
        } catch (e: EmptyResultDataAccessException) {
            return listOf()
        }
    }

    /**
     * Selects the steps that belong to one named branch under a parent step, in SEQUENCE_COUNTER
     * order, and maps them with the same step mapper, which continues the recursion.
     */
    private fun findBranchStepInstancesData(
        parentStepInstanceId: StepInstanceId,
        branchName: String,
        workflowDefinition: WorkflowDefinition?,
        locale: Locale
    ): List<StepInstanceData> {
        try {
            return namedParameterJdbcTemplate.query(
                SELECT_BRANCH_STEP_INSTANCES,
                mapOf(
                    PARENT_STEP_INSTANCE_ID to parentStepInstanceId.id,
                    BRANCH_NAME to branchName
                ),
                stepInstanceDataRowMapper(workflowDefinition, locale)
            )
        } catch (e: EmptyResultDataAccessException) {
            return listOf()
        }
    }


    /**
     * Uses the step row already positioned in the result set. wasNull reports on the getTimestamp
     * just before it, so a NULL create date means no user-task data and no candidate query.
     */
    private fun userTaskDataRowMapper(
        stepInstanceId: StepInstanceId
    ) = RowMapper<FullWorkflowInstanceData.UserTaskData> { rs, rowNum ->
        val createDate = rs.getTimestamp(USER_TASK_CREATE_DATE)
        if (!rs.wasNull()) {
            // Candidates come from a separate query per step; null usernames are dropped and toSet
            // removes duplicates.
            val candidates = namedParameterJdbcTemplate.queryForList(
                SELECT_USER_TASK_CANDIDATES,
                mapOf(STEP_INSTANCE_ID to stepInstanceId.id),
                String::class.java
            ).filterNotNull()
            val assignee = rs.getString(USER_TASK_ASSIGNEE)

            FullWorkflowInstanceData.UserTaskData(
                assignee, candidates.toSet(),
                createDate,
                rs.getTimestamp(USER_TASK_START_DATE),
                rs.getTimestamp(USER_TASK_END_DATE)
            )
        } else {
            null
        }
    }


    /**
     * Each mapped row issues one branch query, plus a candidate query for user tasks and one step
     * query per branch found. The depth of that recursion follows the nesting of branches in the
     * stored data.
     */
    private fun stepInstanceDataRowMapper(
        workflowDefinition: WorkflowDefinition?,
        locale: Locale
    ): RowMapper<StepInstanceData> {
        return RowMapper { rs, rowNum ->

            val stepInstanceId = StepInstanceId(rs.getBigInteger(ID))
            val stepName = rs.getString(STEP_NAME)

            // A null definition or an unknown step name leaves step null, which also disables
            // branch and transition label lookups below.
            val step = workflowDefinition?.let { findStep(it, stepName) }

            val stepLabel = step?.let { labelResolutionService.resolve(it, locale) } ?: stepName

            // Runs for every step, whatever its type; a step with no rows in the branch table gets
            // an empty list.
            val branchInstanceData =
                findBranchInstanceData(stepInstanceId, step, workflowDefinition, locale)


            val selectedTransitionName = rs.getString(SELECTED_TRANSITION_NAME)
            // The transition is looked up only on a known step; otherwise the stored transition
            // name is used as its label.
            val selectedTransition = if (selectedTransitionName != null) step?.getOutgoingTransition(selectedTransitionName) else null
            val selectedTransitionLabel = selectedTransition?.let { labelResolutionService.resolve(it, locale) } ?: selectedTransitionName


            val stepType = rs.getString(STEP_TYPE)
            val sequenceCounter = rs.getInt(SEQUENCE_COUNTER)
            val startDate = rs.getTimestamp(START_DATE)
            val endDate = rs.getTimestamp(END_DATE)
            val killed = rs.getBoolean(KILLED)

            // The window functions in SELECT_STEP_INSTANCES give the type and message of the error
            // with the lowest WE.ID; a step with no error row has a NULL type and gets no
            // ErrorData.
            val errorData = run {
                val errorType = rs.getString(ERROR_TYPE)
                if (errorType != null) {
                    ErrorData(
                        errorType,
                        rs.getString(ERROR_MESSAGE)
                    )
                } else null
            }

            // getLong returns 0 for SQL NULL, so a missing load id appears as 0, not null.
            val gdSnapshotDataSetLoadId = rs.getLong(GD_SNAPSHOT_DATASET_LOAD_ID)
            val prevDataSetLoadId = rs.getLong(PREV_DATASET_LOAD_ID)
            val currDataSetLoadId = rs.getLong(CURR_DATASET_LOAD_ID)


            // Only steps whose type string is exactly "USER_TASK" get user-task data; the nested
            // mapper reads the same row, which is why rowNum is passed through.
            val userTaskData = if (stepType == "USER_TASK") userTaskDataRowMapper(stepInstanceId).mapRow(rs, rowNum) else null


            StepInstanceData(
                stepInstanceId,
                stepName,
                stepLabel,
                stepType,
                sequenceCounter,
                startDate,
                endDate,
                killed,
                errorData,
                selectedTransitionName,
                selectedTransitionLabel,
                gdSnapshotDataSetLoadId,
                prevDataSetLoadId,
                currDataSetLoadId,
                branchInstanceData,
                userTaskData
            )
        }

    }

    /**
     * Lists the branch rows under a parent step; each branch gets its label from the parent step
     * when known, and its step instances from a nested query.
     */
    private fun findBranchInstanceData(
        parentStepInstanceId: StepInstanceId,
        parallelBlockStep: Step?,
        workflowDefinition: WorkflowDefinition?,
        locale: Locale
    ): List<BranchInstanceData> {
        return try {
            val branchInstances = this.namedParameterJdbcTemplate.query(
                """select 
    BRANCH_NAME,
    INITIAL_STEP_NAME,
    END_DATE
from $WF_BRANCH_INSTANCE
where PARENT_STEP_INSTANCE_ID = :$PARENT_STEP_INSTANCE_ID""",
                mapOf(PARENT_STEP_INSTANCE_ID to parentStepInstanceId.id)
            ) { rs, _ ->
                    val branchName = rs.getString(BRANCH_NAME)
                    val branch = parallelBlockStep?.getBranch(branchName)
                    val branchLabel = branch?.let { labelResolutionService.resolve(it, locale) } ?: branchName
                    BranchInstanceData(
                        branchName,
                        branchLabel,
                        rs.getTimestamp(END_DATE),
                        findBranchStepInstancesData(
                            parentStepInstanceId, branchName, workflowDefinition, locale
                        )
                )
            }
            // Ordered by the mergeOrder of the matching branch in the definition. Kotlin's
            // sortedBy puts null keys first and keeps row order among equal keys, so with no step
            // or unknown branches the query order stays.
            branchInstances.sortedBy {
                parallelBlockStep?.getBranch(it.branchName)?.mergeOrder
            }
        } catch (e: EmptyResultDataAccessException) {
            listOf()
        }

    }

    /**
     * Final shape: SELECT_WORKFLOWS, then " where ..." from the shared builder, then an optional "
     * order by ...".
     */
    private fun constructWorkflowQuery(criteria: WorkflowInstanceCriteria): String {
        val queryBuilder = StringBuilder(SELECT_WORKFLOWS)
        queryBuilder.append(constructWorkflowQueryWhereClause(criteria))
        queryBuilder.append(constructWorkflowQueryOrderBy(criteria.orderBy))
        return queryBuilder.toString()
    }

    /**
     * Always starts with an authorization filter, so every later condition can begin with " and ".
     * The filter text comes from authorizationHandler; the read variant takes the parameter name
     * whose value buildParamMap binds to the current username.
     */
    private fun constructWorkflowQueryWhereClause(criteria: WorkflowInstanceCriteria): String {
        val whereBuilder = StringBuilder(" where ")

        if (criteria.administeredWorkflows) {
            // we only get workflows that are administered by current user
            whereBuilder.append(
                authorizationHandler.createSetBasedWorkflowInstancesAdminAuthorizationFilter()
            )
        } else {
            // we inject the authorization check on the current user's name
            whereBuilder.append(
                authorizationHandler.createSetBasedWorkflowInstancesReadAuthorizationFilter(CURRENT_AUTHENTICATED_USER)
            )
        }

        if (criteria.workflowInstanceId != null) {
            whereBuilder.append(
                " and WI.$ID = :$WORKFLOW_INSTANCE_ID"
            )
        }
        if (criteria.workflowName != null) {
            whereBuilder.append(
                " and WI.$WORKFLOW_DEF_NAME = :$WORKFLOW_DEF_NAME"
            )
        }
        if (criteria.workflowDescriptionLike != null) {
            whereBuilder.append(
                " and upper(WI.$DESCRIPTION) like upper(:$DESCRIPTION) "
            )
        }
        // Matches instances with any open step instance of a listed name; unlike the main join,
        // branch steps are not excluded here.
        if (criteria.workflowCurrentStepIn.isNotEmpty()) {
            whereBuilder.append(
                """ and exists (select 1 from $WF_STEP_INSTANCE ISI 
                                where ISI.$WORKFLOW_INSTANCE_ID = WI.$ID
                                and ISI.$END_DATE is null 
                                and ISI.$STEP_NAME in (:$CURRENT_STEP))
                """
            )
        }
        // Same open-step test, on the user-task assignee instead of the step name.
        if (criteria.workflowCurrentStepAssigneeIn.isNotEmpty()) {
            whereBuilder.append(
                """ and exists (select 1 from $WF_STEP_INSTANCE ISI 
                                where ISI.$WORKFLOW_INSTANCE_ID = WI.$ID
                                and ISI.$END_DATE is null 
                                and ISI.$USER_TASK_ASSIGNEE in (:$CURRENT_STEP_ASSIGNEE))
                """
            )
        }
        if (criteria.initiatorName != null) {
            whereBuilder.append(" and WI.$INITIATOR_NAME = :$INITIATOR_NAME")
        }
        // Builds one OR group in parentheses. For [IN_PROGRESS, KILLED_WITH_ERRORS] it yields "
        // and ( WI.STATUS = 'IN_PROGRESS' and not exists(...) or  WI.STATUS = 'KILLED' and
        // exists(...))"; AND binds tighter than OR, so each status keeps its own error test.
        if (criteria.statusIn.isNotEmpty()) {
            whereBuilder.append(" and (")
            criteria.statusIn.forEachIndexed { index, status ->
                if (index > 0) {
                    whereBuilder.append(" or ")
                }
                // The status text is an enum name written into the SQL, not a bound parameter; the
                // error test refers to the SI alias of the joined open root step.
                whereBuilder.append(" WI.$STATUS = '${toWorkflowInstanceStatus(status).name}'")
                if (status == WorkflowExtendedStatus.IN_PROGRESS_WITH_ERRORS || status == WorkflowExtendedStatus.KILLED_WITH_ERRORS) {
                    whereBuilder.append(" and $EXISTS_STEP_WITH_ERROR")
                } else {
                    whereBuilder.append(" and not $EXISTS_STEP_WITH_ERROR")
                }
            }
            whereBuilder.append(")")
        }
        if (criteria.startupApplicationName != null) {
            whereBuilder.append(" and WI.$START_APP_NAME = :$START_APP_NAME")
        }

        return whereBuilder.toString()
    }

    /**
     * Status and priority sort by numeric CASE ranks, not text; the other keys map to plain
     * columns.
     */
    private val sortablePropertiesMapping =
        mapOf(
            SortableProperty.DESCRIPTION to "WI.$DESCRIPTION",
            SortableProperty.STATUS to WorkflowExtendedStatus.entries.toTypedArray()
                .toSqlCaseWhens(),
            SortableProperty.START_DATE to "WI.$START_DATE",
            SortableProperty.END_DATE to "WI.$END_DATE",
            SortableProperty.DUE_DATE to "WI.$DUE_DATE",
            SortableProperty.PRIORITY to Priority.entries.toTypedArray()
                .toSqlCaseWhens(),
            SortableProperty.WORKFLOW_INSTANCE_ID to "ID"
        )

    /**
     * Entries are joined with the default ", " separator, e.g. START_DATE descending then PRIORITY
     * ascending gives " order by WI.START_DATE DESC,  case ... end  ASC". An empty list adds
     * nothing, which leaves the row order to the database.
     */
    private fun constructWorkflowQueryOrderBy(orderBy: List<PropertySort>): String {

        if (orderBy.isNotEmpty()) {
            return orderBy.joinToString(
                prefix = " order by ", transform = {
                    "${sortablePropertiesMapping[it.sortableProperty]} ${it.sortDirection}"
                }
            )
        } else {
            return ""
        }

    }

    /**
     * Turns the ascending flag into the SQL keyword appended after each sort expression.
     */
    private val PropertySort.sortDirection
        get() = if (ascending) {
            "ASC"
        } else {
            "DESC"
        }

    /**
     * Table and column names, bind-parameter names and SQL fragments put together by the query
     * methods above.
     */
    companion object {
        private const val WF_WORKFLOW_INSTANCE = "WF_WORKFLOW_INSTANCE"
        private const val WF_STEP_INSTANCE = "WF_STEP_INSTANCE"
        private const val WF_BRANCH_INSTANCE = "WF_BRANCH_INSTANCE"
        private const val WF_ERROR = "WF_ERROR"
        private const val WF_USER_TASK_CANDIDATE = "WF_USER_TASK_CANDIDATE"
        private const val WORKFLOW_DEF_NAME = "WORKFLOW_DEF_NAME"
        private const val ID = "ID"
        private const val DESCRIPTION = "DESCRIPTION"
        private const val STATUS = "STATUS"
        private const val START_DATE = "START_DATE"
        private const val END_DATE = "END_DATE"
        private const val DUE_DATE = "DUE_DATE"
        private const val PRIORITY = "PRIORITY"
        private const val WORKFLOW_INSTANCE_ID = "WORKFLOW_INSTANCE_ID"
        private const val STEP_INSTANCE_ID = "STEP_INSTANCE_ID"
        private const val STEP_NAME = "STEP_NAME"
        private const val STEP_TYPE = "STEP_TYPE"
        private const val PREV_DATASET_LOAD_ID = "PREV_DATASET_LOAD_ID"
        private const val CURR_DATASET_LOAD_ID = "CURR_DATASET_LOAD_ID"
        private const val SELECTED_TRANSITION_NAME = "SELECTED_TRANSITION_NAME"

        private const val GD_SNAPSHOT_DATASET_LOAD_ID = "GD_SNAPSHOT_DATASET_LOAD_ID"
        private const val SEQUENCE_COUNTER = "SEQUENCE_COUNTER"
        private const val ERROR_MESSAGE = "ERROR_MESSAGE"
        private const val KILLED = "KILLED"
        private const val PARENT_STEP_INSTANCE_ID = "PARENT_STEP_INSTANCE_ID"
        private const val PARENT_BRANCH_NAME = "PARENT_BRANCH_NAME"
        private const val START_APP_NAME = "START_APP_NAME"
        private const val ERROR_TYPE = "ERROR_TYPE"
        private const val HAS_ERRORS = "HAS_ERRORS"
        private const val USER_TASK_ASSIGNEE = "USER_TASK_ASSIGNEE"
        private const val USER_TASK_CREATE_DATE = "USER_TASK_CREATE_DATE"
        private const val USER_TASK_START_DATE = "USER_TASK_START_DATE"
        private const val USER_TASK_END_DATE = "USER_TASK_END_DATE"
        private const val USERNAME = "USERNAME"
        private const val BRANCH_NAME = "BRANCH_NAME"
        private const val INITIAL_STEP_NAME = "INITIAL_STEP_NAME"
        /**
         * INITIATOR_NAME is the only constant here without private, so code outside the class can
         * read it.
         */
        const val INITIATOR_NAME = "INITIATOR_NAME"
        private const val CURRENT_STEP = "CURRENT_STEP"
        private const val CURRENT_STEP_ASSIGNEE = "CURRENT_STEP_ASSIGNEE"
        private const val CURRENT_AUTHENTICATED_USER = "CURRENT_AUTHENTICATED_USER"

        /**
         * Starts with "and", so it can only follow an existing join or WHERE condition on the SI
         * alias.
         */
        private val ONLY_NON_BRANCH_STEPS_CONDITION =
            """and SI.$PARENT_STEP_INSTANCE_ID is null
and SI.$PARENT_BRANCH_NAME is null"""

        /**
         * Correlated to the SI alias, so it is valid only in queries where SI is in scope; it is
         * true when the step has at least one row in WF_ERROR.
         */
        private val EXISTS_STEP_WITH_ERROR = """exists (select 1 from $WF_ERROR WE 
        where WE.$STEP_INSTANCE_ID = SI.$ID)"""


        /**
         * Yields 1 or 0, read back through ResultSet.getBoolean in getExtendedStatus.
         */
        private val HAS_ERROR_EXPRESSION = """
            (case when $EXISTS_STEP_WITH_ERROR then 1 else 0 end) as $HAS_ERRORS
            """.trimIndent()

        /**
         * The left join keeps instances with no open root step, leaving the SI columns NULL; an
         * instance with several open root steps yields one row per step.
         */
        private val SELECT_WORKFLOWS = """ 
            select 
                SI.$STEP_NAME,
                SI.$STEP_TYPE,
                SI.$USER_TASK_ASSIGNEE,
                WI.$WORKFLOW_DEF_NAME, 
                WI.$ID, 
                WI.$DESCRIPTION, 
                WI.$STATUS,
                WI.$START_DATE, 
                WI.$END_DATE, 
                WI.$DUE_DATE, 
                WI.$PRIORITY,
                WI.$INITIATOR_NAME,
                WI.$START_APP_NAME,
                $HAS_ERROR_EXPRESSION
            from  WF_WORKFLOW_INSTANCE WI
            left join WF_STEP_INSTANCE SI on (SI.$WORKFLOW_INSTANCE_ID = WI.$ID 
                                               and SI.$END_DATE is null
                                               $ONLY_NON_BRANCH_STEPS_CONDITION)
            """.trimIndent()

        /**
         * Ranks priorities by their order value, e.g. with three entries an unmatched value gets
         * "else 3".
         */
        fun Array<Priority>.toSqlCaseWhens() =
            joinToString(
                separator = " ",
                prefix = " case ",
                postfix = " else ${this.size} end ",
                transform = {
                    " when WI.$PRIORITY='$it' then ${it.order}"
                }
            )

        /**
         * Same ranking shape for extended statuses, each WHEN using the condition from
         * toSqlCondition; a row that matches none gets the entry count.
         */
        fun Array<WorkflowExtendedStatus>.toSqlCaseWhens() =
            joinToString(
                separator = " ",
                prefix = " case ",
                postfix = " else ${this.size} end ",
                transform = {
                    " when ${it.toSqlCondition()} then ${it.order}"
                }
            )

        /**
         * Splits a stored status by whether the joined open step has errors; COMPLETED is matched
         * on the stored status alone.
         */
        private fun WorkflowExtendedStatus.toSqlCondition(): String {
            return when (this) {
                WorkflowExtendedStatus.IN_PROGRESS -> "WI.$STATUS='${WorkflowInstanceStatus.IN_PROGRESS}' and not $EXISTS_STEP_WITH_ERROR"
                WorkflowExtendedStatus.IN_PROGRESS_WITH_ERRORS -> "WI.$STATUS='${WorkflowInstanceStatus.IN_PROGRESS}' and $EXISTS_STEP_WITH_ERROR"
                WorkflowExtendedStatus.COMPLETED -> "WI.$STATUS='${WorkflowInstanceStatus.COMPLETED}'"
                WorkflowExtendedStatus.KILLED -> "WI.$STATUS='${WorkflowInstanceStatus.KILLED}' and not $EXISTS_STEP_WITH_ERROR"
                WorkflowExtendedStatus.KILLED_WITH_ERRORS -> "WI.$STATUS='${WorkflowInstanceStatus.KILLED}' and $EXISTS_STEP_WITH_ERROR"
            }
        }

        /**
         * Uses the same FROM and join as SELECT_WORKFLOWS, so the shared WHERE clause and its SI
         * references stay valid.
         */
        private val SELECT_COUNT_WORKFLOWS = """ 
            select count(*)
            from  WF_WORKFLOW_INSTANCE WI
            left join WF_STEP_INSTANCE SI on (SI.$WORKFLOW_INSTANCE_ID = WI.$ID 
                                               and SI.$END_DATE is null
                                               $ONLY_NON_BRANCH_STEPS_CONDITION)
            """.trimIndent()

        private val WORKFLOW_INSTANCE_ID_CONDITION =
            "where WI.$ID = :$ID"

        /**
         * Reuses the full select list, so the same row mappers serve the single-instance lookups.
         */
        private val SELECT_WORKFLOW_BY_ID =
            "$SELECT_WORKFLOWS $WORKFLOW_INSTANCE_ID_CONDITION"

        /**
         * The left join to WF_ERROR gives one row per error. The first_value windows span the
         * whole partition, so every row of a step carries the same error columns, and DISTINCT
         * then folds them into one row per step.
         */
        private val SELECT_STEP_INSTANCES = """select distinct
    SI.$ID,
    SI.$STEP_NAME,
    SI.$STEP_TYPE,
    SI.$SEQUENCE_COUNTER,
    SI.$START_DATE,
    SI.$END_DATE,
    SI.$KILLED,
    first_value(WE.$ERROR_TYPE) over (partition by SI.$ID order by WE.$ID rows between unbounded preceding and unbounded following) as $ERROR_TYPE,
    first_value(WE.$ERROR_MESSAGE) over (partition by SI.$ID order by WE.$ID rows between unbounded preceding and unbounded following) as $ERROR_MESSAGE,
    SI.$SELECTED_TRANSITION_NAME,
    SI.$GD_SNAPSHOT_DATASET_LOAD_ID,
    SI.$PREV_DATASET_LOAD_ID,
    SI.$CURR_DATASET_LOAD_ID,
    SI.$PARENT_STEP_INSTANCE_ID,
    SI.$USER_TASK_ASSIGNEE,
    SI.$USER_TASK_END_DATE,
    SI.$USER_TASK_START_DATE,
    SI.$USER_TASK_CREATE_DATE              
from $WF_STEP_INSTANCE SI
left join $WF_ERROR WE on (WE.$STEP_INSTANCE_ID = SI.$ID)"""

        /**
         * One username per candidate row for the bound step instance.
         */
        private val SELECT_USER_TASK_CANDIDATES= """select UTC.$USERNAME
from $WF_USER_TASK_CANDIDATE UTC
where UTC.$STEP_INSTANCE_ID = :$STEP_INSTANCE_ID"""


        private val STEP_INSTANCE_WORKFLOW_ID_CONDITION =
            "where SI.$WORKFLOW_INSTANCE_ID = :$WORKFLOW_INSTANCE_ID"

        /**
         * Both the parent step and the branch name must match, so steps under sibling branches of
         * one parallel block stay apart.
         */
        private val STEP_INSTANCE_BRANCH_CONDITION =
            """where SI.$PARENT_STEP_INSTANCE_ID = :$PARENT_STEP_INSTANCE_ID
  and SI.$PARENT_BRANCH_NAME = :$BRANCH_NAME"""

        private val STEP_INSTANCE_SEQUENCE_ORDER =
            "order by $SEQUENCE_COUNTER asc"


        /**
         * Root steps only: the non-branch condition extends the WHERE clause before the ordering.
         */
        private val SELECT_ROOT_STEP_INSTANCES_BY_WORKFLOW_ID =
            "$SELECT_STEP_INSTANCES $STEP_INSTANCE_WORKFLOW_ID_CONDITION $ONLY_NON_BRANCH_STEPS_CONDITION $STEP_INSTANCE_SEQUENCE_ORDER"

        /**
         * Branch steps, ordered by SEQUENCE_COUNTER like the root steps.
         */
        private val SELECT_BRANCH_STEP_INSTANCES =
            "$SELECT_STEP_INSTANCES $STEP_INSTANCE_BRANCH_CONDITION $STEP_INSTANCE_SEQUENCE_ORDER"
    }
}
