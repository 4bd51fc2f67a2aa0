// Stand-in for the platform's DualSqlMapper: a one-row view with no table behind it; each mapped
// attribute is a raw SQL expression (here, named bind parameters).
package com.drarara.platform.language.semql.model.sqlmapping

import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName

class DualSqlMapper(expressions: Map<SemQLAttributeQualifiedName, String>) : ViewSqlMapper {
    val expressions: Map<SemQLAttributeQualifiedName, String> = expressions.toMap()
}
