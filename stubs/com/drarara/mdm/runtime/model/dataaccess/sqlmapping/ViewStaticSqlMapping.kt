// Stand-in for the runtime model's ViewStaticSqlMapping: a view read from one table, each attribute from
// a column of that table.
package com.drarara.mdm.runtime.model.dataaccess.sqlmapping

class ViewStaticSqlMapping(
    val tableName: String,
    private val attributeMappings: Map<String, AttributeSqlMapping>
) : IViewSqlMapping {

    /** The mapping of the attribute; an unknown attribute has no column. */
    fun getAttributeMapping(attributeName: String): AttributeSqlMapping =
        attributeMappings[attributeName] ?: AttributeSqlMapping(null)
}
