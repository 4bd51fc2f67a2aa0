// Stand-in for the platform's StoredProcedureExecutorFactory: gives, per data location, an executor that
// calls a PostgreSQL procedure (CALL) or function (SELECT) such as P(:a, :b) with the bound arguments.
package com.drarara.mdm.datahub.infra.jdbc

import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationDataSourceProvider
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.PreparedStatementCallback
import org.springframework.jdbc.core.SqlTypeValue
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource
import java.math.BigDecimal
import java.sql.Types
import java.util.Locale
import java.util.UUID
import javax.sql.DataSource

class HostStoredProcedureExecutorFactory(
    private val dataSourceProvider: DataLocationDataSourceProvider
) : StoredProcedureExecutorFactory {

    override fun createStoredProcedureExecutor(name: DataLocationName): StoredProcedureExecutor =
        HostStoredProcedureExecutor(dataSourceProvider.getDataSource(name))
}

/**
 * Calls `name(args)` (or a bare `name`, called with no argument) on the data source, in the caller's
 * transaction when it has one there. The name, optionally schema-qualified, is looked up among the
 * procedures and functions the session can see: a procedure is run with CALL, a function with SELECT
 * (its result is discarded). Text, numbers, booleans and UUIDs whose type is not given are bound
 * untyped, so that PostgreSQL reads them as the parameter types of the routine.
 */
class HostStoredProcedureExecutor(private val dataSource: DataSource) : StoredProcedureExecutor {

    private val logger = LoggerFactory.getLogger(javaClass)

    override fun execute(procedureExpression: String, params: MapSqlParameterSource) {
        val expression = procedureExpression.trim().removeSuffix(";").trim()
        val name = expression.substringBefore('(').trim()
        require(name.isNotEmpty()) { "No procedure name in '$procedureExpression'" }
        val call = if ('(' in expression) expression else "$expression()"

        val jdbcTemplate = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)
        val kinds = routineKinds(jdbcTemplate.jdbcTemplate, name)
        val sql = when {
            "p" in kinds -> "CALL $call"
            kinds.isNotEmpty() -> "SELECT $call"
            else -> throw IllegalArgumentException("No database procedure or function named '$name'")
        }
        logger.debug("Executing {} with {}", sql, params.values)
        jdbcTemplate.execute(sql, untyped(params), PreparedStatementCallback { it.execute() })
    }

    /** The kinds (p: procedure, f: function) of the visible routines with that name. */
    private fun routineKinds(jdbcTemplate: JdbcTemplate, name: String): Set<String> {
        val parts = name.split('.').map { part ->
            if (part.startsWith("\"") && part.endsWith("\"") && part.length >= 2) part.substring(1, part.length - 1)
            else part.lowercase(Locale.ROOT)
        }
        val rows = if (parts.size == 1) {
            jdbcTemplate.queryForList(
                "select p.prokind from pg_proc p where p.proname = ? and pg_function_is_visible(p.oid)",
                String::class.java, parts[0]
            )
        } else {
            jdbcTemplate.queryForList(
                "select p.prokind from pg_proc p join pg_namespace n on n.oid = p.pronamespace where n.nspname = ? and p.proname = ?",
                String::class.java, parts[parts.size - 2], parts.last()
            )
        }
        return rows.toSet()
    }

    private fun untyped(params: MapSqlParameterSource): MapSqlParameterSource {
        val result = MapSqlParameterSource()
        params.values.forEach { (name, value) ->
            val sqlType = params.getSqlType(name)
            val untypedValue = value is String || value is Number || value is Boolean || value is UUID
            if (sqlType == SqlTypeValue.TYPE_UNKNOWN && untypedValue) {
                result.addValue(name, if (value is BigDecimal) value.toPlainString() else value.toString(), Types.OTHER)
            } else {
                result.addValue(name, value, sqlType)
            }
        }
        return result
    }
}
