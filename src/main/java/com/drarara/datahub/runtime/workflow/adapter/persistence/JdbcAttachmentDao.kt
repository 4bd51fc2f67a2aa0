/*
 * Stores and loads workflow attachments in the WF_ATTACHMENT table, where each row belongs either
 * to a workflow instance or to a step instance. Every public method unwraps the typed id and hands
 * it to a private worker, together with the name of the foreign-key column to match. Rows read
 * back go through one shared row mapper. It pulls the CONTENT blob through the database dialect's
 * LobHandler and fills in the MIME type by running the content bytes through
 * MimeTypeDetectionService, since no type column is read.
 */
package com.drarara.datahub.runtime.workflow.adapter.persistence

import com.drarara.commons.sql.meta.DBMeta
import com.drarara.commons.sql.meta.DBType
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.datahub.runtime.workflow.domain.core.Attachment
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService
import java.io.Serializable
import java.math.BigInteger
import java.sql.ResultSet
import javax.sql.DataSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.jdbc.support.lob.LobHandler

class JdbcAttachmentDao(private val dataSource: DataSource,
                                 private val mimeTypeDetectionService: MimeTypeDetectionService) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * A custom getter, so the template is fetched from CustomExceptionTranslatorSupport again on
     * every access rather than held in a field.
     */
    private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate?
        get() = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)
    /**
     * Re-evaluated on each access: the database type is looked up from DBMeta for the data source
     * every time a blob is read.
     */
    private val dbType: DBType
        private get() = DBMeta.getMeta(dataSource).dbType
    /**
     * Gives the dialect-specific handler that getContent uses to read the CONTENT blob, so blob
     * reading follows whichever database the data source points at.
     */
    private val lobHandler: LobHandler
        private get() = dbType.dialect.lobHandler
    /**
     * Reads CONTENT before building the Attachment because the same bytes feed both the attachment
     * and MIME detection. A row with a null blob fails here with IllegalArgumentException.
     */
    private val rowMapper: RowMapper<Attachment> = RowMapper { rs, _ ->
        val content = getContent(rs)
        Attachment(
                rs.getString(ID),
                rs.getString(FILE_NAME),
                content,
                mimeTypeDetectionService.detectMimeType(content))
    }

    /**
     * Each public overload only chooses the owner column. For example, a step instance id of 7 is
     * matched against STEP_INSTANCE_ID = 7, and a workflow instance id is matched against
     * WORKFLOW_INSTANCE_ID.
     */
    fun findAttachment(stepInstanceId: StepInstanceId, attachmentId: String): Attachment? {
        return findAttachment(stepInstanceId.id, STEP_INSTANCE_ID, attachmentId)
    }

    fun findAttachment(workflowInstanceId: WorkflowInstanceId, attachmentId: String): Attachment? {
        return findAttachment(workflowInstanceId.id, WORKFLOW_INSTANCE_ID, attachmentId)
    }

    fun findAttachments(workflowInstanceId: WorkflowInstanceId): List<Attachment> {
        return findAttachments(workflowInstanceId.id, WORKFLOW_INSTANCE_ID)
    }

    fun findAttachments(stepInstanceId: StepInstanceId): List<Attachment> {
        return findAttachments(stepInstanceId.id, STEP_INSTANCE_ID)
    }

    fun insertAttachments(workflowInstanceId: WorkflowInstanceId, attachments: Collection<Attachment>) {
        insertAttachments(workflowInstanceId.id, WORKFLOW_INSTANCE_ID, attachments)
    }

    fun insertAttachments(stepInstanceId: StepInstanceId, attachments: Collection<Attachment>) {
        insertAttachments(stepInstanceId.id, STEP_INSTANCE_ID, attachments)
    }

    fun deleteAttachments(workflowInstanceId: WorkflowInstanceId) {
        deleteAttachments(workflowInstanceId.id, WORKFLOW_INSTANCE_ID)
    }

    fun deleteAttachments(stepInstanceId: StepInstanceId) {
        deleteAttachments(stepInstanceId.id, STEP_INSTANCE_ID)
    }

    /**
     * foreignIdColumn is pasted into the SQL text as both column and parameter name. Every caller
     * passes one of the two companion constants, never outside input. The owner condition means an
     * attachment id belonging to another instance is not found.
     */
    private fun findAttachment(foreignId: BigInteger, foreignIdColumn: String, attachmentId: String): Attachment? {
        return try {
            val sql = """
                select 
                    $ID, 
                    $FILE_NAME, 
                    $CONTENT
                  from $WF_ATTACHMENT
                  where $ID = :$ID
                    and $foreignIdColumn = :$foreignIdColumn
                """.trimIndent()
            // queryForObject expects exactly one row. When no row matches it throws
            // EmptyResultDataAccessException, which the catch below turns into null.
            namedParameterJdbcTemplate!!.queryForObject(
                    sql,
                    mapOf(
                            ID to attachmentId,
                            foreignIdColumn to foreignId),
                    rowMapper)
        } catch (e: EmptyResultDataAccessException) {
            null
        }
    }

    /**
     * Returns every attachment of one owner. query yields an empty list when no row matches, and
     * the catch maps that exception to an empty list as well.
     */
    private fun findAttachments(foreignId: BigInteger, foreignIdColumn: String): List<Attachment> {
        return try {
            val sql = """
                select 
                    $ID, 
                    $FILE_NAME, 
                    $CONTENT
                  from $WF_ATTACHMENT
                  where $foreignIdColumn = :$foreignIdColumn
                """.trimIndent()
            namedParameterJdbcTemplate!!.query(
                    sql,
                    mapOf(foreignIdColumn to foreignId),
                    rowMapper)
        } catch (e: EmptyResultDataAccessException) {
            emptyList()
        }
    }

    /**
     * Runs one insert per attachment with no batching. An empty collection issues no SQL, and a
     * failure partway through leaves the earlier rows inserted unless an outer transaction rolls
     * them back.
     */
    private fun insertAttachments(foreignId: BigInteger, foreignIdColumn: String, attachments: Collection<Attachment>) {
        for (attachment in attachments) {
            val sql = """
                    insert into $WF_ATTACHMENT (
                        $ID,
                        $foreignIdColumn,
                        $FILE_NAME,
                        $CONTENT
                    )
                    values (
                        :$ID,
                        :$foreignIdColumn,
                        :$FILE_NAME,
                        :$CONTENT
                    )
                    """.trimIndent()
            // The owner id goes into the column named by foreignIdColumn, so the other owner
            // column is left out of the insert entirely.
            val insertCount = namedParameterJdbcTemplate!!.update(sql, getBindings(attachment, foreignId, foreignIdColumn))
            logger.debug("Inserted $insertCount $WF_ATTACHMENT with file name '${attachment.fileName}' and $foreignIdColumn = $foreignId")
        }
    }

    /**
     * Removes all attachments of the owner in one statement. Zero matching rows is not an error
     * and is only logged as a count of 0.
     */
    private fun deleteAttachments(foreignId: BigInteger, foreignIdColumn: String) {
        val sql = """
                delete from $WF_ATTACHMENT
                 where $foreignIdColumn = :$foreignIdColumn
                """.trimIndent()
        val deleteCount = namedParameterJdbcTemplate!!.update(sql, mapOf(foreignIdColumn to foreignId))
        logger.debug("Deleted $deleteCount rows from $WF_ATTACHMENT where $foreignIdColumn $foreignId")
    }

    /**
     * Reads the blob as a whole byte array in memory. A SQL NULL content is rejected, and the
     * message names the row's ID.
     */
    private fun getContent(rs: ResultSet): ByteArray {
        return lobHandler!!.getBlobAsBytes(rs, CONTENT) ?: throw IllegalArgumentException("Missing content for Attachment with ID '${rs.getString(ID)}'")
    }

    /**
     * The map keys must match the :named placeholders in the insert SQL. The foreign-key entry
     * uses the same dynamic column name as the statement.
     */
    private fun getBindings(attachment: Attachment, foreignId: BigInteger, foreignIdColumn: String): Map<String, Serializable> {
        return mapOf(
                ID to attachment.id,
                foreignIdColumn to foreignId,
                FILE_NAME to attachment.fileName,
                CONTENT to attachment.content)
    }

    /**
     * Table and column names shared by all statements, which serve both as SQL identifiers and as
     * named-parameter keys.
     */
    companion object {
        private const val WF_ATTACHMENT = "WF_ATTACHMENT"
        private const val ID = "ID"
        private const val FILE_NAME = "FILE_NAME"
        private const val CONTENT = "CONTENT"
        private const val WORKFLOW_INSTANCE_ID = "WORKFLOW_INSTANCE_ID"
        private const val STEP_INSTANCE_ID = "STEP_INSTANCE_ID"
    }
}
