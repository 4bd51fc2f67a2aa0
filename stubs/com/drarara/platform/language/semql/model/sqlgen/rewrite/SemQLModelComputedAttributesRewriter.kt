// Stand-in for the platform's SemQLModelComputedAttributesRewriter: replaces references to computed
// attributes (foreign display names, complex attributes read as a whole) by their SemQL rewrites,
// prefixed with the reference's navigation path.
package com.drarara.platform.language.semql.model.sqlgen.rewrite

import com.drarara.platform.language.semql.model.attrprovider.SemQLModelAttributeExpression
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.model.sqlgen.SemQLModelSemQLParser
import com.drarara.platform.language.semql.model.sqlmapping.ComputedAttributesRewrites
import com.drarara.platform.language.semql.parsing.ast.AttributeSpecExpr
import com.drarara.platform.language.semql.parsing.attributes.SemQLAttributeExpression
import com.drarara.platform.language.semql.rewrite.DefaultSemQLSymbolRewriteCallbck
import com.drarara.platform.language.semql.rewrite.PrefixingWithViewPathRewriteCallback
import com.drarara.platform.language.semql.rewrite.SemQLRewriteUtil

class SemQLModelComputedAttributesRewriter(
    private val rewrites: Map<SemQLView.Name, ComputedAttributesRewrites>,
    private val parser: SemQLModelSemQLParser
) {
    /**
     * The SemQL text with every computed attribute replaced, in parentheses. A rewrite may itself
     * hold computed attributes, so the text is rewritten again until none is left.
     */
    fun rewrite(view: SemQLView.Name, semQL: String): String {
        var text = semQL
        repeat(MAX_PASSES) {
            val result = parser.parseExpression(view, text)
            require(!result.hasErrors()) { "Invalid SemQL: ${result.errors.joinToString("; ")}" }
            var replaced = false
            val rewritten = SemQLRewriteUtil.rewriteSemQL(result, object : DefaultSemQLSymbolRewriteCallbck() {
                override fun rewriteAttribute(attributeExpr: AttributeSpecExpr, semqlAttr: SemQLAttributeExpression): String {
                    val modelAttribute = semqlAttr as? SemQLModelAttributeExpression.ModelAttribute
                        ?: return super.rewriteAttribute(attributeExpr, semqlAttr)
                    val rewrite = rewrites[modelAttribute.viewName]?.rewriteOf(modelAttribute.qualifiedName)
                        ?: return super.rewriteAttribute(attributeExpr, semqlAttr)
                    replaced = true
                    return "(" + relativeTo(modelAttribute, rewrite) + ")"
                }
            })
            if (!replaced) {
                return rewritten
            }
            text = rewritten
        }
        throw IllegalArgumentException("Computed attributes nest deeper than $MAX_PASSES levels in [$semQL] on view '$view'")
    }

    /** The rewrite is relative to the attribute's own view; it gets the path that leads there. */
    private fun relativeTo(modelAttribute: SemQLModelAttributeExpression.ModelAttribute, rewrite: String): String {
        if (modelAttribute.pathToView.isEmpty()) {
            return rewrite
        }
        val parsedRewrite = parser.parseExpression(modelAttribute.viewName, rewrite)
        require(!parsedRewrite.hasErrors()) {
            "Invalid rewrite of ${modelAttribute.viewName}.${modelAttribute.attributeName}: ${parsedRewrite.errors.joinToString("; ")}"
        }
        return SemQLRewriteUtil.rewriteSemQL(parsedRewrite, PrefixingWithViewPathRewriteCallback(modelAttribute.pathToView + "."))
    }

    private companion object {
        const val MAX_PASSES = 16
    }
}
