/*
 * Reads the SA table rows of one entity for the current load and turns each row into an
 * EntityRecord holding a record id and attribute data. The three public queries differ only in the
 * WHERE clause they pass to querySaEntityRecords. That method resolves both the SA table and the
 * SA4L view for the data location named in DataLocationContextHolder. It selects the mapped data
 * and id columns, binds the load id, and splits each row into id and data maps. A data location
 * context must be set before any query runs.
 */
package com.drarara.datahub.runtime.workflow.adapter.datahub

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.datachange.EntityAttribute
import com.drarara.datahub.runtime.workflow.domain.datachange.EntityRecord
import com.drarara.datahub.runtime.workflow.domain.datachange.EntityRecordId
import com.drarara.datahub.runtime.workflow.domain.datachange.EntityRecordsQueryService
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.mdm.core.domain.DataAccessViewType
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.infra.DataAccessModelProvider
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.runtime.model.common.IAttribute
import com.drarara.mdm.runtime.model.dataaccess.IViewAttribute
import com.drarara.mdm.runtime.model.dataaccess.sqlmapping.SqlMappingUtil
import com.drarara.mdm.runtime.model.dataaccess.sqlmapping.ViewStaticSqlMapping
import com.drarara.mdm.runtime.model.factory.PhysicalModelFactory
import com.drarara.mdm.runtime.model.logical.IEntity
import com.drarara.mdm.runtime.model.logical.IForeignAttribute
import com.drarara.mdm.runtime.model.physical.ITable
import com.drarara.mdm.runtime.model.physical.TableType

import java.util.Locale

import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate

class JdbcEntityRecordsQueryService(
    private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate,
    private val physicalModelFactory: PhysicalModelFactory,
    private val logicalModelProvider: DataLocationLogicalModelProvider,
    private val dataAccessModelProvider: DataAccessModelProvider
) : EntityRecordsQueryService {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * viewAttributeNames limits which view attributes go into each record's data; null selects
     * every view attribute mapped to a table column, and an empty set is rejected.
     */
    override fun queryNonDeletedSaEntityRecords(
        entityName: EntityName,
        dataSetHandle: DataSetHandle,
        viewAttributeNames: Set<String>?
    ): Set<EntityRecord> {
        return querySaEntityRecords(
            entityName,
            dataSetHandle,
            "where B_LOADID = :B_LOADID and B_DELETEOPERATION is null",
            viewAttributeNames
        )
    }

    /**
     * Only the record ids are kept; the data each record carries is dropped.
     */
    override fun queryDeletedSaEntityRecordIds(
        entityName: EntityName,
        dataSetHandle: DataSetHandle
    ): Set<EntityRecordId> {
        return querySaEntityRecords(
            entityName,
            dataSetHandle,
            "where B_LOADID = :B_LOADID and B_DELETEOPERATION is not null")
            .map { it.recordId }
            .toSet()
    }

    /**
     * Only multi-pub entities are accepted, since the OVERRIDE authoring-type filter is applied
     * only for them.
     */
    override fun querySaEntityRecordIdsWithOverrideAuthoringType(
        entity: IEntity,
        dataSetHandle: DataSetHandle
    ): Set<EntityRecordId> {
        if(entity.isMultiPub) {
            val entityName = entity.entityName
            return querySaEntityRecords(
                entityName,
                dataSetHandle,
                "where B_LOADID = :B_LOADID and B_AUTHORINGTYPE = 'OVERRIDE'")
                .map { it.recordId }
                .toSet()
        }
        else {
            throw IllegalArgumentException("Cannot filter records on authoring type for a non MultiPub entity")
        }
    }

    /**
     * whereCondition is inserted into the SQL verbatim and may only use the :B_LOADID parameter,
     * because that is the only binding supplied.
     */
    private fun querySaEntityRecords(
        entityName: EntityName,
        dataSetHandle: DataSetHandle,
        whereCondition: String,
        viewAttributeNames: Set<String>? = null
    ): Set<EntityRecord> {
        val table = getTable(entityName, TableType.SA)
        val view = getEntityView(entityName)

        // Keyed by table column name; if two selected attributes map to the same column,
        // associateBy keeps the last one.
        val columnAttributeMap: Map<String, IViewAttribute<out IAttribute>> = view.attributes
            .filter { SqlMappingUtil.hasTableColumn(it) }
            .filter { viewAttributeNames == null || viewAttributeNames.contains(it.name) }
            .associateBy { SqlMappingUtil.tableColumn(it) }

        // The check runs against all view attributes, so a known name without a table column
        // passes and is simply absent from the data.
        if(viewAttributeNames != null) {
            if(viewAttributeNames.isEmpty()) {
                throw IllegalArgumentException("when provided, viewAttributeNames must not be empty")
            }
            val unknownViewAttributes = viewAttributeNames.filter { viewAttribute -> !view.attributes.any { it.name == viewAttribute} }
            if(unknownViewAttributes.isNotEmpty()) {
                throw IllegalArgumentException("unknown view attributes: ${unknownViewAttributes}")
            }
        }

        // The cast fails with ClassCastException when the view's mapping is not a
        // ViewStaticSqlMapping.
        val sqlMapping = view.sqlMapping as ViewStaticSqlMapping

        // Maps each id attribute's column to the attribute name, e.g. column ID_COL to attribute
        // "id", for building the record id.
        val columnIdViewAttributeMap = view.idViewAttributes
            .associate {
                getAttributeColumnName(sqlMapping, it.name) to it.name
            }

        // Id columns are always selected even when viewAttributeNames omits them; the set union
        // lists a column that is both data and id only once.
        val sqlStatement = buildSelectStatement(table, whereCondition, columnAttributeMap.keys.plus(columnIdViewAttributeMap.keys))
        val bindings = mapOf("B_LOADID" to dataSetHandle.loadId.toLong())
        if(logger.isTraceEnabled) {
            logger.trace("sqlStatement: $sqlStatement")
            logger.trace("bindings: $bindings")
        }
        // Each row comes back as a map from column label to value.
        val results = namedParameterJdbcTemplate.queryForList(sqlStatement, bindings)

        return results.map { row ->
            val upperCaseRow = row.map { (k, v) -> k.uppercase(Locale.ROOT) to v }.toMap()
            EntityRecord(
                entityName = entityName,
                recordId = buildRecordId(upperCaseRow, columnIdViewAttributeMap),
                data = getData(upperCaseRow, columnAttributeMap)
            )
        }
        .toSet()
    }

    /**
     * Builds the id from the row's id columns only, keyed by logical attribute name, e.g. {ID_COL:
     * 42} becomes {EntityAttribute("id"): 42}.
     */
    private fun buildRecordId(
        row: Map<String, Any?>,
        columnIdViewAttributeMap: Map<String, String>
    ): EntityRecordId {
        return EntityRecordId(row.filterKeys { columnIdViewAttributeMap.containsKey(it) }.map { (columnName, value) ->
            val attributeName = columnIdViewAttributeMap[columnName]
                ?: throw IllegalArgumentException("Attribute not found for column '$columnName'")
            EntityAttribute(logicalAttributeName = attributeName) to value
        }.toMap())
    }

    /**
     * Row columns absent from the map are skipped, so id-only columns do not enter the data unless
     * they are also selected view attributes.
     */
    private fun getData(
        row: Map<String, Any?>,
        columnViewAttributeMap: Map<String, IViewAttribute<out IAttribute>>
    ): Map<EntityAttribute, Any?> {
        return row.filterKeys { columnViewAttributeMap.containsKey(it) }.map { (columnName, value) ->
            val viewAttribute = columnViewAttributeMap.getValue(columnName)
            // The entry is flagged as foreign when the view attribute wraps an IForeignAttribute.
            EntityAttribute(logicalAttributeName = viewAttribute.name, isForeignAttribute = viewAttribute.attribute is IForeignAttribute) to value
        }.toMap()
    }

    /**
     * Throws IllegalStateException when the attribute's mapping has no table column.
     */
    private fun getAttributeColumnName(sqlMapping: ViewStaticSqlMapping, attributeName: String): String {
        return sqlMapping.getAttributeMapping(attributeName)
            .tableColumn
            .orElseThrow { IllegalStateException("Table '${sqlMapping.tableName}': column not found for attribute '$attributeName'") }
    }

    /**
     * Columns are comma-separated in set iteration order, and trimIndent strips the template's
     * shared indentation.
     */
    private fun buildSelectStatement(table: ITable, sqlCondition: String, columns: Set<String>): String {
        return """
        select ${columns.joinToString()} from ${table.tableName}
        $sqlCondition
        """.trimIndent()
    }

    /**
     * The physical model is built from the logical model on every call rather than kept between
     * queries.
     */
    private fun getTable(entityName: EntityName, tableType: TableType): ITable {
        val logicalModel = logicalModelProvider.getLogicalModel(dataLocationName())
        val physicalModel = physicalModelFactory.createPhysicalModel(logicalModel)
        return physicalModel.getEntityTableMapping(entityName)
            .getTable(tableType)
    }

    private fun dataLocationName() = DataLocationName.valueOf(DataLocationContextHolder.getContext().dataLocationName)

    /**
     * Always reads the SA4L view of the entity from the current data location's data access model.
     */
    private fun getEntityView(entityName: EntityName) = dataAccessModelProvider.getDataModel(dataLocationName())
        .getView(entityName, DataAccessViewType.SA4L)

}
