// Stand-in for the platform's SemQLModelAttributeExpression: attribute references resolved against a
// SemQL model.
package com.drarara.platform.language.semql.model.attrprovider

import com.drarara.platform.language.semql.model.model.SemQLAttribute
import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName
import com.drarara.platform.language.semql.model.model.SemQLRelationship
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.parsing.attributes.SemQLAttributeExpression

sealed class SemQLModelAttributeExpression : SemQLAttributeExpression {

    /**
     * A path resolved to an attribute of a model view. For CurrentDataSet.Cust.ADDRESS.CITY on
     * StepInstance: viewName is the view reached by Cust, pathToView is "CurrentDataSet.Cust",
     * attributeName is "ADDRESS.CITY" and qualifiedName is [ADDRESS, CITY].
     */
    class ModelAttribute(
        override val semQLText: String,
        /** The model attribute the path ends on. */
        val semQLAttribute: SemQLAttribute,
        /** The view that owns the attribute. */
        val viewName: SemQLView.Name,
        /** The attribute's dotted name inside that view. */
        val attributeName: String,
        /** The attribute's path inside that view, as used by the view mappers. */
        val qualifiedName: SemQLAttributeQualifiedName,
        /** The dotted path from the expression's view to the owning view; empty at the root. */
        val pathToView: String,
        /** The relationship navigations followed from the expression's view, in order. */
        val navigationSteps: List<NavigationStep>
    ) : SemQLModelAttributeExpression() {
        override fun toString(): String = "ModelAttribute($semQLText -> $viewName.$attributeName)"
    }

    /** One relationship navigation of a path. */
    class NavigationStep(
        /** The path (model names) from the expression's view up to this navigation attribute. */
        val path: String,
        val attribute: SemQLAttribute.NavigateRelationshipAttribute,
        val relationship: SemQLRelationship,
        val sourceView: SemQLView.Name,
        val targetView: SemQLView.Name,
        /** Whether the target side of the relationship can hold several rows. */
        val toMany: Boolean
    )
}
