// Stand-in for the platform's SqlTypedValue: a SQL parameter value with its JDBC type, and its
// conversion to a Spring MapSqlParameterSource.
package com.drarara.commons.sql

import org.springframework.jdbc.core.SqlTypeValue
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource

/**
 * A parameter value and its java.sql.Types code. [SqlTypeValue.TYPE_UNKNOWN] lets the driver pick
 * the type from the value.
 */
class SqlTypedValue(val value: Any?, val sqlType: Int) {

    companion object {
        @JvmStatic
        fun createForUnknownType(value: Any?): SqlTypedValue = SqlTypedValue(value, SqlTypeValue.TYPE_UNKNOWN)

        /**
         * Registers every entry under its key, with its value and SQL type.
         */
        @JvmStatic
        fun toMapSqlParameterSource(values: Map<String, SqlTypedValue>): MapSqlParameterSource {
            val parameterSource = MapSqlParameterSource()
            values.forEach { (name, typedValue) -> parameterSource.addValue(name, typedValue.value, typedValue.sqlType) }
            return parameterSource
        }
    }
}
