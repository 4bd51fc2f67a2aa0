// Stand-in for the platform's LoadId: the numeric id of a data load (a data set), as a value object
// that binds itself as a JDBC BIGINT parameter.
package com.drarara.mdm.core.domain

import org.springframework.jdbc.core.SqlTypeValue
import java.math.BigDecimal
import java.math.BigInteger
import java.sql.PreparedStatement

class LoadId private constructor(private val value: Long) : SqlTypeValue {

    fun longValue(): Long = value

    fun toLong(): Long = value

    override fun setTypeValue(ps: PreparedStatement, paramIndex: Int, sqlType: Int, typeName: String?) {
        ps.setLong(paramIndex, value)
    }

    override fun equals(other: Any?): Boolean = other is LoadId && other.value == value

    override fun hashCode(): Int = value.hashCode()

    /** The bare number, as it is pasted into filter expressions. */
    override fun toString(): String = value.toString()

    companion object {
        /** Throws ArithmeticException when the number has a fraction or does not fit a Long. */
        @JvmStatic
        fun valueOf(n: Number): LoadId = LoadId(
            when (n) {
                is BigDecimal -> n.longValueExact()
                is BigInteger -> n.longValueExact()
                else -> n.toLong()
            }
        )
    }
}
