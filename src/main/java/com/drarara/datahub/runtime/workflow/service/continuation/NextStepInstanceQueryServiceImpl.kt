/*
 * Answers read-only queries about which step of a running workflow instance comes next, using SQL
 * on the workflow and step instance tables. Each public query first loads a step instance or a
 * workflow instance, then rejects workflows that are completed or killed. It turns the chosen step
 * row into StepInstanceData with a label for the given locale. Step rows are shared by one column
 * list and one row mapper. A computed flag tells whether any error row refers to the step.
 */
package com.drarara.datahub.runtime.workflow.service.continuation

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceStatus
import com.drarara.datahub.runtime.workflow.domain.core.definition.StepType
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.core.definition.labels.LabelResolutionService
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.StepInstanceNotFoundException
import com.drarara.datahub.runtime.workflow.service.WorkflowInstanceNotFoundException
import com.drarara.datahub.runtime.workflow.service.continuation.data.StepInstanceData
import java.util.Date
import java.util.Locale
import java.util.Optional
import javax.sql.DataSource
import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.transaction.PlatformTransactionManager

/**
 * Gets its transaction handling from AbstractWorkflowService through the four constructor
 * arguments it passes on. Uses the JDBC template for all queries and the definition provider and
 * label service only to build labels.
 */
class NextStepInstanceQueryServiceImpl(platformTransactionManager: PlatformTransactionManager,
                                       authorizationHandler: AuthorizationHandler,
                                       blueprintContainer: BlueprintContainer,
                                       dataSource: DataSource,
                                       private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate,
                                       private val workflowDefinitionProvider: WorkflowDefinitionProvider,
                                       private val labelResolutionService: LabelResolutionService) : AbstractWorkflowService(platformTransactionManager, authorizationHandler, blueprintContainer, dataSource), NextStepInstanceQueryService {

    /**
     * HAS_ERRORS is not a stored column; it is the 1 or 0 alias produced by HAS_ERROR_EXPRESSION,
     * read here with getBoolean. StepType.valueOf throws if the stored type name has no matching
     * constant. A null parent id stays null instead of being wrapped.
     */
    private val stepInstanceRowMapper: RowMapper<StepInstance> = RowMapper { rs, _ ->
        StepInstance(
                StepInstanceId(rs.getBigDecimal(ID)),
                WorkflowInstanceId(rs.getBigDecimal(WORKFLOW_INSTANCE_ID)),
                rs.getString(STEP_NAME),
                StepType.valueOf(rs.getString(STEP_TYPE)),
                rs.getTimestamp(START_DATE),
                rs.getTimestamp(END_DATE),
                rs.getInt(SEQUENCE_COUNTER),
                rs.getBigDecimal(PARENT_STEP_INSTANCE_ID)?.let { StepInstanceId(it) },
                rs.getString(PARENT_BRANCH_NAME),
                rs.getBoolean(HAS_ERRORS))
    }

    //language=TEXT
    private val stepInstanceColumns = """
        $ID,
        $WORKFLOW_INSTANCE_ID,
        $STEP_TYPE,
        $STEP_NAME,
        $START_DATE,
        $END_DATE,
        $SEQUENCE_COUNTER,
        $PARENT_STEP_INSTANCE_ID,
        $PARENT_BRANCH_NAME,
        $HAS_ERROR_EXPRESSION
        """.trimIndent()

    /**
     * Loads the step first, so an unknown id gives StepInstanceNotFoundException before the
     * workflow status is checked; a completed or killed workflow ends the call with an exception
     * instead of an empty result.
     */
    override fun latestNotCompletedStepInstanceDataAfterStepInstanceId(dataLocationName: String, stepInstanceId: StepInstanceId, languageLocale: Locale): Optional<StepInstanceData> {
        return doInTransaction(dataLocationName, true) {
            val currentStepInstance = findStepInstance(stepInstanceId)
            val workflowInstance = findInProgressWorkflowInstance(currentStepInstance.workflowInstanceId)
            // A step that has error rows is returned as itself, so the caller stays on the failed
            // step instead of moving past it.
            if (currentStepInstance.hasError) {
                Optional.of(toStepInstanceData(currentStepInstance, workflowInstance, languageLocale))
            } else {
                // An empty Optional means no open step follows the current one in the same branch
                // scope.
                val stepInstance = findLatestNotCompletedStepInstance(currentStepInstance)
                Optional.ofNullable(stepInstance?.let {
                    toStepInstanceData(it, workflowInstance, languageLocale)
                })
            }
        }
    }

    /**
     * Finds the step row whose name matches the workflow's initial step name; if there is no such
     * row, StepInstanceNotFoundException is thrown.
     */
    override fun firstStepInstanceDataOfWorkflowInstanceId(dataLocationName: String, workflowInstanceId: WorkflowInstanceId, languageLocale: Locale): StepInstanceData {
        return doInTransaction(dataLocationName, true) {
            val workflowInstance = findInProgressWorkflowInstance(workflowInstanceId)
            val firstStepInstance = findStepInstanceByName(workflowInstance.initialStepName, workflowInstanceId)
            toStepInstanceData(firstStepInstance, workflowInstance, languageLocale)
        }
    }

    private fun toStepInstanceData(stepInstance: StepInstance, workflowInstance: WorkflowInstance, locale: Locale): StepInstanceData {
        // An end event inside a parallel branch, which has a parent step, is not a usable next
        // step and raises NoNextStepException. An end event with no parent is returned like any
        // other step.
        if (stepInstance.stepType == StepType.END_EVT && stepInstance.parentStepInstanceId != null) {
            throw NoNextStepException("Next parallel branch step '${stepInstance.stepName}' is ${stepInstance.stepType}")
        }

        return StepInstanceData(
                stepInstance.id,
                stepInstance.stepType,
                findStepInstanceLabel(stepInstance, workflowInstance, locale),
                stepInstance.hasError)
    }

    /**
     * Falls back to the raw step name whenever the definition, the step in it, or the resolved
     * label is null.
     */
    private fun findStepInstanceLabel(stepInstance: StepInstance, workflowInstance: WorkflowInstance, locale: Locale): String {
        //Label for start step does not exists
        if (stepInstance.stepType != StepType.START_EVT) {
            // The return inside the inline let blocks leaves the whole method as soon as a
            // non-null label is found.
            workflowDefinitionProvider.findByName(workflowInstance.workflowDefName)?.let { workflowDefinition ->
                workflowDefinition.findStep(stepInstance.stepName)?.let {
                    labelResolutionService.resolve(it, locale)
                }?.let {
                    return it
                }
            }
        }

        return stepInstance.stepName
    }

    /**
     * Status values other than COMPLETED and KILLED produce a WorkflowInstance. A missing row
     * becomes WorkflowInstanceNotFoundException through the queryForObject helper.
     */
    private fun findInProgressWorkflowInstance(workflowInstanceId: WorkflowInstanceId): WorkflowInstance {
        return queryForObject {
            namedParameterJdbcTemplate.queryForObject(
                    //language=TEXT
                    """
                select
                    $WORKFLOW_DEF_NAME,
                    $INITIAL_STEP_NAME,
                    $STATUS
                from $WF_WORKFLOW_INSTANCE
                where $ID = :$ID
                """.trimIndent(),
                    mapOf(ID to workflowInstanceId.id)
            ) { rs, i ->
                rs.getString(STATUS).let {
                    WorkflowInstanceStatus.valueOf(it)
                }.run {
                    // These exceptions are thrown from inside the row mapper, so they reach the
                    // caller unchanged rather than being turned into null by the helper.
                    when {
                        this == WorkflowInstanceStatus.COMPLETED -> throw WorkflowCompletedException("Workflow instance completed $workflowInstanceId")
                        this == WorkflowInstanceStatus.KILLED -> throw WorkflowKilledException("Workflow instance killed $workflowInstanceId")
                        else -> WorkflowInstance(
                                rs.getString(WORKFLOW_DEF_NAME),
                                rs.getString(INITIAL_STEP_NAME),
                                this
                        )
                    }
                }
            }
        } ?: throw WorkflowInstanceNotFoundException("Workflow instance not found for $workflowInstanceId")
    }

    /**
     * The WSI alias is needed because HAS_ERROR_EXPRESSION in the column list refers to WSI.ID.
     */
    private fun findStepInstance(stepInstanceId: StepInstanceId): StepInstance {
        return queryForObject {
            namedParameterJdbcTemplate.queryForObject(
                    //language=TEXT
                    """
                select $stepInstanceColumns
                from $WF_STEP_INSTANCE WSI
                where $ID = :$ID
                """.trimIndent(),
                    mapOf(ID to stepInstanceId.id),
                    stepInstanceRowMapper
            )
        } ?: throw StepInstanceNotFoundException("Step instance not found for $stepInstanceId")
    }

    /**
     * Spring's queryForObject throws if more than one row matches the name within the workflow
     * instance, so the name is expected to be unique there.
     */
    private fun findStepInstanceByName(stepName: String, workflowInstanceId: WorkflowInstanceId): StepInstance {
        return queryForObject {
            //language=TEXT
            val sql = """
            select $stepInstanceColumns
            from $WF_STEP_INSTANCE WSI
            where $STEP_NAME = :$STEP_NAME
              and $WORKFLOW_INSTANCE_ID = :$WORKFLOW_INSTANCE_ID
            """.trimIndent()
            val params = mapOf(
                    STEP_NAME to stepName,
                    WORKFLOW_INSTANCE_ID to workflowInstanceId.id
            )
            namedParameterJdbcTemplate.queryForObject(sql, params, stepInstanceRowMapper)
        } ?: throw StepInstanceNotFoundException("Step instance not found with name '$stepName' in workflow with id $workflowInstanceId")
    }

    /**
     * Keeps the search inside the current step's scope: the same parent step and branch when the
     * step is in a parallel branch, or top-level rows with a null parent and branch otherwise.
     */
    private fun findLatestNotCompletedStepInstance(currentStepInstance: StepInstance): StepInstance? {
        val parentCondition = currentStepInstance.parentStepInstanceId?.let {
            "$PARENT_STEP_INSTANCE_ID = :$PARENT_STEP_INSTANCE_ID and $PARENT_BRANCH_NAME = :$PARENT_BRANCH_NAME"
        } ?: "$PARENT_STEP_INSTANCE_ID is null and $PARENT_BRANCH_NAME is null"

        //language=TEXT
        val sql = """
                select $stepInstanceColumns
                from $WF_STEP_INSTANCE WSI
                where $WORKFLOW_INSTANCE_ID = :$WORKFLOW_INSTANCE_ID
                  and $parentCondition
                  and $SEQUENCE_COUNTER > :$SEQUENCE_COUNTER
                  and $END_DATE is null
                order by $SEQUENCE_COUNTER
                """.trimIndent()

        // For a top-level step the parent values are null, and the "is null" condition does not
        // refer to them.
        val params = mapOf(
                WORKFLOW_INSTANCE_ID to currentStepInstance.workflowInstanceId.id,
                PARENT_STEP_INSTANCE_ID to currentStepInstance.parentStepInstanceId?.id,
                PARENT_BRANCH_NAME to currentStepInstance.parentBranchName,
                SEQUENCE_COUNTER to currentStepInstance.sequenceCounter
        )

        // Rows come back in ascending counter order, so lastOrNull picks the open step with the
        // highest counter. If the current counter is 3 and open rows have 4, 6 and 7, the step
        // with counter 7 is returned. If there are no rows, the result is null.
        return namedParameterJdbcTemplate.query(sql, params, stepInstanceRowMapper).lastOrNull()
    }

    /**
     * Turns Spring's empty-result exception into null so callers can use the elvis operator to
     * throw their own not-found exceptions; any other exception from func passes through.
     */
    private fun <R> queryForObject(func: () -> R): R? {
        return try {
            func()
        } catch (e: EmptyResultDataAccessException) {
            null
        }
    }

    companion object {
        private const val WF_WORKFLOW_INSTANCE = "WF_WORKFLOW_INSTANCE"
        private const val WORKFLOW_DEF_NAME = "WORKFLOW_DEF_NAME"
        private const val INITIAL_STEP_NAME = "INITIAL_STEP_NAME"
        private const val STATUS = "STATUS"
        /**
         * ID names the key column of both tables and is also used as the bind parameter name.
         */
        private const val ID = "ID"
        private const val WF_STEP_INSTANCE = "WF_STEP_INSTANCE"
        private const val WORKFLOW_INSTANCE_ID = "WORKFLOW_INSTANCE_ID"
        private const val STEP_TYPE = "STEP_TYPE"
        private const val STEP_NAME = "STEP_NAME"
        private const val START_DATE = "START_DATE"
        private const val END_DATE = "END_DATE"
        private const val SEQUENCE_COUNTER = "SEQUENCE_COUNTER"
        private const val PARENT_STEP_INSTANCE_ID = "PARENT_STEP_INSTANCE_ID"
        private const val PARENT_BRANCH_NAME = "PARENT_BRANCH_NAME"
        private const val WF_ERROR = "WF_ERROR"
        private const val STEP_INSTANCE_ID = "STEP_INSTANCE_ID"
        /**
         * The alias under which the computed error flag is selected and then read by the row
         * mapper.
         */
        private const val HAS_ERRORS = "HAS_ERRORS"

        //language=TEXT
        private val EXISTS_STEP_WITH_ERROR = """exists (select 1 from $WF_ERROR WE 
        where WE.$STEP_INSTANCE_ID = WSI.$ID)"""
        //language=TEXT
        private val HAS_ERROR_EXPRESSION = """
            (case when $EXISTS_STEP_WITH_ERROR then 1 else 0 end) as $HAS_ERRORS
            """.trimIndent()

        /**
         * Holds only the workflow columns the queries need; status is always something other than
         * COMPLETED or KILLED once built.
         */
        private data class WorkflowInstance(val workflowDefName: String,
                                            val initialStepName: String,
                                            val status: WorkflowInstanceStatus)

        /**
         * Mirrors one selected step row; sequenceCounter orders steps within a workflow and scope,
         * and the parent fields are both null for top-level steps.
         */
        private data class StepInstance(val id: StepInstanceId,
                                        val workflowInstanceId: WorkflowInstanceId,
                                        val stepName: String,
                                        val stepType: StepType,
                                        val startDate: Date?,
                                        val endDate: Date?,
                                        val sequenceCounter: Int,
                                        val parentStepInstanceId: StepInstanceId?,
                                        val parentBranchName: String?,
                                        val hasError: Boolean)
    }
}
