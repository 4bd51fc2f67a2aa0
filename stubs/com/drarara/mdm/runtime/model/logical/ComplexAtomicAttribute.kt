// Stand-in for the runtime model's plain IComplexAtomicAttribute implementation.
package com.drarara.mdm.runtime.model.logical

import com.drarara.mdm.runtime.model.common.DataTypeInfo
import com.drarara.mdm.runtime.model.common.LogicalDataType
import com.drarara.mdm.runtime.model.dbschema.datatype.PhysicalDataType

class ComplexAtomicAttribute(
    override val complexAttribute: IComplexAttribute,
    override val name: String,
    override val physicalName: String,
    override val physicalType: PhysicalDataType,
    override val logicalType: LogicalDataType,
    override val length: Int? = null,
    override val precision: Int? = null,
    override val scale: Int? = null,
    override val isMultiValued: Boolean = false,
    override val lov: ILov? = null,
    override val userDefinedTypeName: String? = null,
    override val valueSeparator: String? = null
) : IComplexAtomicAttribute {

    override val qualifiedName: String
        get() = "${complexAttribute.name}.$name"

    override val dataTypeInfo: DataTypeInfo
        get() = DataTypeInfo(
            logicalDataType = logicalType,
            length = length,
            precision = precision,
            scale = scale,
            lov = lov,
            multiValued = isMultiValued,
            valueSeparator = valueSeparator
        )

    override fun toString(): String = "ComplexAtomicAttribute[$qualifiedName]"
}
