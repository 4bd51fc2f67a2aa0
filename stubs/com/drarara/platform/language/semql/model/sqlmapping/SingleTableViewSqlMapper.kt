// Stand-in for the platform's SingleTableViewSqlMapper: a view over one table under a fixed alias,
// optionally restricted by a raw SQL filter on that table's columns. Each attribute is a column or a
// constant SQL expression.
package com.drarara.platform.language.semql.model.sqlmapping

import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName

class SingleTableViewSqlMapper(
    val tableName: String,
    val tableAlias: String,
    attributeMappers: Map<SemQLAttributeQualifiedName, AttributeSqlMapper>,
    val filter: String? = null
) : ViewSqlMapper {

    val attributeMappers: Map<SemQLAttributeQualifiedName, AttributeSqlMapper> = attributeMappers.toMap()

    /** How one attribute of the view is read. */
    sealed interface AttributeSqlMapper

    /** The attribute is a column of the view's table. */
    class TableColumnSqlMapper(val columnName: String) : AttributeSqlMapper

    /** The attribute is a constant SQL expression (already rendered for the database, e.g. 'SAFULL'). */
    class LiteralExpression(val sqlExpression: String) : AttributeSqlMapper
}
