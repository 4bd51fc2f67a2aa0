// Stand-in for the platform's ScalarDataType: the scalar types of SemQL attributes and expressions.
package com.drarara.platform.language.semql.model.model

sealed class ScalarDataType {
    data class String(val maxLength: kotlin.Int?) : ScalarDataType()
    object UnlimitedString : ScalarDataType() { override fun toString(): kotlin.String = "UnlimitedString" }
    object ByteInteger : ScalarDataType() { override fun toString(): kotlin.String = "ByteInteger" }
    object ShortInteger : ScalarDataType() { override fun toString(): kotlin.String = "ShortInteger" }
    object Integer : ScalarDataType() { override fun toString(): kotlin.String = "Integer" }
    object LongInteger : ScalarDataType() { override fun toString(): kotlin.String = "LongInteger" }
    data class Decimal(val precision: kotlin.Int?, val scale: kotlin.Int?) : ScalarDataType()
    object Boolean : ScalarDataType() { override fun toString(): kotlin.String = "Boolean" }
    object Date : ScalarDataType() { override fun toString(): kotlin.String = "Date" }
    data class Timestamp(val precision: kotlin.Int?) : ScalarDataType()
    object UUID : ScalarDataType() { override fun toString(): kotlin.String = "UUID" }
    object Binary : ScalarDataType() { override fun toString(): kotlin.String = "Binary" }
}
