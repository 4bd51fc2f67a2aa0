// Stand-in for the platform's SemQLAttribute: the attribute tree of a SemQL view (scalar leaves,
// groupings and relationship navigations).
package com.drarara.platform.language.semql.model.model

sealed class SemQLAttribute(val name: Name) {

    /** An attribute name with value equality; toString gives the raw name. */
    data class Name(val value: String) {
        override fun toString(): String = value
    }

    /** A scalar value, mapped to a column or an SQL expression by the view's mapper. */
    class ScalarLeafAttribute(name: Name, val scalarDataType: ScalarDataType) : SemQLAttribute(name) {
        constructor(name: String, scalarDataType: ScalarDataType) : this(Name(name), scalarDataType)

        override fun toString(): String = "ScalarLeafAttribute($name: $scalarDataType)"
    }

    /**
     * A group of sub-attributes reached with a dotted path. When scalarValueDataType is set, the
     * group can also be read as a whole (a complex attribute); that value is a computed attribute.
     */
    class GroupingAttribute(
        name: Name,
        attributes: List<SemQLAttribute>,
        val scalarValueDataType: ScalarDataType? = null
    ) : SemQLAttribute(name) {
        val attributes: List<SemQLAttribute> = attributes.toList()

        fun hasScalarValue(): Boolean = scalarValueDataType != null

        fun findAttribute(attributeName: String): SemQLAttribute? = SemQLView.findByName(attributes, attributeName)

        override fun toString(): String = "GroupingAttribute($name: $attributes)"
    }

    /** Follows a relationship of the model, in the given direction, to another view. */
    class NavigateRelationshipAttribute(
        name: Name,
        private val relationshipName: SemQLRelationship.Name,
        val direction: RelationshipNavigationDirection
    ) : SemQLAttribute(name) {
        constructor(name: String, relationshipName: SemQLRelationship.Name, direction: RelationshipNavigationDirection) :
                this(Name(name), relationshipName, direction)

        fun getRelationshipName(): SemQLRelationship.Name = relationshipName

        override fun toString(): String = "NavigateRelationshipAttribute($name: $relationshipName $direction)"
    }
}
