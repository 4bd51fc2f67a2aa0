// Stand-in for the platform's SemQLExpressionScalarDataTypeComputer: the static scalar type of a
// parsed SemQL expression, or null when it cannot be told. Attribute references are typed by the
// provider, everything else through the handler.
package com.drarara.platform.language.semql.type

import com.drarara.platform.language.semql.model.model.ScalarDataType
import com.drarara.platform.language.semql.parsing.ParsingResult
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

class SemQLExpressionScalarDataTypeComputer<T>(
    private val handler: DataTypeHandler<T>,
    private val provider: AttributeExpressionScalarDataTypeProvider<T>
) {
    /**
     * Conditions are BOOLEAN, and so is a CASE whose results are all the flags '1' / '0' (the form
     * used to select a condition as a value). Other CASEs take the type of their first typed result.
     * Literals, concatenations, arithmetic and SEM_CONCAT have their own types; bind parameters,
     * null and other functions are untyped. A result with errors gives null.
     */
    fun computeScalarDataType(result: ParsingResult<out LanguageElement>): T? {
        val root = result.element
        if (result.hasErrors() || root == null) {
            return null
        }
        return typeOf(root)
    }

    private fun typeOf(element: LanguageElement): T? = when (element) {
        is AttributeSpecExpr -> provider.getScalarDataType(element.attribute)
        is StringLiteralExpr -> scalar(ScalarDataType.String(maxOf(element.value.length, 1)))
        is NumberLiteralExpr -> scalar(numberType(element))
        is NullLiteralExpr, is BindParameterExpr -> null
        is ParenthesizedExpr -> typeOf(element.expression)
        is NegateExpr -> typeOf(element.operand)
        is NotExpr, is IsNullExpr, is InListExpr, is BetweenExpr, is AnyHaveExpr -> scalar(ScalarDataType.Boolean)
        is BinaryExpr -> when (element.operator) {
            "||" -> scalar(ScalarDataType.String(null))
            "+", "-", "*", "/" -> scalar(arithmeticType(element))
            else -> scalar(ScalarDataType.Boolean)
        }
        is CaseExpr -> caseType(element)
        is FunctionCallExpr ->
            if (element.name.equals(SEM_CONCAT, ignoreCase = true)) scalar(ScalarDataType.String(null)) else null
        else -> null
    }

    private fun caseType(case: CaseExpr): T? {
        val results = case.whenThens.map { it.second } + listOfNotNull(case.elseResult)
        if (results.all { it is StringLiteralExpr && it.value in BOOLEAN_FLAGS }) {
            return scalar(ScalarDataType.Boolean)
        }
        return results.asSequence().filterNot { it is NullLiteralExpr }.map { typeOf(it) }.firstOrNull { it != null }
    }

    private fun numberType(number: NumberLiteralExpr): ScalarDataType =
        if (number.isInteger) {
            if (number.text.length <= 9) ScalarDataType.Integer else ScalarDataType.LongInteger
        } else {
            ScalarDataType.Decimal(null, null)
        }

    /** Integer literals on both sides keep an integer type; anything else is a decimal. */
    private fun arithmeticType(binary: BinaryExpr): ScalarDataType {
        val integers = listOf(binary.left, binary.right).all { it is NumberLiteralExpr && it.isInteger }
        return if (integers && binary.operator != "/") ScalarDataType.LongInteger else ScalarDataType.Decimal(null, null)
    }

    private fun scalar(scalarDataType: ScalarDataType): T = handler.fromScalarDataType(scalarDataType)

    interface AttributeExpressionScalarDataTypeProvider<T> {
        fun getScalarDataType(semQLAttributeExpression: SemQLAttributeExpression): T
    }

    private companion object {
        const val SEM_CONCAT = "SEM_CONCAT"
        val BOOLEAN_FLAGS = setOf("1", "0")
    }
}
