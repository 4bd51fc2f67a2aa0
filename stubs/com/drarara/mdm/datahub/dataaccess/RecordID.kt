// Stand-in for the data hub's RecordID: a record identifier, as id attribute names to values
// (e.g. {ID=7, LoadID=3}). Value equality; key order is kept.
package com.drarara.mdm.datahub.dataaccess

class RecordID private constructor(private val values: Map<String, Any>) {

    fun asMap(): Map<String, Any> = values

    override fun equals(other: Any?): Boolean = other is RecordID && other.values == values

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = "RecordID$values"

    companion object {
        /** Null values are not part of an id and are left out. */
        @JvmStatic
        fun create(values: Map<String, Any?>): RecordID {
            val idValues = LinkedHashMap<String, Any>()
            values.forEach { (name, value) -> if (value != null) idValues[name] = value }
            return RecordID(idValues)
        }
    }
}
