// Stand-in for the data hub's FilterCondition: a SemQL boolean condition on an entity view, with its
// typed named bindings. Value equality.
package com.drarara.mdm.datahub.dataaccess

import com.drarara.mdm.runtime.model.common.TypedData

class FilterCondition private constructor(
    val condition: String,
    val bindings: Map<String, TypedData>
) {
    private val isTrue: Boolean get() = this === TRUE

    override fun equals(other: Any?): Boolean =
        other is FilterCondition && other.condition == condition && other.bindings == bindings

    override fun hashCode(): Int = 31 * condition.hashCode() + bindings.hashCode()

    override fun toString(): String = if (bindings.isEmpty()) condition else "$condition $bindings"

    companion object {
        /** Matches every record. */
        @JvmField
        val TRUE: FilterCondition = FilterCondition("1 = 1", emptyMap())

        @JvmStatic
        fun from(condition: String): FilterCondition = FilterCondition(condition, emptyMap())

        @JvmStatic
        fun from(condition: String, bindings: Map<String, TypedData>): FilterCondition =
            FilterCondition(condition, bindings.toMap())

        /**
         * The conjunction of the conditions; TRUE operands are dropped, and the bindings are
         * merged (a later condition's value wins on a shared name).
         */
        @JvmStatic
        fun and(vararg conditions: FilterCondition): FilterCondition {
            val operands = conditions.filterNot { it.isTrue }
            return when (operands.size) {
                0 -> TRUE
                1 -> operands.single()
                else -> FilterCondition(
                    operands.joinToString(" and ") { "(${it.condition.trim()})" },
                    operands.fold(emptyMap()) { merged, it -> merged + it.bindings }
                )
            }
        }
    }
}
