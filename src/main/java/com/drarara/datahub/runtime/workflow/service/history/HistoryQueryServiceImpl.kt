/*
 * Builds the history views of a workflow run: the steps that came before one user task, all
 * top-level steps of a workflow instance, or the steps of one branch of a parallel block. Each
 * public query first checks the caller's access. It then runs SQL against the step instance tables
 * and turns every row into a typed history entry through one shared row mapper. That mapper looks
 * up the workflow definition to resolve localized labels and issues follow-up queries for
 * attachments, candidates and parallel branches. Lists come back newest first, a workflow start
 * entry may be appended at the end, and a final filter drops finished, error-free routine steps.
 */
package com.drarara.datahub.runtime.workflow.service.history

import com.drarara.datahub.runtime.workflow.adapter.persistence.JdbcAttachmentDao
import com.drarara.datahub.runtime.workflow.domain.core.Attachment
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.StepType
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.core.definition.labels.LabelResolutionService
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.AuthorizationException
import com.drarara.datahub.runtime.workflow.service.history.data.AttachmentData
import com.drarara.datahub.runtime.workflow.service.history.data.AutomationHistoryEntryData
import com.drarara.datahub.runtime.workflow.service.history.data.HistoryEntryData
import com.drarara.datahub.runtime.workflow.service.history.data.ParallelBlockHistoryEntryData
import com.drarara.datahub.runtime.workflow.service.history.data.ParallelBranchHistoryEntryData
import com.drarara.datahub.runtime.workflow.service.history.data.RouterHistoryEntryData
import com.drarara.datahub.runtime.workflow.service.history.data.UserTaskHistoryEntryData
import com.drarara.datahub.runtime.workflow.service.history.data.WorkflowStartHistoryEntryData
import com.drarara.datahub.runtime.workflow.service.management.UserTaskNotFoundException

import java.math.BigInteger
import java.sql.ResultSet
import java.util.Locale

import javax.sql.DataSource

import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.transaction.PlatformTransactionManager

/**
 * Takes the transaction wrapper and the authorization handler from the base class; the JDBC
 * template, definition provider, label service, attachment DAO and step repository are used
 * directly by the history queries below.
 */
class HistoryQueryServiceImpl(
    platformTransactionManager: PlatformTransactionManager,
    authorizationHandler: AuthorizationHandler,
    blueprintContainer: BlueprintContainer,
    dataSource: DataSource,
    private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate,
    private val workflowDefinitionProvider: WorkflowDefinitionProvider,
    private val labelResolutionService: LabelResolutionService,
    private val attachmentDao: JdbcAttachmentDao,
    private val stepInstanceRepository: StepInstanceRepository,
) : AbstractWorkflowService(
    platformTransactionManager,
    authorizationHandler,
    blueprintContainer,
    dataSource,
), HistoryQueryService {

    /**
     * Returns the history leading up to one user task, which is identified by its step instance
     * id.
     */
    override fun historyOfUserTaskId(
        userTaskId: BigInteger,
        dataLocationName: String,
        locale: Locale
    ): List<HistoryEntryData> {
        // Everything below runs inside doInTransaction for the named data location, so the
        // repository lookup, the authorization check and all history queries share one call.
        return doInTransaction(dataLocationName, true) {
            val stepInstanceId = StepInstanceId(userTaskId)
            // The task lookup happens only after this check passes, so it fails with
            // AuthorizationException before any history data is read.
            checkUserAuthorization(stepInstanceId)
            val userTask = stepInstanceRepository.findById(stepInstanceId)?.userTask
                ?: throw UserTaskNotFoundException("UserTask not found with id '$userTaskId'")

            // For a task inside a parallel branch this holds the earlier steps of the branch
            // followed by the earlier steps at the parent level. The start entry must be appended
            // after that so it stays last in the newest-first order.
            val historyList = findHistoryForUserTask(userTask, locale).toMutableList()
            addWorkflowStartHistoryEntryIfNeeded(historyList, userTask.stepInstance.workflowInstanceId.id)

            // Filtering runs last, and the start entry added above is never removed by it because
            // WorkflowStartHistoryEntryData is one of the kept types.
            filterHistoryEntryTypes(historyList)
        }
    }

    /**
     * Returns the steps of one named branch of a parallel block; no workflow start entry is added
     * here.
     */
    override fun historyOfBranchInstanceName(
        branchName: String,
        parentStepInstanceId: BigInteger,
        dataLocationName: String,
        locale: Locale,
    ): List<HistoryEntryData> {
        return doInTransaction(dataLocationName, true) {
            // Authorization is checked against the parallel block's step instance, because the
            // branch is addressed only by name and parent.
            checkUserAuthorization(StepInstanceId(parentStepInstanceId))
            filterHistoryEntryTypes(findHistoryForParallelBranch(branchName, parentStepInstanceId, locale))
        }
    }

    override fun historyOfWorkflowInstanceId(
        workflowInstanceId: BigInteger,
        dataLocationName: String,
        locale: Locale
    ): List<HistoryEntryData> {
        return doInTransaction(dataLocationName, true) {
            // Uses the WorkflowInstanceId overload of the check, since no step instance is given.
            checkUserAuthorization(WorkflowInstanceId(workflowInstanceId))

            // Only top-level steps are included; steps inside parallel branches are reached
            // through the branch entries of each ParallelBlockHistoryEntryData.
            val historyList = findHistoryForWorkflowInstance(workflowInstanceId, locale).toMutableList()
            addWorkflowStartHistoryEntryIfNeeded(historyList, workflowInstanceId)

            filterHistoryEntryTypes(historyList)
        }
    }

    /**
     * Grants access when the caller is a workflow admin for the step or a participant of its
     * workflow instance. Because of the short-circuit, the current user is resolved only when the
     * admin check fails.
     */
    private fun checkUserAuthorization(stepInstanceId: StepInstanceId) {
        val isAuthorized = this.authorizationHandler.hasWorkflowAdminPermission(stepInstanceId)
                || this.authorizationHandler.isWorkflowInstanceParticipant(
            this.authorizationHandler.currentAuthenticatedUser(),
            stepInstanceId
        )

        if (!isAuthorized) {
            throw AuthorizationException("Cannot access history")
        }
    }

    /**
     * Same rule as the step-based overload, checked against the workflow instance id.
     */
    private fun checkUserAuthorization(workflowInstanceId: WorkflowInstanceId) {
        val isAuthorized = this.authorizationHandler.hasWorkflowAdminPermission(workflowInstanceId)
                || this.authorizationHandler.isWorkflowInstanceParticipant(
            this.authorizationHandler.currentAuthenticatedUser(),
            workflowInstanceId
        )

        if (!isAuthorized) {
            throw AuthorizationException("Cannot access history")
        }
    }

    // Keeps user tasks, parallel blocks, the workflow start, and any step that failed or has not completed
    private fun filterHistoryEntryTypes(entries: List<HistoryEntryData>): List<HistoryEntryData> =
        entries.filterNot {
            // Worked example: a router that started and ended without errors makes every clause
            // true and is dropped. The same router with a null end date, or with hasError true,
            // fails a clause and is kept.
            it !is UserTaskHistoryEntryData && it !is ParallelBlockHistoryEntryData
                    && it !is WorkflowStartHistoryEntryData
                    && !it.hasError
                    && it.startDate != null && it.endDate != null
        }

    /**
     * Adds the workflow start entry unless it would only repeat the oldest user task.
     */
    private fun addWorkflowStartHistoryEntryIfNeeded(
        historyList: MutableList<HistoryEntryData>,
        workflowInstanceId: BigInteger
    ) {
        val workflowStartHistoryEntry = getWorkflowStartHistoryEntry(workflowInstanceId)
        // Lists are ordered newest first, so the last entry is the oldest step. The safe cast
        // yields null when that step is not a user task or when the list is empty.
        val firstTask = historyList.lastOrNull() as? UserTaskHistoryEntryData

        // Example: when the initiator is also the assignee of the oldest user task, and the start
        // had a blank comment and no attachments, the start entry is skipped. Any comment, any
        // attachment or a different assignee keeps it. If the oldest entry is not a user task, the
        // entry is skipped only when initiatorName is also null.
        if (workflowStartHistoryEntry.initiatorName == firstTask?.assignee && (workflowStartHistoryEntry.comment.isNullOrBlank() && workflowStartHistoryEntry.attachments.isEmpty())) {
            return
        }

        // Appended at the end because the start precedes every step in the newest-first list.
        historyList.add(workflowStartHistoryEntry)
    }

    /**
     * Collects the earlier steps of the task's own scope and then, for a task inside a branch, the
     * steps that ran before the enclosing step at the parent level.
     */
    private fun findHistoryForUserTask(userTask: UserTask, locale: Locale): List<HistoryEntryData> {
        val historyList = findHistoryForStepInstance(userTask.stepInstance, locale).toMutableList()

        if (userTask.stepInstance.parentStepInstanceId != null) {
            // The parent must exist in the repository; otherwise the whole history call fails with
            // IllegalStateException.
            val parentStepInstance = stepInstanceRepository.findById(userTask.stepInstance.parentStepInstanceId)
                ?: throw IllegalStateException("Missing parentStepInstance for ${userTask.stepInstance.parentStepInstanceId}")
            // Only one level up is added. The parent is used as the reference step, so the query
            // covers the parent's own scope, and the strict sequence counter comparison excludes
            // the enclosing step itself.
            historyList += findHistoryForStepInstance(parentStepInstance, locale)
        }

        return historyList
    }

    /**
     * Selects the steps that ran before the given step in the same scope: the same workflow
     * instance, the same parent step and branch (or none at top level), and a strictly smaller
     * sequence counter, so the step itself is excluded. Example: for a top-level step with counter
     * 7, rows with counters 6 down to 1 come back in that order, minus start and end events.
     */
    private fun findHistoryForStepInstance(stepInstance: StepInstance, locale: Locale): List<HistoryEntryData> {
        return queryForList {
            val parentStepInstanceId = stepInstance.parentStepInstanceId
            // In SQL "= null" never matches, so the top-level case must use "is null". The parent
            // parameters are still bound there but are not referenced.
            val parentStepCondition = if (parentStepInstanceId != null) {
                "$PARENT_STEP_INSTANCE_ID = :$PARENT_STEP_INSTANCE_ID and $PARENT_BRANCH_NAME = :$PARENT_BRANCH_NAME"
            } else {
                "$PARENT_STEP_INSTANCE_ID is null and $PARENT_BRANCH_NAME is null"
            }

            // The list bound to EXCLUDED_STEP_TYPES is expanded by NamedParameterJdbcTemplate into
            // one placeholder per element for the "not in" clause.
            namedParameterJdbcTemplate.query(
                """
                select 
                    $STEP_INSTANCE_COLUMNS
                from $WF_STEP_INSTANCE WSI
                where $WORKFLOW_INSTANCE_ID = :$WORKFLOW_INSTANCE_ID
                  and $parentStepCondition 
                  and $SEQUENCE_COUNTER < :$SEQUENCE_COUNTER
                  and $STEP_TYPE not in (:$EXCLUDED_STEP_TYPES)
                order by $SEQUENCE_COUNTER desc
                """.trimIndent(),
                mapOf(
                    WORKFLOW_INSTANCE_ID to stepInstance.workflowInstanceId.id,
                    PARENT_STEP_INSTANCE_ID to stepInstance.parentStepInstanceId?.id,
                    PARENT_BRANCH_NAME to stepInstance.parentBranchName,
                    SEQUENCE_COUNTER to stepInstance.sequenceCounter,
                    EXCLUDED_STEP_TYPES to listOf("START_EVT", "END_EVT"),
                ),
                rowMapper(locale)
            )
        }
    }

    /**
     * Same shape as the step query but without a sequence bound, so every top-level step of the
     * instance is returned, newest first.
     */
    private fun findHistoryForWorkflowInstance(workflowInstanceId: BigInteger, locale: Locale): List<HistoryEntryData> {
        return queryForList {
            namedParameterJdbcTemplate.query(
                """
                select 
                    $STEP_INSTANCE_COLUMNS
                from $WF_STEP_INSTANCE WSI
                where $WORKFLOW_INSTANCE_ID = :$WORKFLOW_INSTANCE_ID
                  and $PARENT_STEP_INSTANCE_ID is null 
                  and $PARENT_BRANCH_NAME is null
                  and $STEP_TYPE not in (:$EXCLUDED_STEP_TYPES)
                order by $SEQUENCE_COUNTER desc
                """.trimIndent(),
                mapOf(
                    WORKFLOW_INSTANCE_ID to workflowInstanceId,
                    EXCLUDED_STEP_TYPES to listOf("START_EVT", "END_EVT"),
                ),
                rowMapper(locale)
            )
        }
    }

    /**
     * Matches steps by parent step instance and branch name only; the workflow instance is implied
     * by the parent.
     */
    private fun findHistoryForParallelBranch(branchName: String, parentStepInstanceId: BigInteger, locale: Locale): List<HistoryEntryData> {
        return queryForList {
            namedParameterJdbcTemplate.query(
                """
            select 
                $STEP_INSTANCE_COLUMNS
            from $WF_STEP_INSTANCE WSI
            where $PARENT_STEP_INSTANCE_ID = :$PARENT_STEP_INSTANCE_ID
              and $PARENT_BRANCH_NAME = :$PARENT_BRANCH_NAME
              and $STEP_TYPE not in (:$EXCLUDED_STEP_TYPES)
            order by $SEQUENCE_COUNTER desc
            """.trimIndent(),
                mapOf(
                    PARENT_STEP_INSTANCE_ID to parentStepInstanceId,
                    PARENT_BRANCH_NAME to branchName,
                    EXCLUDED_STEP_TYPES to listOf("START_EVT", "END_EVT"),
                ),
                rowMapper(locale)
            )
        }
    }

    /**
     * Builds one entry per branch of a parallel block, and the inner join means a branch appears
     * only once it has at least one step instance. The start date is the earliest step start in
     * the branch and the end date comes from the branch instance. The count of error ids counts
     * only rows matched by the left join, so a branch without errors gets 0. Unfinished branches
     * sort first, then finished ones by latest end date.
     */
    private fun findParallelBranchHistoryList(
        parallelBlockStep: Step?,
        parentStepInstanceId: StepInstanceId,
        locale: Locale,
        parallelBlockLabel: String
    ): List<ParallelBranchHistoryEntryData> {
        return queryForList {
            namedParameterJdbcTemplate.query(
                """select
    min(WSI.$START_DATE) as $START_DATE,
    WSI.$PARENT_STEP_INSTANCE_ID,
    WBI.$BRANCH_NAME,
    WBI.$END_DATE,
    count(WE.$ID) as $ERRORS
from $WF_BRANCH_INSTANCE WBI
join $WF_STEP_INSTANCE WSI on WSI.$PARENT_STEP_INSTANCE_ID = WBI.$PARENT_STEP_INSTANCE_ID
                            and WSI.$PARENT_BRANCH_NAME = WBI.$BRANCH_NAME
left join $WF_ERROR WE on WE.$STEP_INSTANCE_ID = WSI.$ID
where WSI.$PARENT_STEP_INSTANCE_ID = :$PARENT_STEP_INSTANCE_ID
group by 
    WSI.$PARENT_STEP_INSTANCE_ID,
    WBI.$BRANCH_NAME,
    WBI.$END_DATE
/* order by end date with nulls first (for all database dialects) */
order by (CASE WHEN WBI.$END_DATE IS NULL THEN 0 ELSE 1 END), WBI.$END_DATE desc""",
                mapOf(
                    PARENT_STEP_INSTANCE_ID to parentStepInstanceId.id
                ),
                RowMapper { rs, _ ->
                    val branchName: String = rs.getString(BRANCH_NAME)
                    // parallelBlockStep is null when the definition or step could not be found.
                    // The label then falls back to the raw branch name, giving for example
                    // "Approval - branchA".
                    val branch = parallelBlockStep?.getBranch(branchName)
                    ParallelBranchHistoryEntryData(
                        parentStepInstanceId = parentStepInstanceId.id,
                        branchName = branchName,
                        branchLabel = "$parallelBlockLabel - ${branch?.let { labelResolutionService.resolve(it, locale) } ?: branchName}",
                        startDate = rs.getTimestamp(START_DATE),
                        endDate = rs.getTimestamp(END_DATE),
                        hasError = rs.getLong(ERRORS) > 0L
                    )

                },
            )
        }
    }

    /**
     * Returns the distinct non-null usernames stored as candidates for a user task; no rows yields
     * an empty set.
     */
    private fun findUserTaskCandidates(stepInstanceId: StepInstanceId): Set<String> {
        return queryForList {
            namedParameterJdbcTemplate.queryForList(
                """select $USERNAME 
from $WF_USER_TASK_CANDIDATE
where $STEP_INSTANCE_ID = :$STEP_INSTANCE_ID""",
                mapOf(
                    STEP_INSTANCE_ID to stepInstanceId.id
                ),
                String::class.java
            )
        }.filterNotNull().toSet()
    }

    /**
     * Reads the workflow instance row and its attachments into the start entry. queryForObject
     * throws EmptyResultDataAccessException when no row matches; that becomes null and then
     * IllegalStateException, so a missing instance always fails the call.
     */
    private fun getWorkflowStartHistoryEntry(workflowInstanceId: BigInteger): WorkflowStartHistoryEntryData {
        val entry = try {
            namedParameterJdbcTemplate.queryForObject(
                """select 
    $INITIATOR_NAME,
    $START_DATE,
    $END_DATE,
    $START_COMMENT
from $WF_WORKFLOW_INSTANCE
where $ID = :$ID""",
                mapOf(
                    ID to workflowInstanceId
                ),
            ) { rs, _ ->
                WorkflowStartHistoryEntryData(
                    workflowInstanceId = workflowInstanceId,
                    initiatorName = rs.getString(INITIATOR_NAME),
                    startDate = rs.getTimestamp(START_DATE),
                    endDate = rs.getTimestamp(END_DATE),
                    comment = rs.getString(START_COMMENT),
                    attachments = attachmentDao.findAttachments(WorkflowInstanceId(workflowInstanceId)).toAttachmentData()
                )
            }
        } catch (e: EmptyResultDataAccessException) {
            null
        }

        return entry
            ?: throw IllegalStateException("Workflow Instance not found for id '$workflowInstanceId'")
    }

    /**
     * Shared by the three step queries, each of which must select STEP_INSTANCE_COLUMNS. Every row
     * resolves its definition and step by name, and labels fall back to the raw step name when
     * either is missing.
     */
    private fun rowMapper(locale: Locale): RowMapper<HistoryEntryData> {
        return RowMapper { rs, _ ->
            val workflowDefinitionName = rs.getString(WORKFLOW_DEF_NAME)
            val stepName = rs.getString(STEP_NAME)
            val workflowDefinition = findWorkflowDefinition(workflowDefinitionName)
            val step = findStep(workflowDefinition, stepName)
            // ID is read through the BigDecimal-based extension below.
            val stepInstanceId = StepInstanceId(rs.getBigInteger(ID))
            val stepInstanceStartDate = rs.getTimestamp(START_DATE)
            val stepInstanceEndDate = rs.getTimestamp(END_DATE)
            val stepLabel = step?.let { labelResolutionService.resolve(it, locale) } ?: stepName
            // HAS_ERRORS comes from the 0/1 case expression, and getBoolean maps 1 to true.
            val hasError = rs.getBoolean(HAS_ERRORS)
            // valueOf throws IllegalArgumentException for a stored type name that has no StepType
            // constant.
            val stepType = StepType.valueOf(rs.getString(STEP_TYPE))

            when (stepType) {
                // All three queries exclude these types in SQL, so this branch only completes the
                // exhaustive when.
                StepType.START_EVT, StepType.END_EVT -> throw IllegalStateException("$stepType steps not included in workflow history")

                // Each user-task row issues two more queries, one for attachments and one for
                // candidates.
                StepType.USER_TASK -> {
                    val selectedTransitionName = rs.getString(USER_TASK_SELECTED_TRANSITION)
                    // The transition label falls back to the stored transition name and stays null
                    // when no transition was selected.
                    val transition = selectedTransitionName?.let { step?.getOutgoingTransition(it) }
                    UserTaskHistoryEntryData(
                        userTaskId = stepInstanceId.id,
                        assignee = rs.getString(USER_TASK_ASSIGNEE),
                        userTaskStartDate = rs.getTimestamp(USER_TASK_START_DATE),
                        userTaskEndDate = rs.getTimestamp(USER_TASK_END_DATE),
                        comment = rs.getString(USER_TASK_COMMENT),
                        attachments = attachmentDao.findAttachments(stepInstanceId).toAttachmentData(),
                        entryLabel = stepLabel,
                        startDate = stepInstanceStartDate,
                        endDate = stepInstanceEndDate,
                        transitionLabel = transition?.let { labelResolutionService.resolve(it, locale) } ?: selectedTransitionName,
                        hasError = hasError,
                        candidates = findUserTaskCandidates(stepInstanceId)
                    )
                }

                // The five automation types share one entry class and are told apart by
                // automationType.
                StepType.SUBMIT_AUTOMATION, StepType.EMAIL_AUTOMATION, StepType.DELETE_AUTOMATION, StepType.SET_WKFLOW_METADATA_AUTOMATION, StepType.CALL_DB_PROCEDURE_AUTOMATION -> {
                    AutomationHistoryEntryData(
                        stepInstanceId = stepInstanceId.id,
                        automationType = stepType.toAutomationType(),
                        entryLabel = stepLabel,
                        startDate = stepInstanceStartDate,
                        endDate = stepInstanceEndDate,
                        hasError = hasError
                    )
                }

                StepType.ROUTER -> {
                    RouterHistoryEntryData(
                        stepInstanceId = stepInstanceId.id,
                        entryLabel = stepLabel,
                        startDate = stepInstanceStartDate,
                        endDate = stepInstanceEndDate,
                        hasError = hasError
                    )
                }

                // Branch entries are loaded here with one extra query per parallel block row, and
                // the block label becomes the prefix of each branch label.
                StepType.PARALLEL_BLOCK -> {
                    ParallelBlockHistoryEntryData(
                        stepInstanceId = stepInstanceId.id,
                        entryLabel = stepLabel,
                        startDate = stepInstanceStartDate,
                        endDate = stepInstanceEndDate,
                        hasError = hasError,
                        branches = findParallelBranchHistoryList(step, stepInstanceId, locale, stepLabel),
                    )
                }
            }
        }
    }

    /**
     * Returns whatever the provider returns for this name; a null result makes callers fall back
     * to raw names.
     */
    private fun findWorkflowDefinition(workflowDefinitionName: String): WorkflowDefinition? {
        return workflowDefinitionProvider.findByName(workflowDefinitionName)
    }

    private fun findStep(workflowDefinition: WorkflowDefinition?, stepName: String): Step? {
        return workflowDefinition?.findStep(stepName)
    }

    /**
     * A missing mime type on any attachment throws, which fails the whole history query and not
     * just that entry.
     */
    private fun List<Attachment>.toAttachmentData(): List<AttachmentData> {
        return this.map { attachment: Attachment ->
            AttachmentData(
                id = attachment.id,
                fileName = attachment.fileName,
                mimeType = attachment.mimeType ?: throw IllegalStateException("Missing mime type for attachment '${attachment.fileName}' with id '${attachment.id}'")
            )
        }
    }

    /**
     * Only the automation branch of rowMapper calls this, so the else case is not reached from
     * there.
     */
    private fun StepType.toAutomationType(): AutomationHistoryEntryData.AutomationType {
        return when (this) {
            StepType.SUBMIT_AUTOMATION -> AutomationHistoryEntryData.AutomationType.SUBMIT
            StepType.EMAIL_AUTOMATION -> AutomationHistoryEntryData.AutomationType.EMAIL
            StepType.DELETE_AUTOMATION -> AutomationHistoryEntryData.AutomationType.DELETE
            StepType.SET_WKFLOW_METADATA_AUTOMATION -> AutomationHistoryEntryData.AutomationType.SET_WORKFLOW_METADATA
            StepType.CALL_DB_PROCEDURE_AUTOMATION -> AutomationHistoryEntryData.AutomationType.CALL_DATABASE_PROCEDURE
            else -> throw IllegalStateException("$this is not an automation step type")
        }
    }

    /**
     * Reads the numeric column as BigDecimal and drops any fraction; the column is expected to be
     * non-null.
     */
    private fun ResultSet.getBigInteger(columnLabel: String): BigInteger {
        return getBigDecimal(columnLabel).toBigInteger()
    }

    /**
     * Turns EmptyResultDataAccessException from the wrapped query into an empty list; all other
     * exceptions propagate.
     */
    private fun <R> queryForList(func: () -> List<R>): List<R> {
        return try {
            func.invoke()
        } catch (e: EmptyResultDataAccessException) {
            emptyList()
        }
    }

    /**
     * Table names, column names and named-parameter names share these constants, so each column
     * constant also serves as its ":name" parameter.
     */
    companion object {
        private const val WF_STEP_INSTANCE = "WF_STEP_INSTANCE"
        private const val WF_WORKFLOW_INSTANCE = "WF_WORKFLOW_INSTANCE"
        private const val WF_USER_TASK_CANDIDATE = "WF_USER_TASK_CANDIDATE"
        private const val WF_BRANCH_INSTANCE = "WF_BRANCH_INSTANCE"
        private const val ID = "ID"
        private const val WORKFLOW_INSTANCE_ID = "WORKFLOW_INSTANCE_ID"
        private const val STEP_NAME = "STEP_NAME"
        private const val WORKFLOW_DEF_NAME = "WORKFLOW_DEF_NAME"
        private const val START_DATE = "START_DATE"
        private const val PARENT_STEP_INSTANCE_ID = "PARENT_STEP_INSTANCE_ID"
        private const val PARENT_BRANCH_NAME = "PARENT_BRANCH_NAME"
        private const val STEP_INSTANCE_ID = "STEP_INSTANCE_ID"
        private const val BRANCH_NAME = "BRANCH_NAME"
        private const val END_DATE = "END_DATE"
        private const val USER_TASK_SELECTED_TRANSITION = "USER_TASK_SELECTED_TRANSITION"
        private const val USER_TASK_ASSIGNEE = "USER_TASK_ASSIGNEE"
        private const val USER_TASK_START_DATE = "USER_TASK_START_DATE"
        private const val USER_TASK_END_DATE = "USER_TASK_END_DATE"
        private const val USER_TASK_COMMENT = "USER_TASK_COMMENT"
        private const val SEQUENCE_COUNTER = "SEQUENCE_COUNTER"
        private const val STEP_TYPE = "STEP_TYPE"
        private const val INITIATOR_NAME = "INITIATOR_NAME"
        private const val START_COMMENT = "START_COMMENT"
        private const val USERNAME = "USERNAME"
        private const val WF_ERROR = "WF_ERROR"
        private const val HAS_ERRORS = "HAS_ERRORS"
        private const val ERRORS = "ERRORS"
        private const val EXCLUDED_STEP_TYPES = "EXCLUDED_STEP_TYPES"

        /**
         * This correlated subquery refers to the alias WSI, so any query selecting
         * STEP_INSTANCE_COLUMNS must alias WF_STEP_INSTANCE as WSI, as all three step queries do.
         */
        private const val EXISTS_STEP_WITH_ERROR = """exists (select 1 from $WF_ERROR WE 
        where WE.$STEP_INSTANCE_ID = WSI.$ID)"""
        /**
         * The case wrapper turns the exists test into a plain 0/1 column named HAS_ERRORS, which
         * rowMapper reads with getBoolean.
         */
        private val HAS_ERROR_EXPRESSION =
            """
            (case when $EXISTS_STEP_WITH_ERROR then 1 else 0 end) as $HAS_ERRORS
            """.trimIndent()
        /**
         * Column list read by rowMapper. A column added here must also be mapped there, and any
         * column rowMapper reads must be listed here.
         */
        private val STEP_INSTANCE_COLUMNS =
            """
            $ID,
            $WORKFLOW_DEF_NAME,
            $STEP_NAME,
            $START_DATE,
            $END_DATE,
            $USER_TASK_ASSIGNEE,
            $USER_TASK_SELECTED_TRANSITION,
            $USER_TASK_START_DATE,
            $USER_TASK_END_DATE,
            $USER_TASK_COMMENT,
            $STEP_TYPE,
            $HAS_ERROR_EXPRESSION
            """.trimIndent()
    }

}
