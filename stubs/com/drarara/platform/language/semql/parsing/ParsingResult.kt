// Stand-in for the platform's ParsingResult: a parsed SemQL text, its syntax tree and its errors.
package com.drarara.platform.language.semql.parsing

import com.drarara.platform.language.semql.parsing.ast.LanguageElement

class ParsingResult<T : LanguageElement>(val text: String, val element: T?, val errors: List<String>) {
    fun hasErrors(): Boolean = errors.isNotEmpty() || element == null
}
