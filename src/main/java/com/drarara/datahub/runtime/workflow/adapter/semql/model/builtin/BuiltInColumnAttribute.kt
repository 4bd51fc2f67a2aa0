/*
 * Describes a built-in column by name, physical name, and physical and logical type, with optional
 * length, precision and scale that stay null unless given. Every instance is single-valued, with
 * no list of values, no user-defined type name and no value separator. The dataTypeInfo getter
 * combines these fixed values with the logical type and sizes.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin

import com.drarara.mdm.runtime.model.builtin.IBuiltInColumnAttribute
import com.drarara.mdm.runtime.model.common.DataTypeInfo
import com.drarara.mdm.runtime.model.common.LogicalDataType
import com.drarara.mdm.runtime.model.dbschema.datatype.PhysicalDataType
import com.drarara.mdm.runtime.model.logical.ILov

class BuiltInColumnAttribute(
    override val name: String,
    override val physicalName: String,
    override val physicalType: PhysicalDataType,
    override val logicalType: LogicalDataType,
    override val length: Int? = null,
    override val precision: Int? = null,
    override val scale: Int? = null
) : IBuiltInColumnAttribute {

    /**
     * These four fixed values feed dataTypeInfo, so every instance reports a single-valued type
     * with no list of values.
     */
    override val isMultiValued: Boolean = false
    override val lov: ILov? = null
    override val userDefinedTypeName: String? = null
    override val valueSeparator: String? = null


    /**
     * Built anew on each read from the current fields; physicalName and physicalType play no part
     * in it.
     */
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

    /**
     * Leaves out logicalType and the fixed fields, so two instances differing only there print the
     * same.
     */
    override fun toString(): String {
        return "BuiltInColumnAttribute [name=$name, physicalName=$physicalName, physicalType=$physicalType, length=$length, precision=$precision, scale=$scale]"
    }
}
