package com.drarara.datahub.runtime.workflow.adapter.persistence

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.drarara.commons.sql.meta.DBMeta
import com.drarara.commons.sql.meta.DBType
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService
import java.math.BigInteger
import java.sql.ResultSet
import javax.sql.DataSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.dao.OptimisticLockingFailureException
import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.jdbc.support.lob.LobHandler

/**
 * Abstract class gathering common features for JDBC repositories interacting with
 * tables storing workflow related data.
 */
abstract class AbstractWorkflowRepository<T>(val dataSource: DataSource, val mimeTypeDetectionService: MimeTypeDetectionService) {

	companion object {
		@JvmStatic
		protected val REVISION_ID = "REVISION_ID"
	}

	/**
	 * The Kotlin module lets Jackson bind through Kotlin constructors and default values.
	 */
	protected val objectMapper = ObjectMapper().registerKotlinModule()

	protected val logger: Logger = LoggerFactory.getLogger(this.javaClass)

	/**
	 * Built anew on each access, with the custom exception translation, from the shared data
	 * source.
	 */
	protected val namedParameterJdbcTemplate: NamedParameterJdbcTemplate
		get() = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(
				dataSource
		)

	/**
	 * Read from the data source metadata on every access, and lobHandler follows it.
	 */
	protected val dbType: DBType
		get() = DBMeta.getMeta(dataSource).getDBType()

	protected val lobHandler: LobHandler
		get() = dbType.dialect.lobHandler

	protected val attachmentDao = JdbcAttachmentDao(dataSource, mimeTypeDetectionService);

	protected abstract val tableName: String

	protected abstract val idColumn: String

	protected abstract val rowMapper: RowMapper<T>

	protected abstract val findByIdQuery: String

	protected abstract val updateQuery: String

	protected abstract val insertQuery: String

	protected abstract val sequenceName: String?

	/**
	 * Method to be called prior to insert a new line in one of the tables
	 * This methods delegates to the connected dialect's nextSeqVal method.
	 *
	 * @return
	 * the next sequence value for this entity ID.
	 */
	protected fun nextSeqId(): BigInteger {
		return dbType.dialect.nextSeqVal(dataSource, sequenceName).toBigInteger()
	}

	/**
	 * Finds the row with the specified ID.
	 *
	 * @param id
	 * The ID of the fetched row.
	 * @return
	 * The mapped row, or null if no row has this ID.
	 */
	protected fun findById(id: BigInteger): T? {
		return try {
			// queryForObject signals a missing row with EmptyResultDataAccessException, which
			// becomes null. More than one row still throws.
			namedParameterJdbcTemplate.queryForObject(findByIdQuery, mapOf(idColumn to id), rowMapper)
		} catch (e: EmptyResultDataAccessException) {
			null
		}
	}

	/**
	 * Updates a single row, failing when no row or more than one row is affected.
	 */
	protected fun update(bindings: Map<String, Any?>) {
		val updated = namedParameterJdbcTemplate.update(updateQuery, bindings)
		// The ID is read only to build messages, so bindings should hold it under idColumn.
		val id = bindings[idColumn]
		// Zero affected rows is reported as a concurrent change, not as a missing row.
		if (updated == 0) {
			throw OptimisticLockingFailureException("Concurrent change failure for $tableName with ID '$id'")
		}
		if (updated != 1) {
			throw  JdbcUpdateAffectedIncorrectNumberOfRowsException("$tableName update query with ID '$id'", 1, updated)
		}
		logger.debug("Updated $tableName row with id '$id'")
	}

	protected fun insert(bindings: Map<String, Any?>): Int {
		// The row count is returned without being checked.
		val inserted = namedParameterJdbcTemplate.update(insertQuery, bindings)
		logger.debug("Inserted $inserted $tableName with id '${bindings[idColumn]}'")
		return inserted
	}

	/**
	 * Throws NullPointerException on SQL NULL. Any fractional part is dropped, so 12.9 reads as
	 * 12.
	 */
	protected fun ResultSet.getBigInteger(columnLabel: String): BigInteger {
		return getBigDecimal(columnLabel).toBigInteger()
	}

	protected fun ResultSet.getNullableBigInteger(columnLabel: String): BigInteger? {
		return getBigDecimal(columnLabel)?.toBigInteger()
	}

}
