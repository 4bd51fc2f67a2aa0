/*
 * Maps workflow instances to and from rows of the WF_WORKFLOW_INSTANCE table using named-parameter
 * SQL, and plugs into a generic base repository that runs the find, insert and update statements
 * and supplies the JDBC template, LOB handler, JSON mapper and attachment DAO. Reading a row
 * rebuilds the instance from live objects: the definition and initial step are resolved by name,
 * and attachments are loaded separately. Writes use a revision counter for optimistic locking.
 * save bumps the in-memory revision to match the row after each write. Bulk queries select expired
 * and overdue instances per definition, and direct updates kill an instance or stamp reminder
 * dates.
 */
package com.drarara.datahub.runtime.workflow.adapter.persistence

import com.fasterxml.jackson.core.type.TypeReference
import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstance
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceStatus
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowParentRecord
import com.drarara.datahub.runtime.workflow.domain.core.definition.RetentionPolicy
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException
import org.springframework.jdbc.core.RowMapper
import java.sql.ResultSet
import java.text.SimpleDateFormat
import java.util.Date
import javax.sql.DataSource

/**
 * The three base-class settings below name the table, key column and sequence that the inherited
 * findById, insert, update and nextSeqId work against.
 */
class JdbcWorkflowInstanceRepository(
        dataSource: DataSource,
        mimeTypeDetectionService: MimeTypeDetectionService,
        private val workflowDefinitionProvider: WorkflowDefinitionProvider,
        private val currentDateProvider: CurrentDateProvider)
    : AbstractWorkflowRepository<WorkflowInstance>(dataSource, mimeTypeDetectionService), WorkflowInstanceRepository {

    override val tableName = WF_WORKFLOW_INSTANCE
    override val idColumn = ID
    override val sequenceName = WF_SEQ_WORKFLOW_INST_ID

    /**
     * Shared select list for every query that feeds rowMapper, so each read returns every column
     * the mapper asks for by name.
     */
    private val columns = """
        $ID, 
        $WORKFLOW_DEF_NAME, 
        $INITIAL_STEP_NAME, 
        $PRIORITY, 
        $DUE_DATE, 
        $DESCRIPTION, 
        $INITIATOR_NAME, 
        $START_APP_NAME, 
        $START_BATCH_ID, 
        $START_DATE, 
        $END_DATE, 
        $START_COMMENT, 
        $STATUS,
        $PARENT_RECORD_ENTITY,
        $PARENT_RECORD_ID,
        $PARENT_RECORD_ONE_TO_MANY_REF,
        $LAST_DUE_REMIND_DATE,
        $REVISION_ID""".trimIndent()


    /**
     * Loads one row by key; the named parameter takes the same name as the ID column.
     */
    override val findByIdQuery = """
        select $columns
        from $WF_WORKFLOW_INSTANCE
        where $ID = :$ID
        """.trimIndent()

    /**
     * Optimistic locking: the row matches only if its stored revision equals the in-memory one,
     * and that revision is raised by one. For example, an instance read with revision 3 matches
     * only a row still at 3 and leaves it at 4. If another writer got there first, no row matches.
     */
    override val updateQuery = """update $WF_WORKFLOW_INSTANCE 
set $WORKFLOW_DEF_NAME = :$WORKFLOW_DEF_NAME,
    $INITIAL_STEP_NAME = :$INITIAL_STEP_NAME,
    $PRIORITY = :$PRIORITY,
    $DUE_DATE = :$DUE_DATE,
    $DESCRIPTION = :$DESCRIPTION,
    $INITIATOR_NAME = :$INITIATOR_NAME,
    $START_APP_NAME = :$START_APP_NAME,
    $START_BATCH_ID = :$START_BATCH_ID,
    $START_DATE = :$START_DATE,
    $END_DATE = :$END_DATE,
    $START_COMMENT = :$START_COMMENT,
    $PARENT_RECORD_ENTITY = :$PARENT_RECORD_ENTITY,
    $PARENT_RECORD_ID = :$PARENT_RECORD_ID,
    $PARENT_RECORD_ONE_TO_MANY_REF = :$PARENT_RECORD_ONE_TO_MANY_REF,
    $STATUS = :$STATUS,
    $LAST_DUE_REMIND_DATE = :$LAST_DUE_REMIND_DATE,
    $REVISION_ID = :$REVISION_ID + 1
where $ID = :$ID
  and $REVISION_ID = :$REVISION_ID"""

    /**
     * Stores revision plus one, so a new instance bound with revision 0 is written as 1, the same
     * value save then sets in memory.
     */
    override val insertQuery = """insert into $WF_WORKFLOW_INSTANCE (
    $ID,
    $WORKFLOW_DEF_NAME,
    $INITIAL_STEP_NAME,
    $PRIORITY,
    $DUE_DATE,
    $DESCRIPTION,
    $INITIATOR_NAME,
    $START_APP_NAME,
    $START_BATCH_ID,
    $START_DATE,
    $END_DATE,
    $START_COMMENT,
    $PARENT_RECORD_ENTITY,
    $PARENT_RECORD_ID,
    $PARENT_RECORD_ONE_TO_MANY_REF,
    $STATUS,
    $LAST_DUE_REMIND_DATE,
    $REVISION_ID
)
values (
    :$ID,
    :$WORKFLOW_DEF_NAME,
    :$INITIAL_STEP_NAME,
    :$PRIORITY,
    :$DUE_DATE,
    :$DESCRIPTION,
    :$INITIATOR_NAME,
    :$START_APP_NAME,
    :$START_BATCH_ID,
    :$START_DATE,
    :$END_DATE,
    :$START_COMMENT,
    :$PARENT_RECORD_ENTITY,
    :$PARENT_RECORD_ID,
    :$PARENT_RECORD_ONE_TO_MANY_REF,
    :$STATUS,
    :$LAST_DUE_REMIND_DATE,
    :$REVISION_ID + 1
)"""


    /**
     * Each row is rebuilt into a full WorkflowInstance. An unknown definition name, initial step,
     * priority or status, or an incomplete parent record, throws IllegalArgumentException and
     * fails the whole query.
     */
    override val rowMapper = RowMapper { rs: ResultSet, _: Int ->
        val workflowDefinitionName = rs.getString(WORKFLOW_DEF_NAME)
        val workflowDefinition = findWorkflowDefinition(workflowDefinitionName)
        val id = WorkflowInstanceId(rs.getBigInteger(ID))
        val initialStepName = rs.getString(INITIAL_STEP_NAME)
        val initialStep = findInitialStep(workflowDefinition, initialStepName)
        val priority = rs.getPriority()
        val dueDate = rs.getTimestamp(DUE_DATE)
        // Attachments come from a separate DAO call, so mapping N rows issues N extra lookups.
        val attachments = attachmentDao.findAttachments(id)
        val description = rs.getString(DESCRIPTION)
        val initiatorName = rs.getString(INITIATOR_NAME)
        val startAppName = rs.getString(START_APP_NAME)
        val startBatchId = rs.getNullableBigInteger(START_BATCH_ID)
        val startDate = rs.getTimestamp(START_DATE)
        val endDate = rs.getTimestamp(END_DATE)
        // The start comment is read through the LOB handler because the column is handled as a
        // CLOB rather than a plain string.
        val comment = lobHandler.getClobAsString(rs, START_COMMENT)
        val status = rs.getWorkflowInstanceStatus()
        val parentRecord = rs.getParentRecord()
        val lastDueDateReminderDate = rs.getTimestamp(LAST_DUE_REMIND_DATE)
        val revisionId = rs.getLong(REVISION_ID)
        WorkflowInstance(
                workflowDefinition,
                id,
                initialStep,
                priority,
                dueDate,
                attachments,
                description,
                initiatorName,
                startAppName,
                startBatchId,
                startDate,
                endDate,
                comment,
                status,
                parentRecord,
                lastDueDateReminderDate,
                revisionId)
    }

    /**
     * Resolves the stored definition name against the definitions currently known to the provider;
     * a row whose definition is no longer provided cannot be loaded.
     */
    private fun findWorkflowDefinition(workflowDefinitionName: String): WorkflowDefinition {
        val workflowDefinition = workflowDefinitionProvider.findByName(workflowDefinitionName)
        requireNotNull(workflowDefinition) { "Workflow definition not found for name '$workflowDefinitionName'" }
        return workflowDefinition
    }

    /**
     * The initial step must be a direct child step of the resolved definition, looked up by its
     * stored name.
     */
    private fun findInitialStep(workflowDefinition: WorkflowDefinition, initialStepName: String): Step {
        val step = workflowDefinition.getChildStep(initialStepName)
        requireNotNull(step) { "Initial step not found for name '$initialStepName'" }
        return step
    }

    /**
     * Parses the stored enum name. An unknown value is rethrown with the row's ID so the bad row
     * can be found.
     */
    private fun ResultSet.getPriority(): Priority {
        val priority = getString(PRIORITY)
        return try {
            Priority.valueOf(priority)
        } catch (ex: IllegalArgumentException) {
            throw IllegalArgumentException("Unknown Priority '$priority' for workflow instance with ID '${getLong(ID)}'")
        }
    }

    /**
     * A null status and an unrecognised status get separate messages, and both carry the row ID.
     */
    private fun ResultSet.getWorkflowInstanceStatus(): WorkflowInstanceStatus {

        val status = getString(STATUS)

        if(status != null) {
            return try {
                WorkflowInstanceStatus.valueOf(status)
            }catch (ex: IllegalArgumentException) {
                throw IllegalArgumentException("Unknown WorkflowInstanceStatus '$status' for workflow instance with ID '${getLong(ID)}'")
            }
        }else {
            throw IllegalArgumentException("Status missing for workflow instance with ID '${getLong(ID)}'")
        }
    }

    /**
     * The entity column alone decides whether a parent record exists. Once it is set, the
     * one-to-many reference and the record ID must both be present, or reading the row throws. The
     * record ID column holds a JSON object that is turned back into a string-to-string map.
     */
    private fun ResultSet.getParentRecord(): WorkflowParentRecord? {
        val entityName = getString(PARENT_RECORD_ENTITY)
        return if (entityName != null) {
            val oneToMany = getString(PARENT_RECORD_ONE_TO_MANY_REF)
                    ?: throw java.lang.IllegalArgumentException("${PARENT_RECORD_ONE_TO_MANY_REF} missing for workflowInstance with parentRecord entity '${entityName}'")
            val parentId = getString(PARENT_RECORD_ID)
                    ?: throw java.lang.IllegalArgumentException("${PARENT_RECORD_ID} missing for workflowInstance with parentRecord entity '${entityName}'")

            WorkflowParentRecord(
                    entityName,
                    readValue<Map<String, String>>(parentId),
                    oneToMany
            )
        } else null
    }

    /**
     * Unwraps the typed ID and delegates to the base class lookup by raw key.
     */
    override fun findById(id: WorkflowInstanceId): WorkflowInstance? {
        return findById(id.id)
    }

    /**
     * Takes the next value of WF_SEQ_WORKFLOW_INST_ID; save still treats the instance as new
     * because that depends on revision, not on the ID.
     */
    override fun nextId(): WorkflowInstanceId {
        return WorkflowInstanceId(nextSeqId())
    }

    /**
     * Kills only an instance that has not ended (END_DATE is null), setting status KILLED, the end
     * date and the requestor, and raising the row revision. Any WorkflowInstance already loaded
     * keeps its old revision, so the revision check in updateQuery no longer matches that row.
     */
    override fun setInProgressWorkflowInstanceKilledById(workflowInstanceId: WorkflowInstanceId, killDate: Date, killRequestor: String): Boolean {
        val killWorkflowInstanceQuery = """update $WF_WORKFLOW_INSTANCE
set 
    $STATUS = 'KILLED',
    $END_DATE = :$KILL_DATE,
    $KILL_REQUESTOR = :$KILL_REQUESTOR,
    $REVISION_ID = $REVISION_ID + 1
where $ID = :$ID and $END_DATE is null"""

        val id = workflowInstanceId.id

        val affectedRows = namedParameterJdbcTemplate.update(
                killWorkflowInstanceQuery,
                mapOf(
                        KILL_DATE to killDate,
                        KILL_REQUESTOR to killRequestor,
                        ID to id
                )
        )

        // Zero rows means the ID does not exist or the instance has already ended; both give false
        // rather than an error.
        if (affectedRows == 0) {
            return false
        } else if (affectedRows != 1) {
            throw JdbcUpdateAffectedIncorrectNumberOfRowsException("$WF_WORKFLOW_INSTANCE update query with ID '$id'", 1, affectedRows)
        }

        logger.debug("Updated {} row with id '{}'", WF_WORKFLOW_INSTANCE, id)
        return true
    }

    /**
     * Revision 0 selects insert, anything else selects update. The increment keeps the object in
     * step with the stored revision, for example 0 becomes 1 after an insert and 4 becomes 5 after
     * an update, so that the next save passes the revision check.
     */
    override fun save(workflowInstance: WorkflowInstance) {
        if (isNew(workflowInstance)) {
            insert(workflowInstance)
        } else {
            update(workflowInstance)
        }
        // Update WorkflowInstance object's revisionId field
        workflowInstance.revisionId++
    }

    /**
     * NoRetention uses the current time as the cutoff, so every ended instance counts as expired.
     * ForeverRetention returns an empty list without querying. PeriodRetention lets the policy
     * compute the cutoff from the date provider.
     */
    override fun findExpiredByWorkflowDefinition(workflowDefinition: WorkflowDefinition): Collection<WorkflowInstance> {
        val retentionStartDate = when (val retentionPolicy = workflowDefinition.retentionPolicy) {
            RetentionPolicy.NoRetention -> currentDateProvider.currentDate
            RetentionPolicy.ForeverRetention -> return emptyList()
            is RetentionPolicy.PeriodRetention -> retentionPolicy.retentionStartDate(currentDateProvider)
        }

        // Instances still running have a null END_DATE, so the less-than comparison never selects
        // them.
        val expiredWorkflowInstances = try {
            namedParameterJdbcTemplate.query(
                    """
                select $columns
                from $WF_WORKFLOW_INSTANCE
                where $END_DATE < :$END_DATE
                and $WORKFLOW_DEF_NAME = :$WORKFLOW_DEF_NAME
                """.trimIndent(),
                    mapOf(
                            END_DATE to retentionStartDate,
                            WORKFLOW_DEF_NAME to workflowDefinition.name
                    ),
                    rowMapper
            )
        } catch (e: EmptyResultDataAccessException) {
            // An empty result from the template is treated as no expired instances rather than an
            // error.
            emptyList()
        }
        logger.debug("Found {} '{}' workflow instance(s) ending before {}", expiredWorkflowInstances.size, workflowDefinition.name, retentionStartDate.toISOString())
        return expiredWorkflowInstances
    }

    /**
     * Returns instances whose due date is before now, that have not ended, and whose definition
     * name is in the given set.
     */
    override fun findPassedDueDateByWorkflowDefinitionNames(workflowDefinitions: Collection<WorkflowDefinition>): Collection<WorkflowInstance> {
        // Returns early because an empty name list would expand into an empty IN clause.
        if (workflowDefinitions.isEmpty()) return emptyList()

        val passedDueDateWorkflowInstances = try {
            namedParameterJdbcTemplate.query(
                    """
                select $columns
                from $WF_WORKFLOW_INSTANCE
                where $DUE_DATE < :${CURRENT_DATE}
                and $END_DATE is null
                and $WORKFLOW_DEF_NAME in (:$WORKFLOW_DEF_NAME)
                """.trimIndent(),
                    mapOf(
                            CURRENT_DATE to currentDateProvider.currentDate,
                            WORKFLOW_DEF_NAME to workflowDefinitions.map { it.name }
                    ),
                    rowMapper
            )
        } catch (e: EmptyResultDataAccessException) {
            // As with the expiry query, an empty result maps to an empty list.
            emptyList()
        }
        logger.debug("Found {} workflow instance(s) past their due date with workflow definition names: {}", passedDueDateWorkflowInstances.size, workflowDefinitions.map { it.name })
        return passedDueDateWorkflowInstances
    }

    /**
     * Sets the reminder date on all listed rows in a single statement and raises each row's
     * revision. Instances already loaded in memory are not updated, so their revision no longer
     * matches the row. An empty list returns at once to avoid an empty IN clause.
     */
    override fun setLastDueDateReminderDateByIds(workflowInstanceIds: Collection<WorkflowInstanceId>, date: Date) {
        if (workflowInstanceIds.isEmpty()) return
        namedParameterJdbcTemplate.update(
                """update $WF_WORKFLOW_INSTANCE
set $LAST_DUE_REMIND_DATE = :$LAST_DUE_REMIND_DATE,
    $REVISION_ID = $REVISION_ID + 1
where $ID in (:$ID)""",
                mapOf(
                        ID to workflowInstanceIds.map { it.id },
                        LAST_DUE_REMIND_DATE to date
                )
        )
    }

    /**
     * Used only for log output; the pattern adds milliseconds and a numeric time-zone offset.
     */
    private fun Date.toISOString(): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(this)
    }

    /**
     * Attachments are written only when the base insert reports at least one inserted row.
     */
    private fun insert(workflowInstance: WorkflowInstance) {
        val insertedRows = insert(toBindings(workflowInstance))
        if (insertedRows > 0) {
            insertAttachments(workflowInstance)
        }
    }

    /**
     * Attachments are replaced as a set, by deleting all stored ones and inserting the current
     * ones, and only when the current list differs from what is stored. An unchanged list costs
     * one read and no writes.
     */
    private fun update(workflowInstance: WorkflowInstance) {
        update(toBindings(workflowInstance))
        val existingAttachments = attachmentDao.findAttachments(workflowInstance.id)
        if (workflowInstance.commentAndAttachments.attachments != existingAttachments) {
            deleteAttachments(workflowInstance)
            insertAttachments(workflowInstance)
        }
    }

    private fun deleteAttachments(workflowInstance: WorkflowInstance) {
        attachmentDao.deleteAttachments(workflowInstance.id)
    }

    private fun insertAttachments(workflowInstance: WorkflowInstance) {
        attachmentDao.insertAttachments(
                workflowInstance.id,
                workflowInstance.commentAndAttachments.attachments
        )
    }

    /**
     * A revision of 0 marks an instance that has never been written, since every write stores at
     * least 1.
     */
    private fun isNew(workflowInstance: WorkflowInstance): Boolean {
        return workflowInstance.revisionId == 0L
    }

    /**
     * Keys must match the named parameters of insertQuery and updateQuery. Priority and status are
     * stored as enum names so the readers can parse them with valueOf. The parent record's ID map
     * is stored as JSON, and all three parent columns are null when there is no parent record.
     */
    private fun toBindings(workflowInstance: WorkflowInstance): Map<String, Any?> {
        val parentRecord = workflowInstance.parentRecord
        return mapOf(
                ID to workflowInstance.id.id,
                WORKFLOW_DEF_NAME to workflowInstance.workflowDefinition.name,
                INITIAL_STEP_NAME to workflowInstance.initialStep.name,
                PRIORITY to workflowInstance.workflowInformation.urgency.priority.toString(),
                DUE_DATE to workflowInstance.workflowInformation.urgency.dueDate,
                DESCRIPTION to workflowInstance.workflowInformation.description,
                INITIATOR_NAME to workflowInstance.initiatorName,
                START_APP_NAME to workflowInstance.startupApplicationName,
                START_BATCH_ID to workflowInstance.startupBatchId,
                START_DATE to workflowInstance.startDate,
                END_DATE to workflowInstance.endDate,
                START_COMMENT to workflowInstance.commentAndAttachments.comment,
                STATUS to workflowInstance.status.toString(),
                PARENT_RECORD_ENTITY to (parentRecord?.entityName),
                PARENT_RECORD_ID to parentRecord?.recordId?.let { recordId -> toJson(recordId) },
                PARENT_RECORD_ONE_TO_MANY_REF to parentRecord?.oneToManyRefExpression,
                LAST_DUE_REMIND_DATE to workflowInstance.lastDueDateReminderDate,
                REVISION_ID to workflowInstance.revisionId
        )
    }

    /**
     * Parses JSON text with the shared objectMapper; getParentRecord uses it for the stored parent
     * record ID.
     */
    private fun <T> readValue(value: String): T {
        val recordIdTypeReference = object : TypeReference<T>() {}
        return objectMapper.readValue(value, recordIdTypeReference)
    }

    /**
     * Pretty-printed JSON for the parent record ID column, read back by readValue.
     */
    private fun <T> toJson(value: T): String = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value)

    /**
     * Names of the table, its columns and the sequence. Most names serve both as a column and as
     * its named parameter; KILL_DATE and CURRENT_DATE are used only as parameter names.
     */
    companion object {
        private const val WF_WORKFLOW_INSTANCE = "WF_WORKFLOW_INSTANCE"
        private const val ID = "ID"
        private const val WORKFLOW_DEF_NAME = "WORKFLOW_DEF_NAME"
        private const val INITIAL_STEP_NAME = "INITIAL_STEP_NAME"
        private const val PRIORITY = "PRIORITY"
        private const val DUE_DATE = "DUE_DATE"
        private const val DESCRIPTION = "DESCRIPTION"
        private const val INITIATOR_NAME = "INITIATOR_NAME"
        private const val START_APP_NAME = "START_APP_NAME"
        private const val START_BATCH_ID = "START_BATCH_ID"
        private const val START_DATE = "START_DATE"
        private const val END_DATE = "END_DATE"
        private const val START_COMMENT = "START_COMMENT"
        private const val STATUS = "STATUS"
        private const val REVISION_ID = "REVISION_ID"
        private const val KILL_DATE = "KILL_DATE"
        private const val KILL_REQUESTOR = "KILL_REQUESTOR"
        private const val PARENT_RECORD_ENTITY = "PARENT_RECORD_ENTITY"
        private const val PARENT_RECORD_ID = "PARENT_RECORD_ID"
        private const val PARENT_RECORD_ONE_TO_MANY_REF = "PARENT_RECORD_ONE_TO_MANY_REF"
        private const val LAST_DUE_REMIND_DATE = "LAST_DUE_REMIND_DATE"
        private const val WF_SEQ_WORKFLOW_INST_ID = "WF_SEQ_WORKFLOW_INST_ID"
        private const val CURRENT_DATE = "CURRENT_DATE"
    }
}
