// Stand-in for the platform's DefaultSemQLSymbolRewriteCallbck (name as the platform spells it):
// leaves every attribute reference as written.
package com.drarara.platform.language.semql.rewrite

import com.drarara.platform.language.semql.parsing.ast.AttributeSpecExpr
import com.drarara.platform.language.semql.parsing.attributes.SemQLAttributeExpression

open class DefaultSemQLSymbolRewriteCallbck : SemQLSymbolRewriteCallback {
    override fun rewriteAttribute(attributeExpr: AttributeSpecExpr, semqlAttr: SemQLAttributeExpression): String =
        semqlAttr.semQLText
}
