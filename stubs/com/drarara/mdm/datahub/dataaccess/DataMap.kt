// Stand-in for the data hub's DataMap: one result row, as an ordered map from SemQL expression text
// to its logical value.
package com.drarara.mdm.datahub.dataaccess

class DataMap private constructor(private val values: Map<String, Any?>) {

    operator fun get(key: String): Any? = values[key]

    fun asMap(): Map<String, Any?> = values

    /** Keeps only the given expressions, in this map's order. */
    fun withExpressions(expressions: ExpressionSet): DataMap =
        DataMap(values.filterKeys { it in expressions })

    override fun equals(other: Any?): Boolean = other is DataMap && other.values == values

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = "DataMap$values"

    companion object {
        @JvmStatic
        fun create(values: Map<String, Any?>): DataMap = DataMap(java.util.Collections.unmodifiableMap(LinkedHashMap(values)))
    }
}
