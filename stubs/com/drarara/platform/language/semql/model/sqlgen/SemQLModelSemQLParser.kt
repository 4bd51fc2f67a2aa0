// Stand-in for the platform's SemQLModelSemQLParser: parses SemQL expressions on a view of a SemQL
// model and resolves their attribute paths through groupings and relationship navigations. Syntax
// and resolution errors are reported in the ParsingResult, not thrown.
package com.drarara.platform.language.semql.model.sqlgen

import com.drarara.platform.language.semql.model.attrprovider.SemQLModelAttributeExpression.ModelAttribute
import com.drarara.platform.language.semql.model.attrprovider.SemQLModelAttributeExpression.NavigationStep
import com.drarara.platform.language.semql.model.model.RelationshipNavigationDirection
import com.drarara.platform.language.semql.model.model.SemQLAttribute
import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName
import com.drarara.platform.language.semql.model.model.SemQLModel
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.parsing.ParsingResult
import com.drarara.platform.language.semql.parsing.SemQLAttributeResolver
import com.drarara.platform.language.semql.parsing.SemQLExpressionParser
import com.drarara.platform.language.semql.parsing.SemQLSyntaxException
import com.drarara.platform.language.semql.parsing.ast.LanguageElement
import com.drarara.platform.language.semql.parsing.attributes.SemQLAttributeExpression

class SemQLModelSemQLParser(val model: SemQLModel) {

    fun parseExpression(view: SemQLView.Name, semQL: String): ParsingResult<out LanguageElement> {
        val semQLView = model.findView(view)
            ?: return ParsingResult(semQL, null, listOf("Unknown SemQL view '$view'"))
        return try {
            ParsingResult(semQL, SemQLExpressionParser(semQL, ModelResolver()).parse(semQLView), emptyList())
        } catch (e: SemQLSyntaxException) {
            ParsingResult(semQL, null, listOf("${e.message} in [$semQL] on view '$view'"))
        }
    }

    private inner class ModelResolver : SemQLAttributeResolver<SemQLView> {

        override fun resolveValue(scope: SemQLView, path: List<String>, text: String): SemQLAttributeExpression {
            val resolved = resolvePath(scope, path, text)
            resolved.navigationSteps.firstOrNull { it.toMany }?.let {
                throw SemQLSyntaxException("'${it.path}' leads to several records: use any ${it.path} have (...)")
            }
            when (val attribute = resolved.semQLAttribute) {
                is SemQLAttribute.NavigateRelationshipAttribute ->
                    throw SemQLSyntaxException("'$text' is a relationship navigation, not a value")
                is SemQLAttribute.GroupingAttribute -> if (!attribute.hasScalarValue()) {
                    throw SemQLSyntaxException("'$text' is a group of attributes, not a value")
                }
                is SemQLAttribute.ScalarLeafAttribute -> Unit
            }
            return resolved
        }

        override fun resolveNavigation(scope: SemQLView, path: List<String>, text: String): Pair<SemQLAttributeExpression, SemQLView> {
            val resolved = resolvePath(scope, path, text)
            if (resolved.semQLAttribute !is SemQLAttribute.NavigateRelationshipAttribute) {
                throw SemQLSyntaxException("'$text' is not a relationship navigation")
            }
            resolved.navigationSteps.dropLast(1).firstOrNull { it.toMany }?.let {
                throw SemQLSyntaxException("'${it.path}' leads to several records: only the last navigation of an any path may")
            }
            val navigatedView = model.findView(resolved.navigationSteps.last().targetView)!!
            return resolved to navigatedView
        }

        /**
         * Walks the path from the scope's view. Groupings go one level down in the same view, and
         * navigations (all but the last segment, or the last one itself) move to the target view.
         */
        private fun resolvePath(scope: SemQLView, path: List<String>, text: String): ModelAttribute {
            var view = scope
            var container: (String) -> SemQLAttribute? = view::findAttribute
            val pathInView = mutableListOf<String>()
            val fullPath = mutableListOf<String>()
            val steps = mutableListOf<NavigationStep>()
            path.forEachIndexed { index, segment ->
                val attribute = container(segment)
                    ?: throw SemQLSyntaxException(
                        "Unknown attribute '$segment' " +
                                if (pathInView.isEmpty()) "in view '${view.name}'" else "in '${pathInView.joinToString(".")}' of view '${view.name}'"
                    )
                val name = attribute.name.value
                pathInView += name
                fullPath += name
                val last = index == path.size - 1
                when (attribute) {
                    is SemQLAttribute.NavigateRelationshipAttribute -> {
                        val step = navigationStep(view, attribute, fullPath.joinToString("."))
                        steps += step
                        if (!last) {
                            view = model.findView(step.targetView)!!
                            container = view::findAttribute
                            pathInView.clear()
                        }
                    }
                    is SemQLAttribute.GroupingAttribute -> if (!last) container = attribute::findAttribute
                    is SemQLAttribute.ScalarLeafAttribute -> if (!last) {
                        throw SemQLSyntaxException("'$name' is a scalar attribute and has no '${path[index + 1]}'")
                    }
                }
                if (last) {
                    val pathToViewSegments = fullPath.dropLast(pathInView.size)
                    return ModelAttribute(
                        semQLText = text,
                        semQLAttribute = attribute,
                        viewName = view.name,
                        attributeName = pathInView.joinToString("."),
                        qualifiedName = SemQLAttributeQualifiedName(pathInView.toTypedArray()),
                        pathToView = pathToViewSegments.joinToString("."),
                        navigationSteps = steps.toList()
                    )
                }
            }
            throw SemQLSyntaxException("Empty attribute path")
        }

        private fun navigationStep(
            view: SemQLView,
            attribute: SemQLAttribute.NavigateRelationshipAttribute,
            path: String
        ): NavigationStep {
            val relationship = model.findRelationship(attribute.getRelationshipName())
                ?: throw SemQLSyntaxException("Unknown relationship '${attribute.getRelationshipName()}' for '$path'")
            val (source, target) = when (attribute.direction) {
                RelationshipNavigationDirection.LEFT_TO_RIGHT -> relationship.left to relationship.right
                RelationshipNavigationDirection.RIGHT_TO_LEFT -> relationship.right to relationship.left
            }
            if (source.view != view.name) {
                throw SemQLSyntaxException("Relationship '${relationship.name}' does not start from view '${view.name}' for '$path'")
            }
            if (model.findView(target.view) == null) {
                throw SemQLSyntaxException("'$path' leads to view '${target.view}', which is not in the model")
            }
            return NavigationStep(path, attribute, relationship, source.view, target.view, target.isToMany)
        }
    }
}
