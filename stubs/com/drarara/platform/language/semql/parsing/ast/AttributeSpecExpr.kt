// Stand-in for the platform's AttributeSpecExpr: an attribute reference (a dotted path) in a parsed
// SemQL expression, with its resolved meaning.
package com.drarara.platform.language.semql.parsing.ast

import com.drarara.platform.language.semql.parsing.attributes.SemQLAttributeExpression

class AttributeSpecExpr(
    start: Int,
    end: Int,
    /** The path segments as written. */
    val path: List<String>,
    /** What the path resolves to in the model. */
    val attribute: SemQLAttributeExpression,
    /**
     * 0 for a reference relative to the parsed expression's view; 1 and more inside the condition
     * of an `any ... have (...)`, where references are relative to the navigated view.
     */
    val scopeLevel: Int
) : LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = emptyList()

    override fun toString(): String = path.joinToString(".")
}
