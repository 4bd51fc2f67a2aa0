// Stand-in for the platform's PrefixingWithViewPathRewriteCallback: prefixes every attribute
// reference of the expression's view with a navigation path, e.g. ADDRESS.CITY becomes
// CUSTOMER.ADDRESS.CITY. References inside an any ... have (...) condition are relative to the
// navigated view and are left as they are.
package com.drarara.platform.language.semql.rewrite

import com.drarara.platform.language.semql.parsing.ast.AttributeSpecExpr
import com.drarara.platform.language.semql.parsing.attributes.SemQLAttributeExpression

class PrefixingWithViewPathRewriteCallback(private val prefix: String) : DefaultSemQLSymbolRewriteCallbck() {
    override fun rewriteAttribute(attributeExpr: AttributeSpecExpr, semqlAttr: SemQLAttributeExpression): String =
        if (attributeExpr.scopeLevel == 0) prefix + super.rewriteAttribute(attributeExpr, semqlAttr)
        else super.rewriteAttribute(attributeExpr, semqlAttr)
}
