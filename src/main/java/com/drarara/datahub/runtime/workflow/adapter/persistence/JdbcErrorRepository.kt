/*
 * Stores workflow Error records in the WF_ERROR table through named-parameter SQL, supplying the
 * statements, row mapping and bindings that the inherited insert, update and lookup plumbing runs.
 * Each Error carries a revisionId used for optimistic locking: save inserts when it is 0 and
 * otherwise updates only the row still at that revision, both statements write the next revision,
 * and save then bumps the in-memory value to match. delete likewise matches on id plus revision,
 * and ids come from random UUID strings in nextId rather than a database sequence.
 */
package com.drarara.datahub.runtime.workflow.adapter.persistence

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.error.ErrorId
import com.drarara.datahub.runtime.workflow.domain.core.error.ErrorRepository
import com.drarara.datahub.runtime.workflow.domain.core.error.ErrorType
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemId
import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService
import com.drarara.datahub.runtime.workflow.domain.core.error.Error
import java.util.UUID
import javax.sql.DataSource
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.dao.OptimisticLockingFailureException
import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException
import org.springframework.jdbc.core.RowMapper

internal class JdbcErrorRepository(
    dataSource: DataSource,
    mimeTypeDetectionService: MimeTypeDetectionService,
) : AbstractWorkflowRepository<Error>(dataSource, mimeTypeDetectionService), ErrorRepository {

    override val tableName = "WF_ERROR"
    override val idColumn = "ID"

    /**
     * Column list shared by the select and insert statements, so its order must match the values
     * list in insertQuery.
     */
    private val allColumns = """
        ID,
        WORK_ITEM_ID,
        STEP_INSTANCE_ID,
        WORKFLOW_INSTANCE_ID,
        ERROR_TYPE,
        ERROR_MESSAGE,
        ERROR_DATE,
        REVISION_ID
    """.trimIndent()

    override val findByIdQuery = """
        select $allColumns
        from $tableName
        where $idColumn = :${idColumn}
        """.trimIndent()

    /**
     * Optimistic-lock update: the where clause matches only a row still at the caller's revision
     * and writes revision + 1, so a stale object matches no row. Example: an Error read at
     * revision 3 moves the row from 3 to 4.
     */
    override val updateQuery = """
        update ${tableName} 
        set ID = :ID,
            WORK_ITEM_ID = :WORK_ITEM_ID,
            STEP_INSTANCE_ID = :STEP_INSTANCE_ID,
            WORKFLOW_INSTANCE_ID = :WORKFLOW_INSTANCE_ID,
            ERROR_TYPE = :ERROR_TYPE,
            ERROR_MESSAGE = :ERROR_MESSAGE,
            ERROR_DATE = :ERROR_DATE,
            REVISION_ID = :REVISION_ID + 1
        where $idColumn = :$idColumn
          and REVISION_ID = :REVISION_ID
        """.trimIndent()

    /**
     * New rows are written with REVISION_ID + 1, so an Error saved with revisionId 0 lands as
     * revision 1, the same value save then sets on the object.
     */
    override val insertQuery = """
        insert into $tableName ($allColumns)
        values (
            :ID,
            :WORK_ITEM_ID,
            :STEP_INSTANCE_ID,
            :WORKFLOW_INSTANCE_ID,
            :ERROR_TYPE,
            :ERROR_MESSAGE,
            :ERROR_DATE,
            :REVISION_ID + 1
        )
        """.trimIndent()

    private val deleteQuery = """
        delete from $tableName
        where ID = :ID and REVISION_ID = :REVISION_ID
        """.trimIndent()

    private val findByWorkflowInstanceIdQuery = """
        select $allColumns
        from $tableName
        where WORKFLOW_INSTANCE_ID = :WORKFLOW_INSTANCE_ID
        """.trimIndent()

    private val findByStepInstanceIdQuery = """
        select $allColumns
        from $tableName
        where STEP_INSTANCE_ID = :STEP_INSTANCE_ID
        """.trimIndent()

    private val findByWorkItemIdQuery = """
        select $allColumns
        from $tableName
        where WORK_ITEM_ID = :WORK_ITEM_ID
        """.trimIndent()

    /**
     * ERROR_TYPE is read back with ErrorType.valueOf, so a stored name that matches no enum
     * constant throws IllegalArgumentException; a null WORK_ITEM_ID gives a null workItemId.
     */
    override val rowMapper = RowMapper { rs, _ ->
        Error(
            errorId = ErrorId(rs.getString("ID")),
            errorDate = rs.getTimestamp("ERROR_DATE"),
            errorType = ErrorType.valueOf(rs.getString("ERROR_TYPE")),
            errorMessage = rs.getString("ERROR_MESSAGE"),
            workItemId = rs.getNullableBigInteger("WORK_ITEM_ID")?.let { WorkItemId(it) },
            stepInstanceId = StepInstanceId(rs.getBigInteger("STEP_INSTANCE_ID")),
            workflowInstanceId = WorkflowInstanceId(rs.getBigInteger("WORKFLOW_INSTANCE_ID")),
            revisionId = rs.getLong("REVISION_ID"),
        )
    }

    override fun findById(errorId: ErrorId): Error? {
        return try {
            // queryForObject throws EmptyResultDataAccessException when no row matches, which is
            // turned into a null result.
            namedParameterJdbcTemplate.queryForObject(
                findByIdQuery, mapOf(idColumn to errorId.id), rowMapper)
        } catch (e: EmptyResultDataAccessException) {
            null
        }
    }

    override fun findAllByWorkflowInstanceId(workflowInstanceId: WorkflowInstanceId): Collection<Error> {
        return namedParameterJdbcTemplate.query(findByWorkflowInstanceIdQuery, mapOf("WORKFLOW_INSTANCE_ID" to workflowInstanceId.id), rowMapper)
    }

    override fun findAllByStepInstanceId(stepInstanceId: StepInstanceId): Collection<Error> {
        return namedParameterJdbcTemplate.query(findByStepInstanceIdQuery, mapOf("STEP_INSTANCE_ID" to stepInstanceId.id), rowMapper)
    }

    override fun findAllByWorkItemId(workItemId: WorkItemId): Collection<Error> {
        return namedParameterJdbcTemplate.query(findByWorkItemIdQuery, mapOf("WORK_ITEM_ID" to workItemId.id), rowMapper)
    }

    override fun nextId(): ErrorId {
        return ErrorId(UUID.randomUUID().toString())
    }

    /**
     * A revisionId of 0 marks an Error never stored; the in-memory revision is bumped only after
     * the statement returns, so if insert or update throws, the object keeps its old revision.
     */
    override fun save(error: Error) {
        if (error.revisionId == 0L) {
            insert(error.toSqlBindings())
        } else {
            update(error.toSqlBindings())
        }
        error.revisionId = error.revisionId + 1
    }

    override fun delete(error: Error) {
        val count = namedParameterJdbcTemplate.update(
            deleteQuery,
            mapOf(
                "ID" to error.errorId.id,
                "REVISION_ID" to error.revisionId
            )
        )
        // Zero deleted rows means the row is gone or its revision has moved on since this Error
        // was read; more than one matching row is reported as a row-count error.
        if (count == 0) {
            throw OptimisticLockingFailureException("Concurrent change failure for '$error'")
        } else if (count > 1) {
            throw JdbcUpdateAffectedIncorrectNumberOfRowsException("delete statement for Error", 1, count)
        }
    }

    override val sequenceName: String? = null
}

/**
 * Bindings shared by the insert and update statements; the error type is stored by enum name to
 * match valueOf in rowMapper, and the message is cut to its first 4000 characters, so longer
 * messages lose their tail.
 */
private fun Error.toSqlBindings() = mapOf(
    "ID" to errorId.id,
    "WORK_ITEM_ID" to workItemId?.id,
    "STEP_INSTANCE_ID" to stepInstanceId.id,
    "WORKFLOW_INSTANCE_ID" to workflowInstanceId.id,
    "ERROR_TYPE" to errorType.name,
    "ERROR_MESSAGE" to errorMessage.take(4000),
    "ERROR_DATE" to errorDate,
    "REVISION_ID" to revisionId,
)
