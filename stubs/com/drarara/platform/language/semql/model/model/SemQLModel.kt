// Stand-in for the platform's SemQLModel: the catalogue of views and relationships that SemQL names
// are resolved against. Nothing is validated eagerly: a relationship may name a view that is absent.
package com.drarara.platform.language.semql.model.model

class SemQLModel(views: List<SemQLView>, relationships: List<SemQLRelationship>) {

    val views: List<SemQLView> = views.toList()
    val relationships: List<SemQLRelationship> = relationships.toList()

    private val viewsByName = this.views.associateBy { it.name }
    private val relationshipsByName = this.relationships.associateBy { it.name }

    fun findView(name: SemQLView.Name): SemQLView? = viewsByName[name]

    fun findRelationship(name: SemQLRelationship.Name): SemQLRelationship? = relationshipsByName[name]
}
