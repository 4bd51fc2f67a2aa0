/*
 * Copies one dataset load's rows into another load with plain SQL over JDBC, for every entity in
 * the data scope. For each entity, the physical tables come from the logical model of the current
 * data location. The SA table is always processed, and the SF table is processed only when it
 * exists. For each table, the target load's rows are deleted first and then re-created from the
 * source load's rows, with the load-ID column rewritten. Because of this order, repeating a copy
 * replaces the target rows instead of duplicating them.
 */
package com.drarara.datahub.runtime.workflow.adapter.datahub

import com.drarara.datahub.runtime.workflow.domain.copy.DataSetCopyService
import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.runtime.model.factory.PhysicalModelFactory
import com.drarara.mdm.runtime.model.physical.IEntityTableMapping
import com.drarara.mdm.runtime.model.physical.ITable
import com.drarara.mdm.runtime.model.physical.TableType
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate

class JdbcDataSetCopyService(
        private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate,
        private val physicalModelFactory: PhysicalModelFactory,
        private val logicalModelProvider: DataLocationLogicalModelProvider
) : DataSetCopyService {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    override fun copyDataSet(from: DataSetHandle, to: DataSetHandle, dataScope: DataScope) {
        val entities = dataScope.allEntityNames()
        // The logical and physical models are rebuilt on each call from the data location in the
        // context holder.
        val logicalModel = logicalModelProvider.getLogicalModel(DataLocationName.valueOf(DataLocationContextHolder.getContext().dataLocationName))
        val physicalModel = physicalModelFactory.createPhysicalModel(logicalModel)
        logger.debug("Copying datasets for entities: {}", entities)
        entities.forEach { entity ->
            val entityTableMapping = physicalModel.getEntityTableMapping(entity)!!
            copyDataSet(entityTableMapping, from, to, TableType.SA)
            if(entityTableMapping.hasTable(TableType.SF)) {
                copyDataSet(entityTableMapping, from, to, TableType.SF)
            }
        }
    }

    private fun copyDataSet(mapping: IEntityTableMapping, from: DataSetHandle, to: DataSetHandle, tableType: TableType) {
        // The !! throws if the mapping lacks the requested table type, which is why SF is checked
        // before it is used.
        val entityTable = mapping.getTable(tableType)!!
        deleteDataSet(entityTable, to)
        copyDataSet(entityTable, from, to)
    }

    private fun deleteDataSet(table: ITable, dataSetHandle: DataSetHandle) {
        val deleted = doUpdate(buildDeleteStatement(table), mapOf(TO_LOAD_ID to dataSetHandle.loadId))
        logger.debug("Deleted $deleted ${table.tableName} records where $LOAD_ID_COLUMN=${dataSetHandle.loadId}")
    }

    private fun copyDataSet(table: ITable, from: DataSetHandle, to: DataSetHandle) {
        val inserted = doUpdate(buildInsertIntoSelectStatement(table), mapOf(FROM_LOAD_ID to from.loadId, TO_LOAD_ID to to.loadId))
        logger.debug("Inserted $inserted ${table.tableName} records with $LOAD_ID_COLUMN=${to.loadId} (from $LOAD_ID_COLUMN=${from.loadId})")
    }

    /**
     * The table name is interpolated into the SQL, while the load ID is bound as a named
     * parameter.
     */
    private fun buildDeleteStatement(table: ITable): String {
        return """
        delete from ${table.tableName} where $LOAD_ID_COLUMN = :$TO_LOAD_ID
        """.trimIndent()
    }

    /**
     * Source and target are the same table. For columns B_LOADID, A, B this yields "insert into T
     * (B_LOADID, A,B) select :TO_LOAD_ID, A,B from T where B_LOADID = :FROM_LOAD_ID".
     */
    private fun buildInsertIntoSelectStatement(table: ITable): String {
        val columns = insertColumns(table)
        return """
            insert into ${table.tableName} ($LOAD_ID_COLUMN, $columns)
            select :$TO_LOAD_ID, $columns
            from ${table.tableName}
            where $LOAD_ID_COLUMN = :$FROM_LOAD_ID
            """.trimIndent()
    }

    /**
     * The load-ID column is dropped so it appears only once, filled from the bound target ID. The
     * match is exact and case-sensitive.
     */
    private fun insertColumns(table: ITable): String {
        return table.columns
                .filterNot{ it.columnName == LOAD_ID_COLUMN}
                .joinToString(separator = ",") { it.columnName }
    }

    /**
     * Returns the affected row count. The statement and bindings are traced only after a
     * successful update, so nothing is logged if the update throws.
     */
    private fun doUpdate(sqlStatement: String, bindings: Map<String, *>): Int =
            namedParameterJdbcTemplate.update(sqlStatement, bindings)
                    .also {
                        if (logger.isTraceEnabled) {
                            logger.trace("sqlStatement: $sqlStatement")
                            logger.trace("bindings: $bindings")
                        }
                    }

    /**
     * These parameter names are shared by the delete and insert statements, so both bind the
     * target load under TO_LOAD_ID.
     */
    companion object {
        private const val LOAD_ID_COLUMN = "B_LOADID"
        private const val FROM_LOAD_ID = "FROM_LOAD_ID"
        private const val TO_LOAD_ID = "TO_LOAD_ID"
    }
}
