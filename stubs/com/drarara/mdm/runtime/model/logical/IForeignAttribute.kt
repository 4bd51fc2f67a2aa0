// Stand-in for the runtime model's IForeignAttribute: the foreign-key attribute of a reference, stored
// in the F_<role> column (and FP_/FS_ columns for fuzzy-matched targets).
package com.drarara.mdm.runtime.model.logical

import com.drarara.mdm.runtime.model.common.IAttribute
import com.drarara.mdm.runtime.model.common.IColumnAttribute

interface IForeignAttribute : IAttribute {
    val toRolePhysicalName: String

    /** The primary key of the referenced entity. */
    val referencedPKAttribute: IColumnAttribute

    /** The referenced entity. */
    val toEntity: IEntity
}
