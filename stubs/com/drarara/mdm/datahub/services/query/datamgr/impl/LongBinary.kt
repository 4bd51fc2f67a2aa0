// Stand-in for the data hub's LongBinary: a binary value read from the database.
package com.drarara.mdm.datahub.services.query.datamgr.impl

class LongBinary(val bytes: ByteArray?) {

    override fun equals(other: Any?): Boolean = other is LongBinary && other.bytes.contentEquals(bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = "LongBinary(${bytes?.size ?: 0} bytes)"
}
