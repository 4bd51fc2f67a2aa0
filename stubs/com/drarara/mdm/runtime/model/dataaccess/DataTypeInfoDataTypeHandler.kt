// Stand-in for the runtime model's DataTypeInfoDataTypeHandler: the SemQL data-type handler that
// expresses SemQL scalar types as DataTypeInfo.
package com.drarara.mdm.runtime.model.dataaccess

import com.drarara.mdm.runtime.model.common.DataTypeInfo
import com.drarara.platform.language.semql.model.model.ScalarDataType
import com.drarara.platform.language.semql.type.DataTypeHandler

class DataTypeInfoDataTypeHandler : DataTypeHandler<DataTypeInfo> {

    override fun fromScalarDataType(scalarDataType: ScalarDataType): DataTypeInfo = when (scalarDataType) {
        is ScalarDataType.String -> DataTypeInfo.stringTypeInfo(scalarDataType.maxLength)
        ScalarDataType.UnlimitedString -> DataTypeInfo.longTextTypeInfo()
        ScalarDataType.ByteInteger -> DataTypeInfo.byteTypeInfo()
        ScalarDataType.ShortInteger -> DataTypeInfo.shortTypeInfo()
        ScalarDataType.Integer -> DataTypeInfo.integerTypeInfo()
        ScalarDataType.LongInteger -> DataTypeInfo.longTypeInfo()
        is ScalarDataType.Decimal -> DataTypeInfo.decimalTypeInfo(scalarDataType.precision, scalarDataType.scale)
        ScalarDataType.Boolean -> DataTypeInfo.booleanTypeInfo()
        ScalarDataType.Date -> DataTypeInfo.dateTypeInfo()
        is ScalarDataType.Timestamp -> DataTypeInfo.timestampTypeInfo(scalarDataType.precision)
        ScalarDataType.UUID -> DataTypeInfo.uuidTypeInfo()
        ScalarDataType.Binary -> DataTypeInfo.binaryTypeInfo()
    }
}
