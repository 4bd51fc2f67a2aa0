// Stand-in for the data hub's DataQueryService: queries the rows of an entity view matching a filter.
package com.drarara.mdm.datahub.dataaccess

interface DataQueryService {
    fun queryForList(
        context: QueryContext,
        expressions: ExpressionSet,
        filter: FilterCondition,
        sort: SortCriteria,
        offset: Long,
        limit: Int
    ): List<DataRow>
}
