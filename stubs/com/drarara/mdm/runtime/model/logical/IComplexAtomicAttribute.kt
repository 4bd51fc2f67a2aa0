// Stand-in for the runtime model's IComplexAtomicAttribute: one column of a complex attribute.
package com.drarara.mdm.runtime.model.logical

import com.drarara.mdm.runtime.model.common.IColumnAttribute

interface IComplexAtomicAttribute : IColumnAttribute {
    /** The complex attribute owning this one. */
    val complexAttribute: IComplexAttribute

    /** The SemQL path of this sub-attribute, e.g. ADDRESS.CITY. */
    val qualifiedName: String
}
