// Stand-in for the runtime model's DataTypeInfo: the full data type of an attribute or of a SemQL
// expression (logical type, size, list of values, multi-valued flag). Kotlin on purpose: it is built
// with named arguments.
package com.drarara.mdm.runtime.model.common

import com.drarara.mdm.runtime.model.logical.ILov

class DataTypeInfo(
    logicalDataType: LogicalDataType,
    val length: Int? = null,
    val precision: Int? = null,
    val scale: Int? = null,
    val lov: ILov? = null,
    val multiValued: Boolean = false,
    val valueSeparator: String? = null
) {
    val logicalType: LogicalDataType = logicalDataType

    override fun equals(other: Any?): Boolean =
        other is DataTypeInfo &&
            logicalType == other.logicalType &&
            length == other.length &&
            precision == other.precision &&
            scale == other.scale &&
            lov == other.lov &&
            multiValued == other.multiValued &&
            valueSeparator == other.valueSeparator

    override fun hashCode(): Int =
        listOf(logicalType, length, precision, scale, lov, multiValued, valueSeparator).hashCode()

    override fun toString(): String =
        "DataTypeInfo(logicalType=$logicalType, length=$length, precision=$precision, scale=$scale, " +
            "lov=$lov, multiValued=$multiValued, valueSeparator=$valueSeparator)"

    companion object {
        // Sizes are nullable so that the nullable sizes of SemQL scalar types can be passed on as they are.
        @JvmStatic
        fun stringTypeInfo(maxLength: Int?): DataTypeInfo = DataTypeInfo(LogicalDataType.STRING, length = maxLength)

        @JvmStatic
        fun longTextTypeInfo(): DataTypeInfo = DataTypeInfo(LogicalDataType.LONG_TEXT)

        @JvmStatic
        fun byteTypeInfo(): DataTypeInfo = DataTypeInfo(LogicalDataType.BYTE_INTEGER)

        @JvmStatic
        fun shortTypeInfo(): DataTypeInfo = DataTypeInfo(LogicalDataType.SHORT_INTEGER)

        @JvmStatic
        fun integerTypeInfo(): DataTypeInfo = DataTypeInfo(LogicalDataType.INTEGER)

        @JvmStatic
        fun longTypeInfo(): DataTypeInfo = DataTypeInfo(LogicalDataType.LONG_INTEGER)

        @JvmStatic
        fun decimalTypeInfo(precision: Int?, scale: Int?): DataTypeInfo =
            DataTypeInfo(LogicalDataType.DECIMAL, precision = precision, scale = scale)

        @JvmStatic
        fun booleanTypeInfo(): DataTypeInfo = DataTypeInfo(LogicalDataType.BOOLEAN)

        @JvmStatic
        fun dateTypeInfo(): DataTypeInfo = DataTypeInfo(LogicalDataType.DATE)

        @JvmStatic
        fun timestampTypeInfo(precision: Int?): DataTypeInfo =
            DataTypeInfo(LogicalDataType.TIMESTAMP, precision = precision)

        @JvmStatic
        fun uuidTypeInfo(): DataTypeInfo = DataTypeInfo(LogicalDataType.UUID)

        @JvmStatic
        fun binaryTypeInfo(): DataTypeInfo = DataTypeInfo(LogicalDataType.BINARY)
    }
}
