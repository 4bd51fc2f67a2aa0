/*
 * Stores workflow work items in the WF_WORK_ITEM table through named-parameter JDBC, relying on
 * generic insert, update, lookup-by-id and sequence helpers that it calls but does not define.
 * toSqlBindings turns a WorkItem into a bind map, and the inner WorkItemRowMapper rebuilds it,
 * choosing the handler configuration by handler type. Concurrent writers are detected through
 * REVISION_ID: save inserts or updates depending on the revision, both statements store the
 * revision plus one, and save then bumps the in-memory copy to match. findNextToBeExecuted reads
 * the lowest-ID unclaimed, live, due item using each database's own row-limiting syntax.
 */
package com.drarara.datahub.runtime.workflow.adapter.persistence

import com.drarara.commons.sql.meta.DBType
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.workitem.FailureDescriptor
import com.drarara.datahub.runtime.workflow.domain.core.workitem.IntegrationBatchMonitorConfiguration
import com.drarara.datahub.runtime.workflow.domain.core.workitem.MergeParallelBlockConfiguration
import com.drarara.datahub.runtime.workflow.domain.core.workitem.StepContinuationConfiguration
import com.drarara.datahub.runtime.workflow.domain.core.workitem.SubmitLoadConfiguration
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItem
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemHandlerConfiguration
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemHandlerType
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemId
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemRepository
import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService

import java.sql.ResultSet
import java.util.Date

import javax.sql.DataSource

import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.dao.OptimisticLockingFailureException
import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.support.lob.DefaultLobHandler
import org.springframework.jdbc.support.lob.LobHandler

class JdbcWorkItemRepository(
        dataSource: DataSource,
        mimeTypeDetectionService: MimeTypeDetectionService
) : AbstractWorkflowRepository<WorkItem>(dataSource, mimeTypeDetectionService), WorkItemRepository {
    companion object {
        private const val WF_WORK_ITEM = "WF_WORK_ITEM"
        private const val ID = "ID"
        private const val WORKFLOW_INSTANCE_ID = "WORKFLOW_INSTANCE_ID"
        private const val STEP_INSTANCE_ID = "STEP_INSTANCE_ID"
        private const val HANDLER_TYPE = "HANDLER_TYPE"
        private const val HANDLER_CONFIG = "HANDLER_CONFIG"
        private const val NODE_ID = "NODE_ID"
        private const val EXEC_REMAINING_ATTEMPTS = "EXEC_REMAINING_ATTEMPTS"
        private const val EXEC_COUNT = "EXEC_COUNT"
        private const val EXEC_AFTER = "EXEC_AFTER"
        private const val EXCEPTION_MSG = "EXCEPTION_MSG"
        private const val EXCEPTION_STACK = "EXCEPTION_STACK"
        private const val KILLED = "KILLED"
        private const val REVISION_ID = "REVISION_ID"
        private const val WF_SEQ_WORK_ITEM_ID = "WF_SEQ_WORK_ITEM_ID"
    }
    /**
     * Shared column list for every select and for the insert; the insert's values list must keep
     * the same order, or values land in the wrong columns.
     */
    private val allColumns = """
$ID, 
$WORKFLOW_INSTANCE_ID,
$STEP_INSTANCE_ID,
$HANDLER_TYPE, 
$HANDLER_CONFIG, 
$NODE_ID,
$EXEC_REMAINING_ATTEMPTS,
$EXEC_COUNT,
$EXEC_AFTER,
$EXCEPTION_MSG,
$EXCEPTION_STACK,
$KILLED,
$REVISION_ID""".trimIndent()

    override val tableName = WF_WORK_ITEM
    override val idColumn = ID
    override val sequenceName = WF_SEQ_WORK_ITEM_ID
    override val findByIdQuery = """
        select $allColumns                
        from $WF_WORK_ITEM
        where $ID = :$ID
        """.trimIndent()
    /**
     * REVISION_ID is written as the bound revision plus one, so a new item held at revision 0 is
     * stored as 1, matching the increment save applies afterwards.
     */
    override val insertQuery = """
        insert into $WF_WORK_ITEM ($allColumns)
        values (
            :$ID,
            :$WORKFLOW_INSTANCE_ID,
            :$STEP_INSTANCE_ID,
            :$HANDLER_TYPE,
            :$HANDLER_CONFIG,
            :$NODE_ID,
            :$EXEC_REMAINING_ATTEMPTS,
            :$EXEC_COUNT,
            :$EXEC_AFTER,
            :$EXCEPTION_MSG,
            :$EXCEPTION_STACK,
            :$KILLED,
            :$REVISION_ID + 1
        )
        """.trimIndent()
    /**
     * Matches both ID and the revision the caller holds, then writes revision plus one; a copy
     * whose revision is stale matches no row. KILLED is not in the set list, so an update leaves
     * the stored flag as it is.
     */
    override val updateQuery = """update $WF_WORK_ITEM
set $WORKFLOW_INSTANCE_ID = :$WORKFLOW_INSTANCE_ID,
    $STEP_INSTANCE_ID = :$STEP_INSTANCE_ID,
    $HANDLER_TYPE = :$HANDLER_TYPE,
    $HANDLER_CONFIG = :$HANDLER_CONFIG,
    $EXEC_REMAINING_ATTEMPTS = :$EXEC_REMAINING_ATTEMPTS,
    $EXEC_COUNT = :$EXEC_COUNT,
    $EXEC_AFTER = :$EXEC_AFTER,
    $EXCEPTION_MSG = :$EXCEPTION_MSG,
    $EXCEPTION_STACK = :$EXCEPTION_STACK,
    $NODE_ID = :$NODE_ID,
    $REVISION_ID = :$REVISION_ID + 1
where $ID = :$ID
  and $REVISION_ID = :$REVISION_ID"""
    /**
     * Deletes by ID alone, with no revision check; delete() judges the outcome by the affected-row
     * count.
     */
    private val deleteQuery = """delete from $WF_WORK_ITEM
  where $ID = :$ID"""
    private val findAllByNodeIdQuery = """
        select $allColumns
          from $WF_WORK_ITEM
          where $NODE_ID = :$NODE_ID
        """.trimIndent()
    private val findAllByStepInstanceIdQuery = """
        select $allColumns
          from $WF_WORK_ITEM
          where $STEP_INSTANCE_ID = :$STEP_INSTANCE_ID
        """.trimIndent()
    /**
     * Earliest EXEC_AFTER among unclaimed, live items with attempts left. Unlike the acquire
     * condition, it skips items whose EXEC_AFTER is null and does not compare with the current
     * time, so it can return a past time. With no matching rows, min yields SQL NULL and the
     * method returns null.
     */
    private fun findNextExecutableTimeQuery() = """select min($EXEC_AFTER)
  from $WF_WORK_ITEM
  where $NODE_ID is null and
        $EXEC_REMAINING_ATTEMPTS > 0 and
        $EXEC_AFTER is not null and
        $KILLED = :KILLED"""

    /**
     * The LOB handler is used only to read EXCEPTION_STACK as a CLOB.
     */
    override val rowMapper = WorkItemRowMapper(DefaultLobHandler())
    override fun nextId(): WorkItemId = WorkItemId(nextSeqId())

    /**
     * A revision of 0 marks an item that was never stored. For example, a new item at 0 is
     * inserted with 1 and the local copy becomes 1; the next update then matches REVISION_ID = 1
     * and stores 2, and the local copy becomes 2.
     */
    override fun save(workItem: WorkItem) {
        if (isNew(workItem)) {
            insert(workItem)
        } else {
            update(workItem)
        }
        // Runs only if the insert or update did not throw, which keeps the local revision equal to
        // the stored one.
        workItem.revisionId = workItem.revisionId + 1
    }

    override fun delete(workItem: WorkItem) {
        val deleted = namedParameterJdbcTemplate.update(deleteQuery, toSqlBindings(workItem))
        val id = toSqlBindings(workItem)[idColumn]
        // Zero deleted rows means the row is already gone, and this is reported as a concurrent
        // change. More than one row would mean the ID is not unique.
        if (deleted == 0) {
            throw OptimisticLockingFailureException("Concurrent change failure for $tableName with ID '$id'")
        } else if (deleted > 1) {
            throw JdbcUpdateAffectedIncorrectNumberOfRowsException("$tableName delete query with ID '$id'", 1, deleted)
        }
        logger.debug("Deleted {} row with id '{}'", tableName, id)
    }

    /**
     * Only reads the item; nothing here marks the row as taken, so claiming it is left to a later
     * revision-checked save.
     */
    override fun findNextToBeExecuted(): WorkItem? {
        return try {
            when (dbType) {
                DBType.POSTGRESQL ->
                    namedParameterJdbcTemplate.queryForObject("""
                        select $allColumns
                          from $WF_WORK_ITEM
                          where ${workItemToBeAcquiredSqlCondition()}
                          order by $ID asc LIMIT 1
                        """.trimIndent(),
                            mapOf(KILLED to dbType.dialect.booleanConverter().convertToDB(false)), rowMapper)

                // The subquery sorts by ID first. ROWNUM is assigned only to rows that pass the
                // outer filter, so ROWNUM = 1 picks the lowest-ID matching item.
                DBType.ORACLE ->
                    namedParameterJdbcTemplate.queryForObject("""
                        select *
                          from ( select $allColumns
                                    from $WF_WORK_ITEM
                                    order by $ID asc
                                )
                          where (${workItemToBeAcquiredSqlCondition()}) and ROWNUM = 1
                        """.trimIndent(),
                            mapOf(KILLED to dbType.dialect.booleanConverter().convertToDB(false)), rowMapper)

                // SQL Server has no LIMIT clause, so TOP 1 with the same ordering is used instead.
                DBType.SQLSERVER ->
                    namedParameterJdbcTemplate.queryForObject("""
                        select TOP 1 $allColumns
                          from $WF_WORK_ITEM
                          where ${workItemToBeAcquiredSqlCondition()}
                          order by $ID asc
                        """.trimIndent(),
                            mapOf(KILLED to dbType.dialect.booleanConverter().convertToDB(false)), rowMapper)

                DBType.SNOWFLAKE ->
                    namedParameterJdbcTemplate.queryForObject("""
                        select $allColumns
                          from $WF_WORK_ITEM
                          where ${workItemToBeAcquiredSqlCondition()}
                          order by $ID asc LIMIT 1
                        """.trimIndent(),
                            mapOf(KILLED to dbType.dialect.booleanConverter().convertToDB(false)), rowMapper)

                else -> throw IllegalStateException("Unsupported dbtype")
            }
        } catch (e: EmptyResultDataAccessException) {
            // queryForObject throws when no row matches; that case means nothing is due and
            // becomes null.
            null
        }
    }

    /**
     * Bulk-marks every item of the workflow instance as killed and bumps each revision in SQL. Any
     * in-memory copy of those items therefore fails its next revision-checked update. Zero
     * affected rows is not treated as an error here.
     */
    override fun setWorkItemsKilledByWorkflowInstanceId(workflowInstanceId: WorkflowInstanceId) {
        // The revision is incremented from the column itself, not from a bound value, because the
        // rows' current revisions are not known to this method.
        val updateQuery = """update $WF_WORK_ITEM
set 
    $KILLED = :$KILLED,
    $REVISION_ID = $REVISION_ID + 1
where $WORKFLOW_INSTANCE_ID = :$WORKFLOW_INSTANCE_ID"""
        namedParameterJdbcTemplate.update(updateQuery, mapOf(
                WORKFLOW_INSTANCE_ID to workflowInstanceId.id,
                KILLED to dbType.dialect.booleanConverter().convertToDB(true)))
    }

    /**
     * Relies on insert storing at least revision 1, so a stored item is never at 0 again.
     */
    private fun isNew(workItem: WorkItem): Boolean = workItem.revisionId == 0L
    private fun insert(workItem: WorkItem) = insert(toSqlBindings(workItem))
    private fun update(workItem: WorkItem) = update(toSqlBindings(workItem))
    /**
     * An item is acquirable when no node holds it, it has attempts left, it is undelayed or due by
     * the database clock, and it is not killed. KILLED is compared with a value from the dialect's
     * boolean converter because booleans are stored differently per database.
     */
    private fun workItemToBeAcquiredSqlCondition() = """
            $NODE_ID is null and 
            $EXEC_REMAINING_ATTEMPTS > 0 and
            ($EXEC_AFTER is NULL or $EXEC_AFTER <= ${dbType.dialect.currentTimestampFunction()}) and
            $KILLED = :$KILLED
        """

    override fun findById(id: WorkItemId): WorkItem? {
        return findById(id.id)
    }

    /**
     * The query is an aggregate, so it always returns one row, whose single value may be null.
     */
    override fun findNextExecutableTime(): Date? {
        return namedParameterJdbcTemplate.queryForObject(findNextExecutableTimeQuery(), mapOf(KILLED to dbType.dialect.booleanConverter().convertToDB(false)), java.util.Date::class.java)
    }

    /**
     * Lists the items currently held by the given node, matched by its NODE_ID value.
     */
    override fun findAllByNodeId(nodeId: String): Collection<WorkItem> {
        return try {
            namedParameterJdbcTemplate.query(findAllByNodeIdQuery, mapOf(NODE_ID to nodeId), rowMapper)!!
        } catch (e: EmptyResultDataAccessException) {
            emptyList()
        }
    }

    override fun findAllByStepInstanceId(stepInstanceId: StepInstanceId): Collection<WorkItem> {
        return try {
            namedParameterJdbcTemplate.query(findAllByStepInstanceIdQuery, mapOf(STEP_INSTANCE_ID to stepInstanceId.id), rowMapper)!!
        } catch (e: EmptyResultDataAccessException) {
            emptyList()
        }
    }

    /**
     * The handler configuration is serialised to JSON even for handler types whose row mapping
     * ignores it. The stack trace goes into EXCEPTION_STACK untruncated.
     */
    private fun toSqlBindings(workItem: WorkItem): Map<String, Any?> {
        val failureDescriptor = workItem.failureDescriptor
        // Caps the message at 4000 characters; a 5000-character message is stored as its first
        // 4000.
        val exceptionMessageTruncated = failureDescriptor?.exceptionMessage?.take(4000)
        return mapOf(
                ID to workItem.workItemId.id,
                WORKFLOW_INSTANCE_ID to workItem.workflowInstanceId.id,
                STEP_INSTANCE_ID to workItem.stepInstanceId.id,
                HANDLER_TYPE to workItem.workItemHandlerType.name,
                HANDLER_CONFIG to objectMapper.writeValueAsString(workItem.workItemHandlerConfiguration),
                NODE_ID to workItem.nodeId,
                REVISION_ID to workItem.revisionId,
                EXEC_AFTER to workItem.executeAfter,
                EXEC_COUNT to workItem.executionCount,
                EXEC_REMAINING_ATTEMPTS to workItem.executionRemainingAttempts,
                EXCEPTION_MSG to exceptionMessageTruncated,
                EXCEPTION_STACK to failureDescriptor?.exceptionStackTrace,
                KILLED to dbType.dialect.booleanConverter().convertToDB(workItem.isKilled)
        )
    }

    /**
     * Declared inner so that it can use the enclosing repository's objectMapper when reading
     * handler configurations.
     */
    inner class WorkItemRowMapper(private val lobHandler: LobHandler) : RowMapper<WorkItem> {
        override fun mapRow(rs: ResultSet, rowNum: Int): WorkItem {
            val workItemId = WorkItemId(rs.getBigInteger(ID))
            val workflowInstanceId = WorkflowInstanceId(rs.getBigInteger(WORKFLOW_INSTANCE_ID))
            val stepInstanceId = StepInstanceId(rs.getBigInteger(STEP_INSTANCE_ID))
            // valueOf throws IllegalArgumentException for a stored name that matches no enum
            // constant.
            val workItemHandlerType = rs.getString(HANDLER_TYPE).let { WorkItemHandlerType.valueOf(it) }
            val handlerConfiguration = mapWorkConfiguration(rs)
            val nodeId = rs.getString(NODE_ID)
            // getLong yields 0 for SQL NULL, which isNew would read as an unsaved item.
            val revisionId = rs.getLong(REVISION_ID)
            val executionRemainingAttempts = rs.getInt(EXEC_REMAINING_ATTEMPTS)
            val executionCount = rs.getInt(EXEC_COUNT)
            // A null timestamp means the item has no delay and is due at once, as the acquire
            // condition treats it.
            val executeAfter = rs.getTimestamp(EXEC_AFTER)
            val failureDescriptor = mapFailureDescriptor(rs)
            // Relies on the driver's getBoolean reading back the value the dialect's boolean
            // converter wrote.
            val killed = rs.getBoolean(KILLED)
            return WorkItem(
                    id = workItemId,
                    workflowInstanceId = workflowInstanceId,
                    stepInstanceId = stepInstanceId,
                    workItemHandlerType = workItemHandlerType,
                    workItemHandlerConfiguration = handlerConfiguration,
                    nodeId = nodeId,
                    executionRemainingAttempts = executionRemainingAttempts,
                    executionCount = executionCount,
                    executeAfter = executeAfter,
                    failureDescriptor = failureDescriptor,
                    isKilled = killed,
                    revisionId = revisionId
            )
        }

        /**
         * wasNull must be checked right after reading EXCEPTION_MSG, before any other column read,
         * because it reports on the most recently read column.
         */
        private fun mapFailureDescriptor(rs: ResultSet): FailureDescriptor? {
            val exceptionMessage = rs.getString(EXCEPTION_MSG)
            return if (!rs.wasNull()) {
                // EXCEPTION_STACK is set whenever EXCEPTION_MSG is set.
                val stackTrace = lobHandler.getClobAsString(rs, EXCEPTION_STACK)
                // If the stack trace is null while a message exists, the !! throws
                // NullPointerException and the whole row fails to map.
                FailureDescriptor(exceptionMessage = exceptionMessage!!, exceptionStackTrace = stackTrace!!)
            } else {
                null
            }
        }

        /**
         * The when expression is exhaustive over the enum, so adding a handler type fails to
         * compile until it gets a branch here. Step-continuation and merge types carry no
         * settings, so their stored JSON is ignored, while the two integration types are read from
         * HANDLER_CONFIG.
         */
        private fun mapWorkConfiguration(rs: ResultSet): WorkItemHandlerConfiguration {
            return when (rs.getString(HANDLER_TYPE).let(WorkItemHandlerType::valueOf)) {
                WorkItemHandlerType.STEP_CONTINUATION -> StepContinuationConfiguration()
                WorkItemHandlerType.MERGE_PARALLEL_BLOCK -> MergeParallelBlockConfiguration()
                WorkItemHandlerType.SUBMIT_INTEGRATION_LOAD -> objectMapper.readValue(rs.getString(HANDLER_CONFIG), SubmitLoadConfiguration::class.java)!!
                WorkItemHandlerType.INTEGRATION_BATCH_MONITOR -> objectMapper.readValue(rs.getString(HANDLER_CONFIG), IntegrationBatchMonitorConfiguration::class.java)!!
            }
        }
    }
}
