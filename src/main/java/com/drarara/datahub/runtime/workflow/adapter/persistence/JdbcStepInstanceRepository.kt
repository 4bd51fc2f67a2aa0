/*
 * Persists workflow step instances in one relational table through Spring's
 * NamedParameterJdbcTemplate, with user-task candidate usernames in a side table and branch
 * instances and attachments handled by separate DAOs. Reading maps each row back to a StepInstance
 * by resolving its workflow definition and step through WorkflowDefinitionProvider, then loads its
 * user task, candidates, attachments and branch instances with further queries. Writing goes
 * through save, which inserts when revisionId is 0 and otherwise updates only the row whose
 * revision still matches, then bumps the in-memory revisionId to the value now stored. Bulk
 * methods mark unfinished steps killed or stamp reminder dates, and each also bumps the stored
 * revision.
 */
package com.drarara.datahub.runtime.workflow.adapter.persistence

import com.drarara.datahub.runtime.workflow.domain.core.BranchInstance
import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.StepType
import com.drarara.datahub.runtime.workflow.domain.core.definition.UserTaskDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.core.usertask.InteractionComponentRef
import com.drarara.datahub.runtime.workflow.domain.core.usertask.InteractionComponentType
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.mdm.core.domain.LoadId
import java.sql.ResultSet
import java.util.Date
import javax.sql.DataSource
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.RowMapper

/**
 * Repository for StepInstance rows that overrides the table name, id column, sequence, SQL and row
 * mapper of AbstractWorkflowRepository, and calls that base class's findById, insert, update,
 * nextSeqId, lobHandler, attachmentDao and dbType members.
 */
internal class JdbcStepInstanceRepository(
    dataSource: DataSource,
    mimeTypeDetectionService: MimeTypeDetectionService,
    private val workflowDefinitionProvider: WorkflowDefinitionProvider
) : AbstractWorkflowRepository<StepInstance>(dataSource, mimeTypeDetectionService), StepInstanceRepository {

    override val tableName: String = WF_STEP_INSTANCE

    override val idColumn: String = ID

    /**
     * Built on the same DataSource as the repository; it reads, deletes and inserts the branch
     * instances keyed by their parent step instance.
     */
    private val branchInstanceDao = JdbcBranchInstanceDao(dataSource)

    /**
     * Sequence from which nextId draws new step instance ids through the inherited nextSeqId.
     */
    override val sequenceName: String
        get() = WF_SEQ_STEP_INST_ID

    /**
     * Shared select and insert column list; the insert VALUES list follows the same order, so a
     * new column must be added here, in that VALUES list, in updateQuery, in getBindings and in
     * rowMapper together.
     */
    private val columns = """
        $ID,
        $WORKFLOW_INSTANCE_ID,
        $STEP_NAME,
        $PREV_DATASET_LOAD_ID,
        $CURR_DATASET_LOAD_ID,
        $GD_SNAPSHOT_DATASET_LOAD_ID,
        $WORKFLOW_DEF_NAME,
        $SELECTED_TRANSITION_NAME,
        $START_DATE,
        $END_DATE,
        $USER_TASK_CREATE_DATE,
        $USER_TASK_SELECTED_TRANSITION,
        $USER_TASK_ASSIGNEE,
        $USER_TASK_START_DATE,
        $USER_TASK_END_DATE,
        $USER_TASK_COMPONENT_ID,
        $USER_TASK_COMPONENT_TYPE,
        $USER_TASK_COMMENT,
        $USER_TASK_LAST_DUE_REMIND_DATE,
        $USER_TASK_LAST_TIM_REMIND_DATE,
        $NEXT_TASK_ASSIGNEE,
        $PARENT_STEP_INSTANCE_ID,
        $PARENT_BRANCH_NAME,
        $STEP_TYPE,
        $REVISION_ID,
        $SEQUENCE_COUNTER,
        $KILLED
        """.trimIndent()

    override val findByIdQuery = """
        select $columns
        from $WF_STEP_INSTANCE
        where $ID = :$ID
        """.trimIndent()

    /**
     * Stores the bound revision plus one, so a new instance bound at revision 0 starts at 1 in the
     * table, which matches the value save gives the object right after the insert.
     */
    override val insertQuery = """
        insert into $WF_STEP_INSTANCE ($columns)
        values (
            :$ID,
            :$WORKFLOW_INSTANCE_ID,
            :$STEP_NAME,
            :$PREV_DATASET_LOAD_ID,
            :$CURR_DATASET_LOAD_ID,
            :$GD_SNAPSHOT_DATASET_LOAD_ID,
            :$WORKFLOW_DEF_NAME,
            :$SELECTED_TRANSITION_NAME,
            :$START_DATE,
            :$END_DATE,
            :$USER_TASK_CREATE_DATE,
            :$USER_TASK_SELECTED_TRANSITION,
            :$USER_TASK_ASSIGNEE,
            :$USER_TASK_START_DATE,
            :$USER_TASK_END_DATE,
            :$USER_TASK_COMPONENT_ID,
            :$USER_TASK_COMPONENT_TYPE,
            :$USER_TASK_COMMENT,
            :$USER_TASK_LAST_DUE_REMIND_DATE,
            :$USER_TASK_LAST_TIM_REMIND_DATE,
            :$NEXT_TASK_ASSIGNEE,
            :$PARENT_STEP_INSTANCE_ID,
            :$PARENT_BRANCH_NAME,
            :$STEP_TYPE,
            :${REVISION_ID} + 1,
            :$SEQUENCE_COUNTER,
            :$KILLED
        )
        """.trimIndent()

    /**
     * Matches only when the stored revision equals the bound one; for example an object at
     * revision 3 turns row revision 3 into 4, but if another write already moved the row to 4 no
     * row matches. Parent step id, parent branch name and KILLED are absent from the set list, so
     * save never changes them after the insert.
     */
    override val updateQuery = """
        update $WF_STEP_INSTANCE
        set 
            $WORKFLOW_INSTANCE_ID = :$WORKFLOW_INSTANCE_ID,
            $STEP_NAME = :$STEP_NAME,
            $PREV_DATASET_LOAD_ID = :$PREV_DATASET_LOAD_ID,
            $CURR_DATASET_LOAD_ID = :$CURR_DATASET_LOAD_ID,
            $GD_SNAPSHOT_DATASET_LOAD_ID = :$GD_SNAPSHOT_DATASET_LOAD_ID,
            $WORKFLOW_DEF_NAME = :$WORKFLOW_DEF_NAME,
            $SELECTED_TRANSITION_NAME = :$SELECTED_TRANSITION_NAME,
            $START_DATE = :$START_DATE,
            $END_DATE = :$END_DATE,
            $USER_TASK_CREATE_DATE = :$USER_TASK_CREATE_DATE,
            $USER_TASK_SELECTED_TRANSITION = :$USER_TASK_SELECTED_TRANSITION,
            $USER_TASK_ASSIGNEE = :$USER_TASK_ASSIGNEE,
            $USER_TASK_START_DATE = :$USER_TASK_START_DATE,
            $USER_TASK_END_DATE = :$USER_TASK_END_DATE,
            $USER_TASK_COMPONENT_ID = :$USER_TASK_COMPONENT_ID,
            $USER_TASK_COMPONENT_TYPE = :$USER_TASK_COMPONENT_TYPE,
            $USER_TASK_COMMENT = :$USER_TASK_COMMENT,
            $USER_TASK_LAST_DUE_REMIND_DATE = :$USER_TASK_LAST_DUE_REMIND_DATE,
            $USER_TASK_LAST_TIM_REMIND_DATE = :$USER_TASK_LAST_TIM_REMIND_DATE,
            $NEXT_TASK_ASSIGNEE = :$NEXT_TASK_ASSIGNEE,
            $STEP_TYPE = :$STEP_TYPE,
            $REVISION_ID = :$REVISION_ID + 1,
            $SEQUENCE_COUNTER = :$SEQUENCE_COUNTER
        where $ID = :$ID
          and $REVISION_ID = :$REVISION_ID
        """.trimIndent()

    /**
     * Every selecting query in this class uses this mapper; an unknown workflow name, unknown step
     * or step-type mismatch throws IllegalArgumentException and aborts the whole query rather than
     * skipping the row.
     */
    override val rowMapper = RowMapper { rs, _ ->
        val workflowDefinition = findWorkflowDefinition(rs.getString(WORKFLOW_DEF_NAME))
        val stepName = rs.getString(STEP_NAME)
        // StepType.valueOf throws for a stored type name that is not an enum constant; findStep
        // then also requires the definition's step to have that same type.
        val step = findStep(workflowDefinition, stepName, StepType.valueOf(rs.getString(STEP_TYPE)))
        // JDBC getInt, getBoolean and getLong return 0, false and 0 for SQL NULL, so null sequence
        // counter, killed or revision columns read as those defaults.
        val stepInstance = StepInstance(
            stepInstanceId = StepInstanceId(rs.getBigDecimal(ID)),
            workflowInstanceId = WorkflowInstanceId(rs.getBigDecimal(WORKFLOW_INSTANCE_ID)),
            step = step,
            previousDataSet = DataSetHandle(LoadId.valueOf(rs.getBigDecimal(PREV_DATASET_LOAD_ID))),
            currentDataSet = DataSetHandle(LoadId.valueOf(rs.getBigDecimal(CURR_DATASET_LOAD_ID))),
            goldenSnapshotDataSet = DataSetHandle(LoadId.valueOf(rs.getBigDecimal(GD_SNAPSHOT_DATASET_LOAD_ID))),
            startDate = rs.getTimestamp(START_DATE),
            endDate = rs.getTimestamp(END_DATE),
            transition = rs.getString(SELECTED_TRANSITION_NAME)?.let { transitionName ->
                step.getOutgoingTransition(transitionName)
            },
            nextTaskAssignee = rs.getString(NEXT_TASK_ASSIGNEE)?.let { User(it) },
            parentStepInstanceId = rs.getBigDecimal(PARENT_STEP_INSTANCE_ID)?.let { StepInstanceId(it) },
            parentBranchName = rs.getString(PARENT_BRANCH_NAME),
            sequenceCounter = rs.getInt(SEQUENCE_COUNTER),
            isKilled = rs.getBoolean(KILLED),
            revisionId = rs.getLong(REVISION_ID)
        )
        // Runs after the StepInstance is built because the user task takes the instance itself and
        // its id to load candidates and attachments.
        createUserTask(rs, workflowDefinition, stepInstance)
        addBranchInstances(stepInstance)
        stepInstance
    }

    /**
     * USER_TASK_CREATE_DATE marks whether the row has a user task: when it is null no other
     * user-task column is read and null is returned. Otherwise each row costs two extra queries,
     * one for candidates and one for attachments, and the comment is read as a CLOB through the
     * inherited lobHandler.
     */
    private fun createUserTask(
        rs: ResultSet,
        workflowDefinition: WorkflowDefinition,
        stepInstance: StepInstance
    ): UserTask? {
        val createDate = rs.getTimestamp(USER_TASK_CREATE_DATE)
        return if (createDate != null) {
            UserTask(
                userTaskDefinition = findUserTaskDefinition(workflowDefinition, stepInstance.step.name),
                stepInstance = stepInstance,
                createDate = createDate,
                candidates = findUserTaskCandidates(stepInstance.stepInstanceId),
                selectedTransition = rs.getString(USER_TASK_SELECTED_TRANSITION),
                assignee = rs.getString(USER_TASK_ASSIGNEE)?.let { User(it) },
                startDate = rs.getTimestamp(USER_TASK_START_DATE),
                endDate = rs.getTimestamp(USER_TASK_END_DATE),
                interactionComponentRef = createInteractionComponentRef(rs),
                comment = lobHandler.getClobAsString(rs, USER_TASK_COMMENT),
                attachments = attachmentDao.findAttachments(stepInstance.stepInstanceId),
                lastDueDateReminderDate = rs.getTimestamp(USER_TASK_LAST_DUE_REMIND_DATE),
                lastTimeLimitReminderDate = rs.getTimestamp(USER_TASK_LAST_TIM_REMIND_DATE),
            )
        } else {
            null
        }
    }

    /**
     * Returns null when no component id is stored; when an id is present the type column must hold
     * a valid InteractionComponentType name, otherwise valueOf throws.
     */
    private fun createInteractionComponentRef(rs: ResultSet): InteractionComponentRef? =
        rs.getString(USER_TASK_COMPONENT_ID)?.let { componentId ->
            InteractionComponentRef(
                componentId = componentId,
                componentType = InteractionComponentType.valueOf(rs.getString(USER_TASK_COMPONENT_TYPE))
            )
        }

    /**
     * Collected into a Set so repeated usernames collapse, which also lets update compare
     * candidates by set equality; a step with no candidate rows yields an empty set.
     */
    private fun findUserTaskCandidates(stepInstanceId: StepInstanceId): Set<User> =
        try {
            namedParameterJdbcTemplate.query(
                """
                select $USERNAME 
                from $WF_USER_TASK_CANDIDATE
                where $STEP_INSTANCE_ID = :$STEP_INSTANCE_ID""".trimIndent(),
                mapOf(STEP_INSTANCE_ID to stepInstanceId.id),
            ) { rs, _ ->
                User(rs.getString(USERNAME))
            }.toSet()
        } catch (e: EmptyResultDataAccessException) {
            emptySet()
        }

    /**
     * Resolves the workflow definition by the name stored on the row; a name the provider does not
     * know fails with IllegalArgumentException.
     */
    private fun findWorkflowDefinition(workflowDefinitionName: String): WorkflowDefinition {
        return workflowDefinitionProvider.findByName(workflowDefinitionName)
            ?: throw IllegalArgumentException("Unknown workflow '$workflowDefinitionName'")
    }

    /**
     * Looks the step up by name in the resolved definition and requires its type to equal the
     * stored STEP_TYPE, so a definition whose step changed type no longer loads old rows.
     */
    private fun findStep(workflowDefinition: WorkflowDefinition, stepName: String, requiredType: StepType): Step {
        val step = workflowDefinition.findStep(stepName)
            ?: throw IllegalArgumentException("Unknown step '$stepName'")
        require(step.type == requiredType) { "Step type is required to be '$requiredType'" }
        return step
    }

    /**
     * Fails with IllegalArgumentException when the definition has no user task definition for a
     * step whose row carries a user-task create date.
     */
    private fun findUserTaskDefinition(
        workflowDefinition: WorkflowDefinition,
        stepName: String
    ): UserTaskDefinition {
        return workflowDefinition.getUserTaskDefinition(stepName)
            ?: throw IllegalArgumentException("Unknown user task definition '$stepName'")
    }

    /**
     * Unwraps the typed id and delegates to the inherited findById, which runs findByIdQuery with
     * rowMapper.
     */
    override fun findById(stepInstanceId: StepInstanceId): StepInstance? =
        findById(stepInstanceId.id)

    /**
     * Returns the step instances started under one branch of a parent step, matched by both parent
     * id and branch name; no match gives an empty collection.
     */
    override fun findAllByParentStepInstanceIdAndBranchName(
        parentStepInstanceId: StepInstanceId,
        parentBranchName: String
    ): Collection<StepInstance> {
        return """
            select $columns
            from $WF_STEP_INSTANCE
            where $PARENT_STEP_INSTANCE_ID = :$PARENT_STEP_INSTANCE_ID
            and $PARENT_BRANCH_NAME = :$PARENT_BRANCH_NAME
            """.trimIndent().let { findAllByParentStepInstanceIdAndBranchNameQuery ->
            try {
                namedParameterJdbcTemplate.query(
                    findAllByParentStepInstanceIdAndBranchNameQuery,
                    mapOf(
                        PARENT_STEP_INSTANCE_ID to parentStepInstanceId.id,
                        PARENT_BRANCH_NAME to parentBranchName
                    ),
                    rowMapper
                )
            } catch (e: EmptyResultDataAccessException) {
                emptyList()
            }
        }
    }

    /**
     * Loads every step instance of one workflow instance, ended, running or killed alike, each
     * mapped with its user task and branch instances.
     */
    override fun findAllByWorkflowInstanceId(workflowInstanceId: WorkflowInstanceId): Collection<StepInstance> {
        return """
            select $columns
            from $WF_STEP_INSTANCE
            where $WORKFLOW_INSTANCE_ID = :$WORKFLOW_INSTANCE_ID
            """.trimIndent().let { findAllByWorkflowInstanceIdQuery ->
            try {
                namedParameterJdbcTemplate.query(
                    findAllByWorkflowInstanceIdQuery,
                    mapOf(WORKFLOW_INSTANCE_ID to workflowInstanceId.id),
                    rowMapper
                )
            } catch (e: EmptyResultDataAccessException) {
                emptyList()
            }
        }
    }

    /**
     * Wraps the next value of WF_SEQ_STEP_INST_ID as a StepInstanceId.
     */
    override fun nextId(): StepInstanceId = StepInstanceId(nextSeqId())

    /**
     * A revisionId of 0 means never stored; any other value takes the guarded update path.
     */
    override fun save(stepInstance: StepInstance) {
        if (isNew(stepInstance)) {
            insert(stepInstance)
        } else {
            update(stepInstance)
        }
        // Runs after insert and after update, so the object ends at the stored revision, 1 after
        // an insert or old value plus one after an update, and the next save binds the value the
        // row now holds.
        stepInstance.revisionId++
    }

    /**
     * Marks only steps without an end date as killed and bumps their stored revision, so a copy of
     * such a step loaded earlier no longer matches the update query's revision condition on its
     * next save.
     */
    override fun setNotEndedStepInstancesKilledByWorkflowInstanceId(workflowInstanceId: WorkflowInstanceId) {
        """
            update $WF_STEP_INSTANCE
            set 
                $KILLED = :$KILLED,
                $REVISION_ID = $REVISION_ID + 1
            where $WORKFLOW_INSTANCE_ID = :$WORKFLOW_INSTANCE_ID and $END_DATE is null
            """.trimIndent().let { updateQuery ->
            namedParameterJdbcTemplate.update(
                updateQuery,
                mapOf(
                    WORKFLOW_INSTANCE_ID to workflowInstanceId.id,
                    KILLED to dbType.dialect.booleanConverter().convertToDB(true)
                )
            )
        }
    }

    /**
     * Returns early on empty input because Spring expands a collection parameter into one
     * placeholder per element, and an empty collection would give an invalid empty IN list.
     */
    override fun findNotEndedByWorkflowInstanceIdsAndStepNames(
        workflowInstanceIds: Collection<WorkflowInstanceId>,
        stepNames: Collection<String>
    ): Collection<StepInstance> {
        return if (workflowInstanceIds.isEmpty() || stepNames.isEmpty()) {
            emptyList()
        } else {
            try {
                """
                select $columns
                from $WF_STEP_INSTANCE
                where $END_DATE is null
                  and $WORKFLOW_INSTANCE_ID in (:$WORKFLOW_INSTANCE_ID)
                  and $STEP_NAME in (:$STEP_NAME)
                """.trimIndent().let { query ->
                    namedParameterJdbcTemplate.query(
                        query,
                        mapOf(
                            WORKFLOW_INSTANCE_ID to workflowInstanceIds.map { it.id },
                            STEP_NAME to stepNames
                        ),
                        rowMapper
                    )
                }
            } catch (e: EmptyResultDataAccessException) {
                emptyList()
            }
        }
    }

    /**
     * Builds one OR condition per (workflow name, step name) pair and also requires the step to be
     * unended and not killed; an empty input returns an empty list without querying.
     */
    override fun findNotEndedByWorkflowNameAndStepNames(workflowAndStepNamePairs: Collection<Pair<String, String>>): Collection<StepInstance> {
        return if (workflowAndStepNamePairs.isEmpty()) {
            emptyList()
        } else {
            val bindings = mutableMapOf<String, Any>()
            // For pairs (A, s1) and (B, s2) this yields "WORKFLOW_DEF_NAME = :WORKFLOW_DEF_NAME0
            // and STEP_NAME = :STEP_NAME0 or WORKFLOW_DEF_NAME = :WORKFLOW_DEF_NAME1 and STEP_NAME
            // = :STEP_NAME1"; AND binds tighter than OR, and the query wraps the whole in
            // parentheses so it does not mix with the other filters.
            val workflowAndStepNameConditions = workflowAndStepNamePairs.joinToString(separator = " or ") {
                val (workflowName, stepName) = it
                // each pair adds two bindings, so this yields a distinct alias suffix per pair
                val index = bindings.size / 2
                val workflowNameAlias = "$WORKFLOW_DEF_NAME$index"
                val stepNameAlias = "$STEP_NAME$index"
                bindings[workflowNameAlias] = workflowName
                bindings[stepNameAlias] = stepName
                "$WORKFLOW_DEF_NAME = :$workflowNameAlias and $STEP_NAME = :$stepNameAlias"
            }
            // Added only after the loop, because the per-pair index is derived from bindings.size
            // and an earlier extra entry would skew it.
            bindings[KILLED] = dbType.dialect.booleanConverter().convertToDB(false)

            try {
                """
                select $columns
                from $WF_STEP_INSTANCE
                where $END_DATE is null
                  and $KILLED = :$KILLED
                  and ($workflowAndStepNameConditions)
                """.trimIndent().let { query ->
                    namedParameterJdbcTemplate.query(
                        query,
                        bindings,
                        rowMapper
                    )
                }
            } catch (e: EmptyResultDataAccessException) {
                emptyList()
            }
        }
    }

    /**
     * Stamps the due-date reminder time on all given steps in one statement and bumps their
     * revisions; an empty id collection skips the update entirely to avoid an empty IN list.
     */
    override fun setUserTaskLastDueDateReminderDateByIds(
        stepInstanceIds: Collection<StepInstanceId>,
        date: Date
    ) {
        if (stepInstanceIds.isNotEmpty()) {
            """
            update $WF_STEP_INSTANCE
            set $USER_TASK_LAST_DUE_REMIND_DATE = :$USER_TASK_LAST_DUE_REMIND_DATE,
                $REVISION_ID = $REVISION_ID + 1
            where $ID in (:$ID)
            """.trimIndent().let { query ->
                namedParameterJdbcTemplate.update(
                    query,
                    mapOf(
                        ID to stepInstanceIds.map { it.id },
                        USER_TASK_LAST_DUE_REMIND_DATE to date
                    )
                )
            }
        }

    }

    /**
     * Same as the due-date variant but for the time-limit reminder column; it also bumps
     * revisions, so objects loaded before the call need reloading before they are saved.
     */
    override fun setUserTaskTimeLimitLastReminderDateByIds(
        stepInstanceIds: Collection<StepInstanceId>,
        date: Date
    ) {
        if (stepInstanceIds.isNotEmpty()) {
            """
            update $WF_STEP_INSTANCE
            set $USER_TASK_LAST_TIM_REMIND_DATE = :$USER_TASK_LAST_TIM_REMIND_DATE,
                $REVISION_ID = $REVISION_ID + 1
            where $ID in (:$ID)
            """.trimIndent().let { query ->
                namedParameterJdbcTemplate.update(
                    query,
                    mapOf(
                        ID to stepInstanceIds.map { it.id },
                        USER_TASK_LAST_TIM_REMIND_DATE to date
                    )
                )
            }
        }
    }

    /**
     * Removes every candidate row of the task's step instance; the affected row count is only
     * logged at debug level.
     */
    private fun deleteCandidates(userTask: UserTask) {
        namedParameterJdbcTemplate.update(
            """delete from $WF_USER_TASK_CANDIDATE
 where $STEP_INSTANCE_ID = :$STEP_INSTANCE_ID""",
            mapOf(STEP_INSTANCE_ID to userTask.stepInstance.stepInstanceId.id)
        ).also { deleted ->
            logger.debug(
                "Deleted {} rows from {} where {}={}",
                deleted,
                WF_USER_TASK_CANDIDATE,
                STEP_INSTANCE_ID,
                userTask.stepInstance.stepInstanceId.id
            )
        }
    }

    /**
     * Inserts one candidate row per user, one statement each; an empty candidate set inserts
     * nothing.
     */
    private fun insertCandidates(userTask: UserTask) {
        userTask.candidates.forEach { candidate ->
            val inserted = namedParameterJdbcTemplate.update(
                """
insert into $WF_USER_TASK_CANDIDATE (
    $STEP_INSTANCE_ID,
    $USERNAME
)
values (
    :$STEP_INSTANCE_ID,
    :$USERNAME
)""".trimIndent(),
                candidate.getBindings(userTask.stepInstance.stepInstanceId)
            )
            logger.debug("Inserted $inserted $WF_USER_TASK_CANDIDATE with username '${candidate.username}'")
        }
    }

    /**
     * Relies on revision 0 meaning never saved, since a stored row always holds at least 1.
     */
    private fun isNew(stepInstance: StepInstance): Boolean =
        stepInstance.revisionId == 0L

    /**
     * Branch instances, candidates and attachments are written only when the step row itself was
     * inserted, so a zero row count leaves the side tables untouched.
     */
    private fun insert(stepInstance: StepInstance) {
        val inserted = insert(stepInstance.getBindings())
        if (inserted > 0) {
            branchInstanceDao.insertBranchInstances(stepInstance.branchInstances.values)
            stepInstance.userTask?.also { userTask ->
                insertCandidates(userTask)
                insertAttachments(userTask)
            }
        }
    }

    /**
     * Branch instances are always deleted and reinserted, whereas candidates and attachments are
     * rewritten only when the stored set differs from the in-memory one, which saves the delete
     * and insert when nothing changed.
     */
    private fun update(stepInstance: StepInstance) {
        update(stepInstance.getBindings())
        branchInstanceDao.deleteBranchInstancesOfParentStepInstance(stepInstance)
        branchInstanceDao.insertBranchInstances(stepInstance.branchInstances.values)
        stepInstance.userTask?.also { userTask ->
            val currentCandidates = findUserTaskCandidates(stepInstance.stepInstanceId)
            // Compares against what is stored now, e.g. stored {anna} versus in-memory {anna, ben}
            // differ, so all candidates are deleted and both reinserted.
            if (userTask.candidates != currentCandidates) {
                deleteCandidates(userTask)
                insertCandidates(userTask)
            }
            val currentAttachments = attachmentDao.findAttachments(stepInstance.stepInstanceId)
            if (userTask.commentAndAttachments.attachments != currentAttachments) {
                deleteAttachments(userTask)
                insertAttachments(userTask)
            }
        }
    }

    /**
     * Delegates to the inherited attachmentDao, which removes all attachments stored for this step
     * instance.
     */
    private fun deleteAttachments(userTask: UserTask) {
        attachmentDao.deleteAttachments(userTask.stepInstance.stepInstanceId)
    }

    /**
     * Writes the task's current attachment list under its step instance id through attachmentDao.
     */
    private fun insertAttachments(userTask: UserTask) {
        attachmentDao.insertAttachments(
            userTask.stepInstance.stepInstanceId,
            userTask.commentAndAttachments.attachments
        )
    }

    /**
     * Loads the branch instances whose parent is this step instance through branchInstanceDao.
     */
    private fun addBranchInstances(
        stepInstance: StepInstance
    ): Collection<BranchInstance> = branchInstanceDao.selectBranchInstancesByParentStepInstance(stepInstance)

    /**
     * Parameter map for insertQuery and updateQuery; every user-task key is null when the step has
     * no user task. REVISION_ID binds the current in-memory value, and the SQL adds one, and
     * KILLED goes through the dialect's boolean converter so it matches the column's storage form.
     */
    private fun StepInstance.getBindings(): Map<String, Any?> =
        mapOf(
            ID to stepInstanceId.id,
            WORKFLOW_INSTANCE_ID to workflowInstanceId.id,
            STEP_NAME to step.name,
            STEP_TYPE to step.type.name,
            PREV_DATASET_LOAD_ID to previousDataSet.loadId.longValue(),
            CURR_DATASET_LOAD_ID to currentDataSet.loadId.longValue(),
            GD_SNAPSHOT_DATASET_LOAD_ID to goldenSnapshotDataSet.loadId.longValue(),
            WORKFLOW_DEF_NAME to step.workflowDefinition.name,
            SELECTED_TRANSITION_NAME to transition?.name,
            START_DATE to startDate,
            END_DATE to endDate,
            USER_TASK_CREATE_DATE to userTask?.createDate,
            USER_TASK_SELECTED_TRANSITION to userTask?.selectedTransition,
            USER_TASK_ASSIGNEE to userTask?.assignee?.username,
            USER_TASK_START_DATE to userTask?.startDate,
            USER_TASK_END_DATE to userTask?.endDate,
            USER_TASK_COMPONENT_ID to userTask?.interactionComponentRef?.componentId,
            USER_TASK_COMPONENT_TYPE to userTask?.interactionComponentRef?.componentType?.name,
            USER_TASK_COMMENT to userTask?.commentAndAttachments?.comment,
            USER_TASK_LAST_DUE_REMIND_DATE to userTask?.lastDueDateReminderDate,
            USER_TASK_LAST_TIM_REMIND_DATE to userTask?.lastTimeLimitReminderDate,
            NEXT_TASK_ASSIGNEE to nextTaskAssignee?.username,
            PARENT_STEP_INSTANCE_ID to parentStepInstanceId?.id,
            PARENT_BRANCH_NAME to parentBranchName,
            REVISION_ID to revisionId,
            SEQUENCE_COUNTER to sequenceCounter,
            KILLED to dbType.dialect.booleanConverter().convertToDB(isKilled)
        )

    /**
     * Parameters for one candidate insert, pairing the step instance id with this user's username.
     */
    fun User.getBindings(stepInstanceId: StepInstanceId): Map<String, Any> =
        mapOf(
            STEP_INSTANCE_ID to stepInstanceId.id,
            USERNAME to username
        )

    companion object {
        // Table and column names of the step instance table; they are spliced into the SQL text
        // and also serve as the named-parameter keys.
        private const val WF_STEP_INSTANCE: String = "WF_STEP_INSTANCE"
        private const val ID: String = "ID"
        private const val WORKFLOW_INSTANCE_ID: String = "WORKFLOW_INSTANCE_ID"
        private const val STEP_NAME: String = "STEP_NAME"
        private const val WORKFLOW_DEF_NAME: String = "WORKFLOW_DEF_NAME"
        private const val SELECTED_TRANSITION_NAME: String = "SELECTED_TRANSITION_NAME"
        private const val START_DATE: String = "START_DATE"
        private const val END_DATE: String = "END_DATE"
        private const val PREV_DATASET_LOAD_ID: String = "PREV_DATASET_LOAD_ID"
        private const val CURR_DATASET_LOAD_ID: String = "CURR_DATASET_LOAD_ID"
        private const val SEQUENCE_COUNTER: String = "SEQUENCE_COUNTER"
        private const val KILLED: String = "KILLED"
        private const val USER_TASK_CREATE_DATE: String = "USER_TASK_CREATE_DATE"
        private const val USER_TASK_SELECTED_TRANSITION: String = "USER_TASK_SELECTED_TRANSITION"
        private const val USER_TASK_ASSIGNEE: String = "USER_TASK_ASSIGNEE"
        private const val USER_TASK_START_DATE: String = "USER_TASK_START_DATE"
        private const val USER_TASK_END_DATE: String = "USER_TASK_END_DATE"
        private const val USER_TASK_COMPONENT_ID: String = "USER_TASK_COMPONENT_ID"
        private const val USER_TASK_COMPONENT_TYPE: String = "USER_TASK_COMPONENT_TYPE"
        private const val USER_TASK_COMMENT: String = "USER_TASK_COMMENT"
        private const val USER_TASK_LAST_DUE_REMIND_DATE: String = "USER_TASK_LAST_DUE_REMIND_DATE"
        private const val USER_TASK_LAST_TIM_REMIND_DATE: String = "USER_TASK_LAST_TIM_REMIND_DATE"
        private const val NEXT_TASK_ASSIGNEE: String = "NEXT_TASK_ASSIGNEE"
        private const val GD_SNAPSHOT_DATASET_LOAD_ID: String = "GD_SNAPSHOT_DATASET_LOAD_ID"
        private const val PARENT_STEP_INSTANCE_ID: String = "PARENT_STEP_INSTANCE_ID"
        private const val PARENT_BRANCH_NAME: String = "PARENT_BRANCH_NAME"
        private const val STEP_TYPE: String = "STEP_TYPE"

        // Candidate table: one row per (step instance id, username) pair.
        private const val WF_USER_TASK_CANDIDATE: String = "WF_USER_TASK_CANDIDATE"
        private const val STEP_INSTANCE_ID: String = "STEP_INSTANCE_ID"
        private const val USERNAME: String = "USERNAME"

        // Database sequence name that sequenceName returns for id generation.
        private const val WF_SEQ_STEP_INST_ID: String = "WF_SEQ_STEP_INST_ID"
    }
}
