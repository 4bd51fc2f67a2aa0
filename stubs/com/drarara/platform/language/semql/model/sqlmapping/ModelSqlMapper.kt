// Stand-in for the platform's ModelSqlMapper: the SQL mapping of every view and relationship of a
// SemQL model. Lookups are lazy, so mappings for views absent from the model are tolerated.
package com.drarara.platform.language.semql.model.sqlmapping

import com.drarara.platform.language.semql.model.model.SemQLModel
import com.drarara.platform.language.semql.model.model.SemQLRelationship
import com.drarara.platform.language.semql.model.model.SemQLView

class ModelSqlMapper(
    val model: SemQLModel,
    viewMappers: Map<SemQLView.Name, ViewSqlMapper>,
    relationshipMappers: Map<SemQLRelationship.Name, RelationshipSqlMapper>
) {
    val viewMappers: Map<SemQLView.Name, ViewSqlMapper> = viewMappers.toMap()
    val relationshipMappers: Map<SemQLRelationship.Name, RelationshipSqlMapper> = relationshipMappers.toMap()

    fun viewMapper(viewName: SemQLView.Name): ViewSqlMapper =
        viewMappers[viewName] ?: throw IllegalArgumentException("No SQL mapping for SemQL view '$viewName'")

    fun relationshipMapper(relationshipName: SemQLRelationship.Name): RelationshipSqlMapper =
        relationshipMappers[relationshipName]
            ?: throw IllegalArgumentException("No SQL mapping for SemQL relationship '$relationshipName'")
}
