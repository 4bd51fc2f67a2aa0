// Stand-in for the runtime model's SqlMappingUtil: the table column behind a view attribute.
package com.drarara.mdm.runtime.model.dataaccess.sqlmapping

import com.drarara.mdm.runtime.model.dataaccess.IViewAttribute

object SqlMappingUtil {

    fun hasTableColumn(viewAttribute: IViewAttribute<*>): Boolean = viewAttribute.tableColumn != null

    /** Throws IllegalArgumentException when the attribute has no table column. */
    fun tableColumn(viewAttribute: IViewAttribute<*>): String =
        viewAttribute.tableColumn
            ?: throw IllegalArgumentException("View attribute '${viewAttribute.name}' has no table column")
}
