// Stand-in for the platform's RelationshipNavigationDirection: which end of a relationship a
// navigation attribute leads to.
package com.drarara.platform.language.semql.model.model

enum class RelationshipNavigationDirection {
    /** From the relationship's left view to its right view. */
    LEFT_TO_RIGHT,
    /** From the relationship's right view to its left view. */
    RIGHT_TO_LEFT
}
