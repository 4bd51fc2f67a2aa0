// Stand-in for the data hub's DataConversionUtil: converts a value read with JDBC into the Java value
// of its logical type.
package com.drarara.mdm.datahub.services.query.datamgr.impl

import com.drarara.commons.sql.meta.DBType
import com.drarara.mdm.runtime.model.common.LogicalDataType
import java.math.BigDecimal
import java.math.BigInteger
import java.nio.ByteBuffer
import java.sql.Blob
import java.sql.Clob
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import java.util.UUID

/**
 * Maps each logical type to one private reader, and each reader accepts several forms a driver may
 * return: Clob, Blob, ByteBuffer, java.time values, numbers or plain text. A form it cannot read,
 * such as an unknown boolean word, ends in IllegalArgumentException. Integer types narrow the
 * Number they get, so a text value "300" read as BYTE_INTEGER gives 44. The dbType argument is
 * never read.
 */
object DataConversionUtil {

    /**
     * LONG_TEXT gives a LongText, BINARY a LongBinary, DATE and TIMESTAMP a java.util.Date, the
     * integer types and DECIMAL a Number of the matching size, BOOLEAN a Boolean (from '1'/'0',
     * true/false, Y/N or a number), STRING a String and UUID a java.util.UUID. A null logical type
     * returns the value as read. Null stays null.
     */
    @JvmStatic
    fun dbToLogical(dbValue: Any?, logicalType: LogicalDataType?, @Suppress("UNUSED_PARAMETER") dbType: DBType): Any? {
        if (dbValue == null || logicalType == null) {
            return dbValue
        }
        return when (logicalType) {
            LogicalDataType.STRING -> asString(dbValue)
            LogicalDataType.LONG_TEXT -> LongText(asString(dbValue))
            LogicalDataType.BINARY -> LongBinary(asBytes(dbValue))
            LogicalDataType.BOOLEAN -> asBoolean(dbValue)
            LogicalDataType.BYTE_INTEGER -> asNumber(dbValue).toByte()
            LogicalDataType.SHORT_INTEGER -> asNumber(dbValue).toShort()
            LogicalDataType.INTEGER -> asNumber(dbValue).toInt()
            LogicalDataType.LONG_INTEGER -> asNumber(dbValue).toLong()
            LogicalDataType.DECIMAL -> asBigDecimal(dbValue)
            LogicalDataType.DATE, LogicalDataType.TIMESTAMP -> asDate(dbValue)
            LogicalDataType.UUID -> asUuid(dbValue)
            else -> dbValue
        }
    }

    private fun asString(value: Any): String = when (value) {
        is String -> value
        is Clob -> value.getSubString(1, value.length().toInt())
        is ByteArray -> String(value, Charsets.UTF_8)
        else -> value.toString()
    }

    private fun asBytes(value: Any): ByteArray = when (value) {
        is ByteArray -> value
        is Blob -> value.getBytes(1, value.length().toInt())
        is ByteBuffer -> ByteArray(value.remaining()).also { value.duplicate().get(it) }
        is String -> value.toByteArray(Charsets.UTF_8)
        else -> throw IllegalArgumentException("Cannot read ${value.javaClass.name} as binary")
    }

    private fun asBoolean(value: Any): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        else -> when (asString(value).trim().uppercase()) {
            "1", "TRUE", "T", "Y", "YES" -> true
            "0", "FALSE", "F", "N", "NO", "" -> false
            else -> throw IllegalArgumentException("Cannot read '$value' as a boolean")
        }
    }

    private fun asNumber(value: Any): Number = when (value) {
        is Number -> value
        is Boolean -> if (value) 1 else 0
        else -> BigDecimal(asString(value).trim())
    }

    private fun asBigDecimal(value: Any): BigDecimal = when (value) {
        is BigDecimal -> value
        is BigInteger -> BigDecimal(value)
        is Long, is Int, is Short, is Byte -> BigDecimal.valueOf((value as Number).toLong())
        is Number -> BigDecimal(value.toString())
        else -> BigDecimal(asString(value).trim())
    }

    private fun asDate(value: Any): Date = when (value) {
        is Date -> value
        is LocalDateTime -> java.sql.Timestamp.valueOf(value)
        is LocalDate -> java.sql.Date.valueOf(value)
        is OffsetDateTime -> Date.from(value.toInstant())
        is ZonedDateTime -> Date.from(value.toInstant())
        is Instant -> Date.from(value)
        is java.time.LocalTime -> Date.from(value.atDate(LocalDate.EPOCH).atZone(ZoneId.systemDefault()).toInstant())
        else -> throw IllegalArgumentException("Cannot read ${value.javaClass.name} as a date")
    }

    private fun asUuid(value: Any): UUID = when (value) {
        is UUID -> value
        is ByteArray -> ByteBuffer.wrap(value).let { UUID(it.long, it.long) }
        else -> UUID.fromString(asString(value).trim())
    }
}
