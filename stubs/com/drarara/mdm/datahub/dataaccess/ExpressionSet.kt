// Stand-in for the data hub's ExpressionSet: a set of SemQL select expressions (insertion order kept).
package com.drarara.mdm.datahub.dataaccess

class ExpressionSet private constructor(expressions: Set<String>) {

    val expressions: Set<String> = LinkedHashSet(expressions)

    operator fun contains(expression: String): Boolean = expression in expressions

    override fun equals(other: Any?): Boolean = other is ExpressionSet && other.expressions == expressions

    override fun hashCode(): Int = expressions.hashCode()

    override fun toString(): String = "ExpressionSet$expressions"

    companion object {
        @JvmField
        val EMPTY_EXPRESSION_SET: ExpressionSet = ExpressionSet(emptySet())

        @JvmStatic
        fun from(expressions: Set<String>): ExpressionSet = ExpressionSet(expressions)
    }
}
