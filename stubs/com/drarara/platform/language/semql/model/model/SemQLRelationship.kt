// Stand-in for the platform's SemQLRelationship: a named relationship between a left and a right
// view, each side with its cardinality.
package com.drarara.platform.language.semql.model.model

data class SemQLRelationship(val name: Name, val left: RelSide, val right: RelSide) {

    /** A relationship name with value equality; toString gives the raw name. */
    data class Name(val value: String) {
        override fun toString(): String = value
    }

    /** One end of a relationship: the view and how many of its rows match one row of the other end. */
    data class RelSide(val view: SemQLView.Name, val cardinality: Cardinality) {

        val isToMany: Boolean get() = cardinality.toMany

        override fun toString(): String = "$cardinality($view)"

        enum class Cardinality(val toMany: Boolean) {
            EXACTLY_ONE(false), ZERO_OR_ONE(false), ZERO_OR_MORE(true), ONE_OR_MORE(true)
        }

        companion object {
            fun exactlyOne(view: SemQLView.Name) = RelSide(view, Cardinality.EXACTLY_ONE)
            fun zeroOrOne(view: SemQLView.Name) = RelSide(view, Cardinality.ZERO_OR_ONE)
            fun zeroOrMore(view: SemQLView.Name) = RelSide(view, Cardinality.ZERO_OR_MORE)
            fun oneOrMore(view: SemQLView.Name) = RelSide(view, Cardinality.ONE_OR_MORE)

            fun exactlyOne(view: String) = exactlyOne(SemQLView.Name(view))
            fun zeroOrOne(view: String) = zeroOrOne(SemQLView.Name(view))
            fun zeroOrMore(view: String) = zeroOrMore(SemQLView.Name(view))
            fun oneOrMore(view: String) = oneOrMore(SemQLView.Name(view))
        }
    }
}
