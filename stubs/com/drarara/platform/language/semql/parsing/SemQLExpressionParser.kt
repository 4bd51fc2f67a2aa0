// Part of the SemQL stand-in: a recursive-descent parser for SemQL expressions and conditions. Paths
// are resolved through a resolver, so the parser itself knows no model.
package com.drarara.platform.language.semql.parsing

import com.drarara.platform.language.semql.parsing.ast.AnyHaveExpr
import com.drarara.platform.language.semql.parsing.ast.AttributeSpecExpr
import com.drarara.platform.language.semql.parsing.ast.BetweenExpr
import com.drarara.platform.language.semql.parsing.ast.BinaryExpr
import com.drarara.platform.language.semql.parsing.ast.BindParameterExpr
import com.drarara.platform.language.semql.parsing.ast.CaseExpr
import com.drarara.platform.language.semql.parsing.ast.FunctionCallExpr
import com.drarara.platform.language.semql.parsing.ast.InListExpr
import com.drarara.platform.language.semql.parsing.ast.IsNullExpr
import com.drarara.platform.language.semql.parsing.ast.LanguageElement
import com.drarara.platform.language.semql.parsing.ast.NegateExpr
import com.drarara.platform.language.semql.parsing.ast.NotExpr
import com.drarara.platform.language.semql.parsing.ast.NullLiteralExpr
import com.drarara.platform.language.semql.parsing.ast.NumberLiteralExpr
import com.drarara.platform.language.semql.parsing.ast.ParenthesizedExpr
import com.drarara.platform.language.semql.parsing.ast.StringLiteralExpr
import com.drarara.platform.language.semql.parsing.attributes.SemQLAttributeExpression

/** Resolves attribute paths in a scope (the view that paths start from). */
internal interface SemQLAttributeResolver<S> {
    /** A path read as a value. Throws SemQLSyntaxException when it does not resolve to one. */
    fun resolveValue(scope: S, path: List<String>, text: String): SemQLAttributeExpression

    /**
     * The navigation path of an `any ... have`: its attribute, and the scope of the navigated view
     * for the condition. Throws SemQLSyntaxException when it does not end on a navigation.
     */
    fun resolveNavigation(scope: S, path: List<String>, text: String): Pair<SemQLAttributeExpression, S>
}

internal class SemQLExpressionParser<S>(private val text: String, private val resolver: SemQLAttributeResolver<S>) {

    private val tokens = SemQLLexer.tokenize(text)
    private var position = 0
    private var scope: S? = null
    private var scopeLevel = 0

    fun parse(rootScope: S): LanguageElement {
        scope = rootScope
        scopeLevel = 0
        val expression = parseOr()
        if (peek().type != SemQLTokenType.END) {
            throw SemQLSyntaxException("Unexpected ${peek()} at position ${peek().start}")
        }
        return expression
    }

    // -- tokens ---------------------------------------------------------------------------------

    private fun peek(offset: Int = 0): SemQLToken = tokens[minOf(position + offset, tokens.size - 1)]

    private fun next(): SemQLToken = tokens[position].also { if (position < tokens.size - 1) position++ }

    private fun previousEnd(): Int = tokens[position - 1].end

    private fun acceptKeyword(keyword: String): Boolean =
        if (peek().isKeyword(keyword)) { next(); true } else false

    private fun acceptSymbol(symbol: String): Boolean =
        if (peek().isSymbol(symbol)) { next(); true } else false

    private fun expectKeyword(keyword: String): SemQLToken =
        if (peek().isKeyword(keyword)) next()
        else throw SemQLSyntaxException("Expected ${keyword.uppercase()} but found ${peek()} at position ${peek().start}")

    private fun expectSymbol(symbol: String): SemQLToken =
        if (peek().isSymbol(symbol)) next()
        else throw SemQLSyntaxException("Expected '$symbol' but found ${peek()} at position ${peek().start}")

    private fun isReserved(token: SemQLToken) =
        token.type == SemQLTokenType.IDENTIFIER && token.value.uppercase() in KEYWORDS

    // -- conditions -----------------------------------------------------------------------------

    private fun parseOr(): LanguageElement {
        var left = parseAnd()
        while (acceptKeyword("OR")) {
            val right = parseAnd()
            left = BinaryExpr(left.start, right.end, "OR", left, right)
        }
        return left
    }

    private fun parseAnd(): LanguageElement {
        var left = parseNot()
        while (acceptKeyword("AND")) {
            val right = parseNot()
            left = BinaryExpr(left.start, right.end, "AND", left, right)
        }
        return left
    }

    private fun parseNot(): LanguageElement {
        val token = peek()
        if (token.isKeyword("NOT")) {
            next()
            val operand = parseNot()
            return NotExpr(token.start, operand.end, operand)
        }
        return parsePredicate()
    }

    private fun parsePredicate(): LanguageElement {
        if (peek().isKeyword("ANY") && peek(1).type == SemQLTokenType.IDENTIFIER && !isReserved(peek(1))) {
            return parseAnyHave()
        }
        val left = parseConcatenation()
        val token = peek()
        if (token.type == SemQLTokenType.SYMBOL && token.value in COMPARISONS) {
            next()
            val right = parseConcatenation()
            val operator = if (token.value == "!=") "<>" else token.value
            return BinaryExpr(left.start, right.end, operator, left, right)
        }
        if (acceptKeyword("IS")) {
            val negated = acceptKeyword("NOT")
            expectKeyword("NULL")
            return IsNullExpr(left.start, previousEnd(), left, negated)
        }
        val negated = token.isKeyword("NOT") &&
                (peek(1).isKeyword("LIKE") || peek(1).isKeyword("IN") || peek(1).isKeyword("BETWEEN"))
        if (negated) next()
        when {
            acceptKeyword("LIKE") -> {
                val right = parseConcatenation()
                return BinaryExpr(left.start, right.end, if (negated) "NOT LIKE" else "LIKE", left, right)
            }
            acceptKeyword("IN") -> {
                expectSymbol("(")
                val values = mutableListOf(parseConcatenation())
                while (acceptSymbol(",")) values += parseConcatenation()
                expectSymbol(")")
                return InListExpr(left.start, previousEnd(), left, values, negated)
            }
            acceptKeyword("BETWEEN") -> {
                val low = parseConcatenation()
                expectKeyword("AND")
                val high = parseConcatenation()
                return BetweenExpr(left.start, high.end, left, low, high, negated)
            }
        }
        return left
    }

    private fun parseAnyHave(): LanguageElement {
        val anyToken = expectKeyword("ANY")
        val (pathTokens, pathStart, pathEnd) = parsePathTokens()
        val pathText = text.substring(pathStart, pathEnd)
        val (attribute, navigatedScope) = resolver.resolveNavigation(scope!!, pathTokens, pathText)
        val navigation = AttributeSpecExpr(pathStart, pathEnd, pathTokens, attribute, scopeLevel)
        expectKeyword("HAVE")
        val open = expectSymbol("(")
        val outerScope = scope
        scope = navigatedScope
        scopeLevel++
        val inner = try {
            parseOr()
        } finally {
            scope = outerScope
            scopeLevel--
        }
        val close = expectSymbol(")")
        return AnyHaveExpr(anyToken.start, close.end, navigation, ParenthesizedExpr(open.start, close.end, inner))
    }

    // -- values ---------------------------------------------------------------------------------

    private fun parseConcatenation(): LanguageElement {
        var left = parseAdditive()
        while (acceptSymbol("||")) {
            val right = parseAdditive()
            left = BinaryExpr(left.start, right.end, "||", left, right)
        }
        return left
    }

    private fun parseAdditive(): LanguageElement {
        var left = parseMultiplicative()
        while (peek().isSymbol("+") || peek().isSymbol("-")) {
            val operator = next().value
            val right = parseMultiplicative()
            left = BinaryExpr(left.start, right.end, operator, left, right)
        }
        return left
    }

    private fun parseMultiplicative(): LanguageElement {
        var left = parseUnary()
        while (peek().isSymbol("*") || peek().isSymbol("/")) {
            val operator = next().value
            val right = parseUnary()
            left = BinaryExpr(left.start, right.end, operator, left, right)
        }
        return left
    }

    private fun parseUnary(): LanguageElement {
        val token = peek()
        if (token.isSymbol("-")) {
            next()
            val operand = parseUnary()
            return NegateExpr(token.start, operand.end, operand)
        }
        if (token.isSymbol("+")) {
            next()
            return parseUnary()
        }
        return parsePrimary()
    }

    private fun parsePrimary(): LanguageElement {
        val token = peek()
        return when (token.type) {
            SemQLTokenType.STRING -> { next(); StringLiteralExpr(token.start, token.end, token.value) }
            SemQLTokenType.NUMBER -> { next(); NumberLiteralExpr(token.start, token.end, token.value) }
            SemQLTokenType.BIND_PARAMETER -> { next(); BindParameterExpr(token.start, token.end, token.value) }
            SemQLTokenType.SYMBOL -> {
                if (!token.isSymbol("(")) {
                    throw SemQLSyntaxException("Unexpected ${token} at position ${token.start}")
                }
                next()
                val inner = parseOr()
                val close = expectSymbol(")")
                ParenthesizedExpr(token.start, close.end, inner)
            }
            SemQLTokenType.IDENTIFIER -> when {
                token.isKeyword("NULL") -> { next(); NullLiteralExpr(token.start, token.end) }
                token.isKeyword("CASE") -> parseCase()
                isReserved(token) -> throw SemQLSyntaxException("Unexpected ${token} at position ${token.start}")
                peek(1).isSymbol("(") -> parseFunctionCall()
                else -> {
                    val (pathTokens, pathStart, pathEnd) = parsePathTokens()
                    val pathText = text.substring(pathStart, pathEnd)
                    AttributeSpecExpr(pathStart, pathEnd, pathTokens, resolver.resolveValue(scope!!, pathTokens, pathText), scopeLevel)
                }
            }
            SemQLTokenType.END -> throw SemQLSyntaxException("Unexpected end of text")
        }
    }

    private fun parsePathTokens(): Triple<List<String>, Int, Int> {
        val first = next()
        if (first.type != SemQLTokenType.IDENTIFIER || isReserved(first)) {
            throw SemQLSyntaxException("Expected an attribute name but found $first at position ${first.start}")
        }
        val segments = mutableListOf(first.value)
        var end = first.end
        while (peek().isSymbol(".") && peek(1).type == SemQLTokenType.IDENTIFIER && !isReserved(peek(1))) {
            next()
            val segment = next()
            segments += segment.value
            end = segment.end
        }
        return Triple(segments, first.start, end)
    }

    private fun parseFunctionCall(): LanguageElement {
        val name = next()
        expectSymbol("(")
        val arguments = mutableListOf<LanguageElement>()
        if (!peek().isSymbol(")")) {
            arguments += parseOr()
            while (acceptSymbol(",")) arguments += parseOr()
        }
        val close = expectSymbol(")")
        return FunctionCallExpr(name.start, close.end, name.value, arguments)
    }

    private fun parseCase(): LanguageElement {
        val caseToken = expectKeyword("CASE")
        val operand = if (peek().isKeyword("WHEN")) null else parseConcatenation()
        val whenThens = mutableListOf<Pair<LanguageElement, LanguageElement>>()
        while (acceptKeyword("WHEN")) {
            val condition = parseOr()
            expectKeyword("THEN")
            whenThens += condition to parseOr()
        }
        if (whenThens.isEmpty()) {
            throw SemQLSyntaxException("Expected WHEN but found ${peek()} at position ${peek().start}")
        }
        val elseResult = if (acceptKeyword("ELSE")) parseOr() else null
        val end = expectKeyword("END")
        return CaseExpr(caseToken.start, end.end, operand, whenThens, elseResult)
    }

    private companion object {
        val COMPARISONS = setOf("=", "<>", "!=", "<", ">", "<=", ">=")
        val KEYWORDS = setOf(
            "AND", "OR", "NOT", "IS", "NULL", "LIKE", "IN", "BETWEEN",
            "CASE", "WHEN", "THEN", "ELSE", "END", "ANY", "HAVE"
        )
    }
}
