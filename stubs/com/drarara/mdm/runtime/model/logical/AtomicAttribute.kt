// Stand-in for the runtime model's plain IAtomicAttribute implementation.
package com.drarara.mdm.runtime.model.logical

import com.drarara.mdm.runtime.model.common.DataTypeInfo
import com.drarara.mdm.runtime.model.common.LogicalDataType
import com.drarara.mdm.runtime.model.dbschema.datatype.PhysicalDataType

class AtomicAttribute(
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
) : IAtomicAttribute {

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

    override fun toString(): String = "AtomicAttribute[$name]"
}
