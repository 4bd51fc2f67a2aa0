// Stand-in for the platform's DataQueryService: reads the rows of an entity view (SA4L, SAFULL, GD or GX)
// of a data location that match a SemQL filter, translated to PostgreSQL by the SemQL stand-in.
package com.drarara.mdm.datahub.dataaccess

import com.drarara.mdm.datahub.infra.DataLocationDataSourceProvider
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider

/**
 * Rows come ordered by the sort criteria, then by record id (primary key, then LoadID on the SA views).
 * The expressions, if any, are SemQL on the same view; their
 * values are in each row's [HostDataRow.values].
 */
class HostDataQueryService(
    private val dataSourceProvider: DataLocationDataSourceProvider,
    private val logicalModelProvider: DataLocationLogicalModelProvider
) : DataQueryService {

    override fun queryForList(
        context: QueryContext,
        expressions: ExpressionSet,
        filter: FilterCondition,
        sort: SortCriteria,
        offset: Long,
        limit: Int
    ): List<DataRow> {
        val dataAccessContext = context.dataAccessContext
        val dataSource = dataSourceProvider.getDataSource(dataAccessContext.dataLocation)
        val views = HostEntityViews.of(logicalModelProvider.getLogicalModel(dataAccessContext.dataLocation))
        return views.query(dataAccessContext.entity, dataAccessContext.viewType, expressions.expressions.toList(), filter, dataSource, sort, offset, limit)
            .map { (recordId, values) -> HostDataRow(recordId, context, DataMap.create(values)) }
    }
}

/** A row of a data hub query: its record id, its query context and the values of the selected expressions. */
class HostDataRow(
    private val recordId: RecordID?,
    private val context: QueryContext,
    val values: DataMap
) : DataRow {

    override fun recordID(): RecordID? = recordId

    override fun context(): QueryContext = context

    override fun toString(): String = "DataRow($recordId, ${context.entity}.${context.viewType}, $values)"
}
