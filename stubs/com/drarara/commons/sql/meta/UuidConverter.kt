// Stand-in for the converter returned by the platform's SQLDialect.uuidConverter(): UUIDs to and from
// the dialect's column form (a native uuid value, or its 36-character string).
package com.drarara.commons.sql.meta

import java.nio.ByteBuffer
import java.util.UUID

class UuidConverter internal constructor(private val nativeUuid: Boolean) {

    fun convertToDB(value: UUID): Any? = if (nativeUuid) value else value.toString()

    /**
     * Reads a uuid, string or 16-byte value and returns it as [type] (UUID or String); null stays null.
     */
    fun <T> convertFromDB(dbValue: Any?, type: Class<T>): T? {
        val uuid = when (dbValue) {
            null -> return null
            is UUID -> dbValue
            is String -> UUID.fromString(dbValue.trim())
            is ByteArray -> {
                require(dbValue.size == 16) { "A binary UUID must have 16 bytes, got ${dbValue.size}" }
                ByteBuffer.wrap(dbValue).let { UUID(it.long, it.long) }
            }
            else -> throw IllegalArgumentException("Cannot convert ${dbValue.javaClass.name} to a UUID")
        }
        return when (type) {
            UUID::class.java -> type.cast(uuid)
            String::class.java -> type.cast(uuid.toString())
            else -> throw IllegalArgumentException("Unsupported UUID target type ${type.name}")
        }
    }
}
