// Stand-in for the runtime model's plain IView implementation: a view read from one table, its SQL
// mapping derived from the table columns of its attributes.
package com.drarara.mdm.runtime.model.dataaccess

import com.drarara.mdm.runtime.model.common.IAttribute
import com.drarara.mdm.runtime.model.dataaccess.sqlmapping.AttributeSqlMapping
import com.drarara.mdm.runtime.model.dataaccess.sqlmapping.IViewSqlMapping
import com.drarara.mdm.runtime.model.dataaccess.sqlmapping.ViewStaticSqlMapping

class View(
    tableName: String,
    override val attributes: List<IViewAttribute<out IAttribute>>,
    /** Names of the attributes making up a record id. */
    idAttributeNames: Collection<String>
) : IView {

    override val idViewAttributes: Collection<IViewAttribute<out IAttribute>> =
        idAttributeNames.map { idName ->
            attributes.firstOrNull { it.name == idName }
                ?: throw IllegalArgumentException("View on '$tableName' has no attribute '$idName'")
        }

    override val sqlMapping: IViewSqlMapping =
        ViewStaticSqlMapping(tableName, attributes.associate { it.name to AttributeSqlMapping(it.tableColumn) })
}
