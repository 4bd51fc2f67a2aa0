// Part of the SemQL stand-in: splits SemQL text into tokens.
package com.drarara.platform.language.semql.parsing

internal enum class SemQLTokenType { IDENTIFIER, STRING, NUMBER, BIND_PARAMETER, SYMBOL, END }

/** value: the identifier or bind parameter name, the unescaped string, the number or the symbol. */
internal class SemQLToken(val type: SemQLTokenType, val value: String, val start: Int, val end: Int) {
    fun isSymbol(symbol: String) = type == SemQLTokenType.SYMBOL && value == symbol

    fun isKeyword(keyword: String) = type == SemQLTokenType.IDENTIFIER && value.equals(keyword, ignoreCase = true)

    override fun toString(): String = if (type == SemQLTokenType.END) "end of text" else "'$value'"
}

internal class SemQLSyntaxException(message: String) : RuntimeException(message)

internal object SemQLLexer {

    private val TWO_CHAR_SYMBOLS = setOf("<>", "!=", "<=", ">=", "||")
    private const val ONE_CHAR_SYMBOLS = "(),.=<>+-*/"

    fun tokenize(text: String): List<SemQLToken> {
        val tokens = mutableListOf<SemQLToken>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                c.isWhitespace() -> i++
                text.startsWith("--", i) -> {
                    i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                }
                text.startsWith("/*", i) -> {
                    val close = text.indexOf("*/", i + 2)
                    if (close < 0) throw SemQLSyntaxException("Unterminated comment at position $i")
                    i = close + 2
                }
                c == '\'' -> {
                    val value = StringBuilder()
                    var j = i + 1
                    while (true) {
                        if (j >= text.length) throw SemQLSyntaxException("Unterminated string literal at position $i")
                        if (text[j] == '\'') {
                            if (j + 1 < text.length && text[j + 1] == '\'') {
                                value.append('\'')
                                j += 2
                                continue
                            }
                            break
                        }
                        value.append(text[j])
                        j++
                    }
                    tokens += SemQLToken(SemQLTokenType.STRING, value.toString(), i, j + 1)
                    i = j + 1
                }
                c == '"' -> {
                    val close = text.indexOf('"', i + 1)
                    if (close < 0) throw SemQLSyntaxException("Unterminated quoted name at position $i")
                    tokens += SemQLToken(SemQLTokenType.IDENTIFIER, text.substring(i + 1, close), i, close + 1)
                    i = close + 1
                }
                c.isDigit() || (c == '.' && i + 1 < text.length && text[i + 1].isDigit()) -> {
                    var j = i
                    while (j < text.length && text[j].isDigit()) j++
                    if (j < text.length && text[j] == '.' && j + 1 < text.length && text[j + 1].isDigit()) {
                        j++
                        while (j < text.length && text[j].isDigit()) j++
                    }
                    if (j < text.length && (text[j] == 'e' || text[j] == 'E')) {
                        var k = j + 1
                        if (k < text.length && (text[k] == '+' || text[k] == '-')) k++
                        if (k < text.length && text[k].isDigit()) {
                            while (k < text.length && text[k].isDigit()) k++
                            j = k
                        }
                    }
                    tokens += SemQLToken(SemQLTokenType.NUMBER, text.substring(i, j), i, j)
                    i = j
                }
                c == ':' && i + 1 < text.length && isIdentifierStart(text[i + 1]) -> {
                    var j = i + 1
                    while (j < text.length && isIdentifierPart(text[j])) j++
                    tokens += SemQLToken(SemQLTokenType.BIND_PARAMETER, text.substring(i + 1, j), i, j)
                    i = j
                }
                isIdentifierStart(c) -> {
                    var j = i + 1
                    while (j < text.length && isIdentifierPart(text[j])) j++
                    tokens += SemQLToken(SemQLTokenType.IDENTIFIER, text.substring(i, j), i, j)
                    i = j
                }
                i + 1 < text.length && text.substring(i, i + 2) in TWO_CHAR_SYMBOLS -> {
                    tokens += SemQLToken(SemQLTokenType.SYMBOL, text.substring(i, i + 2), i, i + 2)
                    i += 2
                }
                c in ONE_CHAR_SYMBOLS -> {
                    tokens += SemQLToken(SemQLTokenType.SYMBOL, c.toString(), i, i + 1)
                    i++
                }
                else -> throw SemQLSyntaxException("Unexpected character '$c' at position $i")
            }
        }
        tokens += SemQLToken(SemQLTokenType.END, "", text.length, text.length)
        return tokens
    }

    private fun isIdentifierStart(c: Char) = c.isLetter() || c == '_'

    private fun isIdentifierPart(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$' || c == '#'
}
