// Stand-in for the platform's EquijoinRelationshipSqlMapper: joins the two views on equal attribute
// pairs; in each pair the first attribute belongs to the left view, the second to the right view.
package com.drarara.platform.language.semql.model.sqlmapping

import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName

class EquijoinRelationshipSqlMapper(
    attributePairs: List<Pair<SemQLAttributeQualifiedName, SemQLAttributeQualifiedName>>
) : RelationshipSqlMapper {
    val attributePairs: List<Pair<SemQLAttributeQualifiedName, SemQLAttributeQualifiedName>> = attributePairs.toList()
}
