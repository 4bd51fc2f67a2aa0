// Stand-in for the runtime model's ColumnNames: physical column names of model attributes.
package com.drarara.mdm.runtime.model.dataaccess

import com.drarara.mdm.runtime.model.logical.IComplexAtomicAttribute

object ColumnNames {

    /** The column holding a sub-attribute of a complex attribute. */
    fun columnName(attribute: IComplexAtomicAttribute): String = attribute.physicalName
}
