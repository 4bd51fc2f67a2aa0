// Stand-in for the platform's DataPageJdbcHelper: runs a named-parameter query and returns one page
// of its rows (LIMIT/OFFSET on PostgreSQL, H2 and Snowflake; skipping rows on the others).
package com.drarara.commons.sql.pagination

import com.drarara.commons.sql.meta.DBMeta
import com.drarara.commons.sql.meta.DBType
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.commons.util.pagination.DataPage
import org.springframework.jdbc.core.ResultSetExtractor
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource
import org.springframework.jdbc.core.namedparam.SqlParameterSource
import javax.sql.DataSource

/**
 * Queries go through a Spring template over [dataSource], so they join the current transaction.
 * One row more than [limit] is read to tell whether more rows follow.
 */
class DataPageJdbcHelper(private val dataSource: DataSource) {

    fun <T> queryForDataPage(sql: String, params: Map<String, *>, rowMapper: RowMapper<T>, offset: Long, limit: Int): DataPage<T> =
        queryForDataPage(sql, MapSqlParameterSource(params), rowMapper, offset, limit)

    fun <T> queryForDataPage(sql: String, params: SqlParameterSource, rowMapper: RowMapper<T>, offset: Long, limit: Int): DataPage<T> {
        require(offset >= 0) { "offset must not be negative: $offset" }
        require(limit >= 0) { "limit must not be negative: $limit" }
        val fetchCount = limit.toLong() + 1
        val template = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)
        val rows: List<T> = when (DBMeta.getDBType(dataSource)) {
            DBType.POSTGRESQL, DBType.H2, DBType.SNOWFLAKE -> {
                val pagedSql = sql.trim().removeSuffix(";") + "\nLIMIT $fetchCount OFFSET $offset"
                template.query(pagedSql, params, rowMapper)
            }
            else -> template.query(sql, params, ResultSetExtractor { rs ->
                var skipped = 0L
                var hasRow = true
                while (skipped < offset && rs.next().also { hasRow = it }) {
                    skipped++
                }
                val pageRows = ArrayList<T>()
                while (hasRow && pageRows.size < fetchCount && rs.next()) {
                    pageRows.add(rowMapper.mapRow(rs, pageRows.size) as T)
                }
                pageRows
            }) ?: emptyList()
        }
        val hasMore = rows.size > limit
        return DataPage(if (hasMore) rows.subList(0, limit) else rows, offset, limit, hasMore)
    }
}
