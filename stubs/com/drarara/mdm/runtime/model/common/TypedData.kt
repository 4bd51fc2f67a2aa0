// Stand-in for the runtime model's TypedData: a raw value together with its logical type, used as a
// SemQL/SQL binding value.
package com.drarara.mdm.runtime.model.common

import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.util.Date
import java.util.UUID

data class TypedData(
    val value: Any?,
    val logicalType: LogicalDataType?
) {
    companion object {
        /**
         * Wraps each value with the logical type of its Java class. A null value, or a value of an
         * unknown class, gets a null type.
         */
        @JvmStatic
        fun toTypedMap(values: Map<String, Any?>): Map<String, TypedData> =
            values.mapValues { (_, value) -> TypedData(value, logicalTypeOf(value)) }

        private fun logicalTypeOf(value: Any?): LogicalDataType? = when (value) {
            null -> null
            is String -> LogicalDataType.STRING
            is Boolean -> LogicalDataType.BOOLEAN
            is Byte -> LogicalDataType.BYTE_INTEGER
            is Short -> LogicalDataType.SHORT_INTEGER
            is Int -> LogicalDataType.INTEGER
            is Long, is BigInteger -> LogicalDataType.LONG_INTEGER
            is BigDecimal, is Double, is Float -> LogicalDataType.DECIMAL
            is java.sql.Timestamp, is Instant, is LocalDateTime, is OffsetDateTime, is ZonedDateTime -> LogicalDataType.TIMESTAMP
            is java.sql.Date, is LocalDate -> LogicalDataType.DATE
            is Date -> LogicalDataType.TIMESTAMP
            is UUID -> LogicalDataType.UUID
            is ByteArray -> LogicalDataType.BINARY
            else -> null
        }
    }
}
