// Stand-in for the runtime model's IColumnAttribute: an attribute stored in one physical column, with
// its logical and physical types. Kotlin on purpose: the module overrides these members as `override val`.
package com.drarara.mdm.runtime.model.common

import com.drarara.mdm.runtime.model.dbschema.datatype.PhysicalDataType
import com.drarara.mdm.runtime.model.logical.ILov

interface IColumnAttribute : IAttribute {
    override val name: String
    val physicalName: String
    val physicalType: PhysicalDataType
    val logicalType: LogicalDataType
    val length: Int?
    val precision: Int?
    val scale: Int?
    val isMultiValued: Boolean
    val lov: ILov?
    val userDefinedTypeName: String?
    val valueSeparator: String?
    val dataTypeInfo: DataTypeInfo
}
