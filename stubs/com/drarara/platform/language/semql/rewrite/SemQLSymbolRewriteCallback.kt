// Stand-in for the platform's rewrite-callback contract: gives the SemQL text that replaces each
// attribute reference when a parsed expression is printed back.
package com.drarara.platform.language.semql.rewrite

import com.drarara.platform.language.semql.parsing.ast.AttributeSpecExpr
import com.drarara.platform.language.semql.parsing.attributes.SemQLAttributeExpression

interface SemQLSymbolRewriteCallback {
    fun rewriteAttribute(attributeExpr: AttributeSpecExpr, semqlAttr: SemQLAttributeExpression): String
}
