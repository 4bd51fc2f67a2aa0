// Stand-in for the platform's SemQL syntax tree: the expression nodes other than attribute
// references.
package com.drarara.platform.language.semql.parsing.ast

/** A string literal; value is unescaped ('' read as '). */
class StringLiteralExpr(start: Int, end: Int, val value: String) : LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = emptyList()
}

/** A numeric literal, kept as written. */
class NumberLiteralExpr(start: Int, end: Int, val text: String) : LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = emptyList()

    val isInteger: Boolean get() = text.all { it.isDigit() }
}

class NullLiteralExpr(start: Int, end: Int) : LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = emptyList()
}

/** A named bind parameter, :NAME. */
class BindParameterExpr(start: Int, end: Int, val name: String) : LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = emptyList()
}

/** A parenthesised expression. */
class ParenthesizedExpr(start: Int, end: Int, val expression: LanguageElement) : LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = listOf(expression)
}

/**
 * A binary operation. operator is one of OR, AND, =, <>, <, >, <=, >=, LIKE, NOT LIKE, ||, +, -, *,
 * /.
 */
class BinaryExpr(start: Int, end: Int, val operator: String, val left: LanguageElement, val right: LanguageElement) :
    LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = listOf(left, right)
}

/** NOT condition. */
class NotExpr(start: Int, end: Int, val operand: LanguageElement) : LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = listOf(operand)
}

/** Unary minus. */
class NegateExpr(start: Int, end: Int, val operand: LanguageElement) : LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = listOf(operand)
}

/** operand IS [NOT] NULL. */
class IsNullExpr(start: Int, end: Int, val operand: LanguageElement, val negated: Boolean) : LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = listOf(operand)
}

/** operand [NOT] IN (values). */
class InListExpr(start: Int, end: Int, val operand: LanguageElement, val values: List<LanguageElement>, val negated: Boolean) :
    LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = listOf(operand) + values
}

/** operand [NOT] BETWEEN low AND high. */
class BetweenExpr(
    start: Int, end: Int,
    val operand: LanguageElement, val low: LanguageElement, val high: LanguageElement, val negated: Boolean
) : LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = listOf(operand, low, high)
}

/** CASE [operand] WHEN ... THEN ... [ELSE ...] END. */
class CaseExpr(
    start: Int, end: Int,
    val operand: LanguageElement?,
    val whenThens: List<Pair<LanguageElement, LanguageElement>>,
    val elseResult: LanguageElement?
) : LanguageElement(start, end) {
    override val children: List<LanguageElement>
        get() = listOfNotNull(operand) + whenThens.flatMap { listOf(it.first, it.second) } + listOfNotNull(elseResult)
}

/** A function call; the name is kept as written. */
class FunctionCallExpr(start: Int, end: Int, val name: String, val arguments: List<LanguageElement>) :
    LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = arguments
}

/**
 * ANY navigation HAVE (condition): true when at least one record reached through the navigation
 * path meets the condition, which is relative to the navigated view.
 */
class AnyHaveExpr(start: Int, end: Int, val navigation: AttributeSpecExpr, val condition: LanguageElement) :
    LanguageElement(start, end) {
    override val children: List<LanguageElement> get() = listOf(navigation, condition)
}
