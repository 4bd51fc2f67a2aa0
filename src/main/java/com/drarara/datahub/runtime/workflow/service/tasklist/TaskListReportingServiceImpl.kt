/*
 * Builds per-user task-list reports from the workflow step-instance tables. Each public method
 * picks a pre-composed SQL query, binds the current user's name and a dialect-specific "not
 * killed" flag, and runs it in a read-only transaction for the named data location. Every result
 * row is a step name, a workflow name and a count; a row mapper resolves these against the
 * workflow definitions to get the related application, labels and icon. Rows whose definitions are
 * missing are logged and dropped. Filtering by application happens in memory after mapping,
 * because the application name comes from the user task definition rather than from the table.
 */
package com.drarara.datahub.runtime.workflow.service.tasklist

import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.datahub.runtime.workflow.domain.core.definition.StepType
import com.drarara.datahub.runtime.workflow.domain.core.definition.UserTaskDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.core.definition.labels.LabelResolutionService
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.UserTaskDefinitionNotFoundException
import com.drarara.datahub.runtime.workflow.service.WorkflowDefinitionNotFoundException
import com.drarara.datahub.runtime.workflow.service.tasklist.data.UserTaskReportData
import java.sql.ResultSet
import java.util.Locale
import javax.sql.DataSource
import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.transaction.PlatformTransactionManager

/**
 * Transaction handling, the authorization handler, the database type and the logger come from
 * AbstractWorkflowService. This class adds the definition lookups and the report queries.
 */
class TaskListReportingServiceImpl(
        platformTransactionManager: PlatformTransactionManager,
        authorizationHandler: AuthorizationHandler,
        blueprintContainer: BlueprintContainer,
        private val dataSource: DataSource,
        private val workflowDefinitionProvider: WorkflowDefinitionProvider,
        private val labelResolutionService: LabelResolutionService): AbstractWorkflowService(platformTransactionManager, authorizationHandler, blueprintContainer, dataSource), TaskListReportingService {

    companion object {

        /**
         * These are table, column and named-parameter names. The same constant is used both as a
         * column name and as the matching ":name" placeholder, so renaming one changes both.
         */
        private const val WF_STEP_INSTANCE = "WF_STEP_INSTANCE"
        private const val ID = "ID"
        private const val STEP_NAME = "STEP_NAME"
        private const val WORKFLOW_DEF_NAME = "WORKFLOW_DEF_NAME"
        private const val STEP_TYPE = "STEP_TYPE"
        private const val USER_TASK_ASSIGNEE = "USER_TASK_ASSIGNEE"
        private const val USER_TASK_START_DATE = "USER_TASK_START_DATE"
        private const val USER_TASK_END_DATE = "USER_TASK_END_DATE"
        private const val KILLED = "KILLED"
        private const val WSI_SIZE = "WSI_SIZE"
        private const val WF_USER_TASK_CANDIDATE = "WF_USER_TASK_CANDIDATE"
        private const val STEP_INSTANCE_ID = "STEP_INSTANCE_ID"
        private const val USERNAME = "USERNAME"

        /**
         * This is the common prefix of every report query. It joins each step instance to its
         * candidate rows and keeps only user-task steps whose KILLED column equals the bound
         * :KILLED value. The where clause ends inside its parentheses, so the composed queries can
         * append " and ..." conditions and then the group by.
         */
        private val SELECT_USER_TASKS_WITH_SIZE =
            """ 
            select distinct
                count(WSI.$ID) as $WSI_SIZE,
                WSI.$STEP_NAME,
                WSI.$WORKFLOW_DEF_NAME
            from $WF_STEP_INSTANCE WSI
            inner join $WF_USER_TASK_CANDIDATE WUTC on (WSI.$ID = WUTC.$STEP_INSTANCE_ID)
            where ( WSI.$STEP_TYPE = '${StepType.USER_TASK}' and WSI.$KILLED = :$KILLED)
            """.trimIndent()

        /**
         * This restricts the join to candidate rows for the bound user, so only tasks the user is
         * a candidate for are counted.
         */
        private val USER_TASK_CANDIDATE_CONDITION = "( WUTC.$USERNAME = :$USERNAME )"

        /**
         * This selects tasks that are unfinished and either unassigned or assigned to the user. It
         * does not look at the start date.
         */
        private val ALL_CANDIDATE_USER_TASKS_CONDITION = "( WSI.$USER_TASK_ASSIGNEE is null or WSI.$USER_TASK_ASSIGNEE = :$USERNAME ) and WSI.$USER_TASK_END_DATE is null"
        
        /**
         * This selects unassigned tasks only. There is no end-date check here.
         */
        private val TEAM_TODO_USER_TASKS_CONDITION = "( WSI.$USER_TASK_ASSIGNEE is null )"

        /**
         * This selects tasks assigned to the user that have not been started yet.
         */
        private val TODO_USER_TASKS_CONDITION = "( WSI.$USER_TASK_ASSIGNEE = :$USERNAME \n" +
                "and WSI.$USER_TASK_START_DATE is null )"

        /**
         * This selects tasks assigned to the user that have been started but not ended.
         */
        private val IN_PROGRESS_USER_TASKS_CONDITION = "( WSI.$USER_TASK_ASSIGNEE = :$USERNAME \n" +
                "and WSI.$USER_TASK_START_DATE is not null \n" +
                "and WSI.$USER_TASK_END_DATE is null )"

        /**
         * This narrows the result to a single task definition, identified by step name plus
         * workflow name.
         */
        private val USER_TASK_BY_TASK_ID_CONDITION = "( WSI.$STEP_NAME = :$STEP_NAME\nand WSI.$WORKFLOW_DEF_NAME = :$WORKFLOW_DEF_NAME )"

        /**
         * Grouping yields one row per (step name, workflow name) pair, with WSI_SIZE counting the
         * joined rows in that group.
         */
        private val USER_TASKS_GROUP_BY_CONDITION = "group by WSI.$STEP_NAME, WSI.$WORKFLOW_DEF_NAME"

        /**
         * Each composed query is the prefix, then the candidate condition, then one state
         * condition, optionally the task-id condition, then the group by. The order matters
         * because the group by must come last.
         */
        private val SELECT_TEAM_TODO_USER_TASKS_WITH_SIZE = "$SELECT_USER_TASKS_WITH_SIZE and $USER_TASK_CANDIDATE_CONDITION and $TEAM_TODO_USER_TASKS_CONDITION $USER_TASKS_GROUP_BY_CONDITION"

        private val SELECT_TEAM_TODO_USER_TASKS_BY_TASK_ID_WITH_SIZE = "$SELECT_USER_TASKS_WITH_SIZE and $USER_TASK_CANDIDATE_CONDITION and $TEAM_TODO_USER_TASKS_CONDITION and $USER_TASK_BY_TASK_ID_CONDITION $USER_TASKS_GROUP_BY_CONDITION"

        private val SELECT_TODO_USER_TASKS_WITH_SIZE = "$SELECT_USER_TASKS_WITH_SIZE and $USER_TASK_CANDIDATE_CONDITION and $TODO_USER_TASKS_CONDITION $USER_TASKS_GROUP_BY_CONDITION"

        private val SELECT_TODO_USER_TASKS_BY_TASK_ID_WITH_SIZE = "$SELECT_USER_TASKS_WITH_SIZE and $USER_TASK_CANDIDATE_CONDITION and $TODO_USER_TASKS_CONDITION and $USER_TASK_BY_TASK_ID_CONDITION $USER_TASKS_GROUP_BY_CONDITION"

        private val SELECT_IN_PROGRESS_USER_TASKS_WITH_SIZE = "$SELECT_USER_TASKS_WITH_SIZE and $USER_TASK_CANDIDATE_CONDITION and $IN_PROGRESS_USER_TASKS_CONDITION $USER_TASKS_GROUP_BY_CONDITION"

        private val SELECT_IN_PROGRESS_USER_TASKS_BY_TASK_ID_WITH_SIZE = "$SELECT_USER_TASKS_WITH_SIZE and $USER_TASK_CANDIDATE_CONDITION and $IN_PROGRESS_USER_TASKS_CONDITION and $USER_TASK_BY_TASK_ID_CONDITION $USER_TASKS_GROUP_BY_CONDITION"

        private val SELECT_ALL_USER_TASKS_FOR_USER_WITH_SIZE = "$SELECT_USER_TASKS_WITH_SIZE and $USER_TASK_CANDIDATE_CONDITION and $ALL_CANDIDATE_USER_TASKS_CONDITION $USER_TASKS_GROUP_BY_CONDITION"
    }

    /**
     * A custom getter creates a template through CustomExceptionTranslatorSupport on every access,
     * instead of storing one in a field.
     */
    private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate
        get() = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)

    /**
     * This returns one report entry per in-progress task definition for the current user, limited
     * to applicationName. For example, rows (wf1/taskA, 3) and (wf2/taskB, 2), where taskA belongs
     * to "crm" and taskB to "hr", give a single "crm" entry of size 3.
     */
    override fun inProgressUserTaskReportsDataOfApplication(applicationName: String, dataLocationName: String, locale: Locale): Collection<UserTaskReportData> {
        return doInTransaction(dataLocationName, isReadOnly = true) {

            val sql = SELECT_IN_PROGRESS_USER_TASKS_WITH_SIZE

            val namedParameters = hashMapOf<String, Any>()
            namedParameters[USERNAME] = authorizationHandler.currentAuthenticatedUser().username
            // KILLED is bound through the dialect's boolean converter, so "false" is compared in
            // the form the current database stores it.
            namedParameters[KILLED] = dbType.dialect.booleanConverter().convertToDB(false)

            // The mapper yields null for rows without a matching definition. The nulls are removed
            // before the application filter.
            namedParameterJdbcTemplate.query(sql, namedParameters, userTaskReportDataRowMapper(dataLocationName, locale))
                    .filterNotNull()
                    .filter { it.applicationName == applicationName }
        }
    }

    /**
     * The workflow and task definitions are checked first, and the method throws if either is
     * missing. The query then returns the single grouped row for that task.
     */
    override fun inProgressUserTaskReportDataOfTaskDefinition(taskName: String, workflowName: String, dataLocationName: String, locale: Locale): UserTaskReportData {
        return doInTransactionWithRequiredDefinitions(workflowName, taskName, dataLocationName) {

            val sql = SELECT_IN_PROGRESS_USER_TASKS_BY_TASK_ID_WITH_SIZE

            val namedParameters = hashMapOf<String, Any>()
            namedParameters[USERNAME] = authorizationHandler.currentAuthenticatedUser().username
            namedParameters[WORKFLOW_DEF_NAME] = workflowName
            namedParameters[STEP_NAME] = taskName
            namedParameters[KILLED] = dbType.dialect.booleanConverter().convertToDB(false)

            // queryForObject expects exactly one row. With no in-progress instance for this user
            // and task there is no grouped row, and Spring's single-row rules apply.
            namedParameterJdbcTemplate.queryForObject(sql, namedParameters, userTaskReportDataRowMapper(dataLocationName, locale))
        }
    }

    /**
     * This works like the in-progress variant but uses the to-do condition: assigned to the user
     * and not yet started.
     */
    override fun todoUserTaskReportsDataOfApplication(applicationName: String, dataLocationName: String, locale: Locale): Collection<UserTaskReportData> {
        return doInTransaction(dataLocationName, isReadOnly = true) {
            val sql = SELECT_TODO_USER_TASKS_WITH_SIZE

            val namedParameters = hashMapOf<String, Any>()
            namedParameters[USERNAME] = authorizationHandler.currentAuthenticatedUser().username
            namedParameters[KILLED] = dbType.dialect.booleanConverter().convertToDB(false)

            namedParameterJdbcTemplate.query(sql, namedParameters, userTaskReportDataRowMapper(dataLocationName, locale))
                    .filterNotNull()
                    .filter { it.applicationName == applicationName }
        }
    }
    /**
     * This is the single-task form of the to-do report. It uses the same definition checks and
     * single-row query as the in-progress variant.
     */
    override fun todoUserTaskReportDataOfTaskDefinition(taskName: String, workflowName: String, dataLocationName: String, locale: Locale): UserTaskReportData {
        return doInTransactionWithRequiredDefinitions(workflowName, taskName, dataLocationName) {
            val sql = SELECT_TODO_USER_TASKS_BY_TASK_ID_WITH_SIZE

            val namedParameters = hashMapOf<String, Any>()
            namedParameters[USERNAME] = authorizationHandler.currentAuthenticatedUser().username
            namedParameters[WORKFLOW_DEF_NAME] = workflowName
            namedParameters[STEP_NAME] = taskName
            namedParameters[KILLED] = dbType.dialect.booleanConverter().convertToDB(false)

            namedParameterJdbcTemplate.queryForObject(sql, namedParameters, userTaskReportDataRowMapper(dataLocationName, locale))
        }
    }

    /**
     * This reports unassigned tasks the user is a candidate for, filtered in memory to
     * applicationName.
     */
    override fun teamTodoUserTaskReportsDataOfApplication(applicationName: String, dataLocationName: String, locale: Locale): Collection<UserTaskReportData> {
        return doInTransaction(dataLocationName, isReadOnly = true) {
            val sql = SELECT_TEAM_TODO_USER_TASKS_WITH_SIZE

            val namedParameters = hashMapOf<String, Any>()
            namedParameters[USERNAME] = authorizationHandler.currentAuthenticatedUser().username
            namedParameters[KILLED] = dbType.dialect.booleanConverter().convertToDB(false)

            namedParameterJdbcTemplate.query(sql, namedParameters, userTaskReportDataRowMapper(dataLocationName, locale))
                    .filterNotNull()
                    .filter { it.applicationName == applicationName }
        }
    }

    /**
     * This is the single-task form of the team to-do report, bound to the given workflow and step
     * names.
     */
    override fun teamTodoUserTaskReportOfTaskDefinition(taskName: String, workflowName: String, dataLocationName: String, locale: Locale): UserTaskReportData {
        return doInTransactionWithRequiredDefinitions(workflowName, taskName, dataLocationName) {
            val sql = SELECT_TEAM_TODO_USER_TASKS_BY_TASK_ID_WITH_SIZE

            val namedParameters = hashMapOf<String, Any>()
            namedParameters[USERNAME] = authorizationHandler.currentAuthenticatedUser().username
            namedParameters[WORKFLOW_DEF_NAME] = workflowName
            namedParameters[STEP_NAME] = taskName
            namedParameters[KILLED] = dbType.dialect.booleanConverter().convertToDB(false)

            namedParameterJdbcTemplate.queryForObject(sql, namedParameters, userTaskReportDataRowMapper(dataLocationName, locale))
        }
    }

    /**
     * This returns the total count of unfinished tasks that are unassigned or assigned to the
     * current user, for one application. With no matching rows the sum is 0, which becomes 0L.
     */
    override fun countAllInProgressUserTasksOfApplication(applicationName: String, dataLocationName: String): Long {
        return doInTransaction(dataLocationName, isReadOnly = true) {

            val sql = SELECT_ALL_USER_TASKS_FOR_USER_WITH_SIZE

            val namedParameters = hashMapOf<String, Any>()
            namedParameters[USERNAME] = authorizationHandler.currentAuthenticatedUser().username
            namedParameters[KILLED] = dbType.dialect.booleanConverter().convertToDB(false)

            // Each row maps to a one-entry map of application name to count. Maps keyed by another
            // application are dropped and the remaining counts are summed. For example, {"crm"→3},
            // {"hr"→2} and {"crm"→4} give 7 for "crm".
            namedParameterJdbcTemplate.query(sql, namedParameters, rowMapper(dataLocationName))
                    .filterNotNull()
                    .filter { it[applicationName] != null }
                    .flatMap { it.values }
                    .sum()
        }.toLong()

    }

    /**
     * This runs the read-only transaction, fails fast with not-found exceptions for an unknown
     * workflow or task definition, and only then runs func. The !! turns a null from func into an
     * exception rather than returning null.
     */
    private fun doInTransactionWithRequiredDefinitions(workflowName: String, userTaskName: String, dataLocationName: String, func: ()-> UserTaskReportData?): UserTaskReportData {
        return doInTransaction(dataLocationName, isReadOnly = true) {
            val workflowDefinition = workflowDefinitionProvider.findByName(workflowName)
                    ?: throw WorkflowDefinitionNotFoundException("Workflow Definition '$workflowName' not found")

            workflowDefinition.getUserTaskDefinition(userTaskName)
                    ?: throw UserTaskDefinitionNotFoundException("UserTask Definition '$userTaskName' not found in Workflow Definition '${workflowDefinition.name}'")

            // The lookups above run before the query, so an unknown definition raises its specific
            // exception instead of reaching the query.
            func()!!
        }
    }

    /**
     * This looks up the workflow definition by name and logs a warning tagged with the data
     * location when it is absent. It returns null rather than throwing, so one bad row does not
     * fail a whole report.
     */
    private fun findWorkflowDefinition(dataLocationName: String, workflowName: String): WorkflowDefinition? {
        val workflowDefinition = workflowDefinitionProvider.findByName(workflowName)
        if (workflowDefinition == null) {
            logger.warn("DataLocation '$dataLocationName': Workflow Definition '$workflowName' not found")
        }
        return workflowDefinition
    }

    /**
     * This is the task-level counterpart of findWorkflowDefinition. It logs the missing task and
     * returns null so the caller can skip the row.
     */
    private fun findUserTaskDefinition(dataLocationName: String, workflowDefinition: WorkflowDefinition, userTaskName: String): UserTaskDefinition? {
        val userTaskDefinition = workflowDefinition.getUserTaskDefinition(userTaskName)
        if (userTaskDefinition == null) {
            logger.warn("DataLocation '$dataLocationName': UserTask Definition '$userTaskName' not found in Workflow Definition '${workflowDefinition.name}'"
            )
        }
        return userTaskDefinition
    }

    /**
     * This maps a grouped row to UserTaskReportData. Labels are resolved for the requested locale,
     * and the size is taken from WSI_SIZE.
     */
    private fun userTaskReportDataRowMapper(dataLocationName: String, locale: Locale) =
        RowMapper { rs: ResultSet, _: Int ->

            val workflowName = rs.getString(WORKFLOW_DEF_NAME)
            // The workflow name read from the row drives the definition lookup. When it is absent,
            // the row becomes null and is discarded by the callers.
            val workflowDefinition = findWorkflowDefinition(dataLocationName, workflowName)

            if (workflowDefinition != null) {
                val userTaskName = rs.getString(STEP_NAME)
                val userTaskDefinition = findUserTaskDefinition(dataLocationName, workflowDefinition, userTaskName)

                // Both definitions are needed, because the application name, task name and icon
                // come from the task definition and the workflow label comes from the workflow
                // definition.
                if (userTaskDefinition != null) {
                    UserTaskReportData(
                            userTaskDefinition.relatedApplicationName,
                            workflowDefinition.name,
                            labelResolutionService.resolve(workflowDefinition, locale),
                            userTaskDefinition.taskName,
                            labelResolutionService.resolve(userTaskDefinition, workflowDefinition, locale),
                            userTaskDefinition.iconUri,
                            rs.getLong(WSI_SIZE)
                    )
                } else {
                    null
                }
            } else {
                null
            }
        }

    /**
     * This is the row mapper used only for counting. It yields a map from the task's related
     * application name to the row's count, or null when a definition is missing.
     */
    private fun rowMapper(dataLocationName: String) =
        RowMapper { rs: ResultSet, _: Int ->

            val workflowName = rs.getString(WORKFLOW_DEF_NAME)
            val workflowDefinition = findWorkflowDefinition(dataLocationName, workflowName)

            if (workflowDefinition != null) {
                val userTaskName = rs.getString(STEP_NAME)
                val userTaskDefinition = findUserTaskDefinition(dataLocationName, workflowDefinition, userTaskName)

                if (userTaskDefinition != null) {
                    // A single-entry map lets the caller filter by key and sum values without
                    // building report objects.
                    mapOf(userTaskDefinition.relatedApplicationName to rs.getLong(WSI_SIZE))
                } else null
            } else {
                null
            }
        }

}
