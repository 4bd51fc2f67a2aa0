// Stand-in for the platform's SemQLRewriteUtil: prints a parsed SemQL expression back as text,
// replacing each attribute reference with what the callback returns. Everything else is kept as
// written.
package com.drarara.platform.language.semql.rewrite

import com.drarara.platform.language.semql.parsing.ParsingResult
import com.drarara.platform.language.semql.parsing.ast.AttributeSpecExpr
import com.drarara.platform.language.semql.parsing.ast.LanguageElement

object SemQLRewriteUtil {

    /** A result with errors has no tree to rewrite: its text comes back unchanged. */
    fun rewriteSemQL(result: ParsingResult<out LanguageElement>, callback: SemQLSymbolRewriteCallback): String {
        val root = result.element
        if (result.hasErrors() || root == null) {
            return result.text
        }
        val text = result.text
        val rewritten = StringBuilder()
        var copied = 0
        root.descendantsAndSelf()
            .filterIsInstance<AttributeSpecExpr>()
            .sortedBy { it.start }
            .forEach { attributeExpr ->
                rewritten.append(text, copied, attributeExpr.start)
                rewritten.append(callback.rewriteAttribute(attributeExpr, attributeExpr.attribute))
                copied = attributeExpr.end
            }
        rewritten.append(text, copied, text.length)
        return rewritten.toString()
    }
}
