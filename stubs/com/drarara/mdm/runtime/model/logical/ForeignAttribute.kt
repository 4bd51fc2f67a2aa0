// Stand-in for the runtime model's plain IForeignAttribute implementation.
package com.drarara.mdm.runtime.model.logical

import com.drarara.mdm.runtime.model.common.IColumnAttribute

class ForeignAttribute(
    override val name: String,
    override val toRolePhysicalName: String,
    override val referencedPKAttribute: IColumnAttribute,
    override val toEntity: IEntity
) : IForeignAttribute {

    override fun toString(): String = "ForeignAttribute[$name]"
}
