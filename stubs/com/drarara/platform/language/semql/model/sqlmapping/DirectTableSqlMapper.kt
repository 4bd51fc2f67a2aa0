// Stand-in for the platform's DirectTableSqlMapper: a view that is one whole table, each attribute
// one of its columns.
package com.drarara.platform.language.semql.model.sqlmapping

import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName

class DirectTableSqlMapper(
    val tableName: String,
    columns: Map<SemQLAttributeQualifiedName, String>
) : ViewSqlMapper {
    val columns: Map<SemQLAttributeQualifiedName, String> = columns.toMap()
}
