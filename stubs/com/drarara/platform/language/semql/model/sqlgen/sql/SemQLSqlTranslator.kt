// Part of the SemQL stand-in: translates one SemQL select into SQL by reading the SemQL model and its
// SQL mappers.
package com.drarara.platform.language.semql.model.sqlgen.sql

import com.drarara.platform.language.semql.model.attrprovider.SemQLModelAttributeExpression.ModelAttribute
import com.drarara.platform.language.semql.model.attrprovider.SemQLModelAttributeExpression.NavigationStep
import com.drarara.platform.language.semql.model.model.RelationshipNavigationDirection
import com.drarara.platform.language.semql.model.model.SemQLAttribute
import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.model.sqlgen.SemQLModelSemQLParser
import com.drarara.platform.language.semql.model.sqlgen.SemQLSelect
import com.drarara.platform.language.semql.model.sqlmapping.DirectTableSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.DualSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.EquijoinRelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.ModelSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.NextStepRelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.PreviousStepRelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.RootStepRelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.SingleTableViewSqlMapper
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

internal class SemQLSqlTranslator(
    private val modelSqlMapper: ModelSqlMapper,
    private val parser: SemQLModelSemQLParser,
    private val dialect: SemQLSqlDialect
) {
    private var aliasCount = 0

    fun translate(select: SemQLSelect): String {
        val view = select.view
        val rootAlias = (modelSqlMapper.viewMapper(view) as? SingleTableViewSqlMapper)?.tableAlias ?: "T0"
        val scope = Scope(view, rootAlias)

        require(select.expressionList.expressions.isNotEmpty()) { "A SemQL select needs at least one expression: $select" }
        val selectItems = select.expressionList.expressions.map { expression ->
            translate(parse(view, expression.semQL), scope) + (expression.alias?.let { " AS $it" } ?: "")
        }
        val where = select.whereCondition?.semQL?.takeIf { it.isNotBlank() }?.let { translate(parse(view, it), scope) }
        val orderBy = select.orderByCriteria.map {
            translate(parse(view, it.expression), scope) + if (it.asc) " ASC" else " DESC"
        }

        return buildString {
            append("SELECT ").append(selectItems.joinToString(", "))
            append("\nFROM ").append(viewSource(view)).append(' ').append(rootAlias)
            scope.joins.values.forEach { append('\n').append(it) }
            where?.let { append("\nWHERE ").append(it) }
            if (orderBy.isNotEmpty()) append("\nORDER BY ").append(orderBy.joinToString(", "))
        }
    }

    private fun parse(view: SemQLView.Name, semQL: String): LanguageElement {
        val result = parser.parseExpression(view, semQL)
        require(!result.hasErrors()) { "Invalid SemQL: ${result.errors.joinToString("; ")}" }
        return result.element!!
    }

    private fun newAlias() = "T${++aliasCount}"

    /**
     * The FROM scope of a select or of an EXISTS subquery: its root view and alias, and the LEFT
     * JOINs of the to-one navigations used in it, one per distinct navigation path.
     */
    private inner class Scope(val rootView: SemQLView.Name, val rootAlias: String) {
        /** Navigation path to the JOIN clause; aliases keeps the alias of each joined path. */
        val joins = LinkedHashMap<String, String>()
        private val aliases = HashMap<String, String>()

        /** The alias and view reached by following the navigations from the root. */
        fun reach(steps: List<NavigationStep>): Pair<String, SemQLView.Name> {
            var alias = rootAlias
            var view = rootView
            for (step in steps) {
                val joinedAlias = aliases[step.path] ?: newAlias().also { targetAlias ->
                    aliases[step.path] = targetAlias
                    joins[step.path] = "LEFT JOIN ${viewSource(step.targetView)} $targetAlias ON " +
                            relationshipCondition(step, alias, targetAlias)
                }
                alias = joinedAlias
                view = step.targetView
            }
            return alias to view
        }
    }

    // -- expressions ----------------------------------------------------------------------------

    private fun translate(element: LanguageElement, scope: Scope): String = when (element) {
        is StringLiteralExpr -> dialect.stringLiteral(element.value)
        is NumberLiteralExpr -> element.text
        is NullLiteralExpr -> "NULL"
        is BindParameterExpr -> ":" + element.name
        is ParenthesizedExpr -> "(" + translate(element.expression, scope) + ")"
        is AttributeSpecExpr -> attributeValue(element, scope)
        is BinaryExpr -> translateBinary(element, scope)
        is NotExpr -> "NOT " + translate(element.operand, scope)
        is NegateExpr -> "-" + operand(element.operand, scope)
        is IsNullExpr -> translate(element.operand, scope) + if (element.negated) " IS NOT NULL" else " IS NULL"
        is InListExpr -> translate(element.operand, scope) + (if (element.negated) " NOT IN (" else " IN (") +
                element.values.joinToString(", ") { translate(it, scope) } + ")"
        is BetweenExpr -> translate(element.operand, scope) + (if (element.negated) " NOT BETWEEN " else " BETWEEN ") +
                translate(element.low, scope) + " AND " + translate(element.high, scope)
        is CaseExpr -> buildString {
            append("CASE")
            element.operand?.let { append(' ').append(translate(it, scope)) }
            element.whenThens.forEach { (condition, result) ->
                append(" WHEN ").append(translate(condition, scope)).append(" THEN ").append(translate(result, scope))
            }
            element.elseResult?.let { append(" ELSE ").append(translate(it, scope)) }
            append(" END")
        }
        is FunctionCallExpr -> translateFunctionCall(element, scope)
        is AnyHaveExpr -> translateAnyHave(element, scope)
        else -> throw IllegalArgumentException("Unsupported SemQL element ${element.javaClass.simpleName}")
    }

    private fun translateBinary(binary: BinaryExpr, scope: Scope): String {
        if (binary.operator == "||") {
            return dialect.concatenate(concatenationOperands(binary).map { operand(it, scope, binary) })
        }
        val left = operand(binary.left, scope, binary)
        val right = operand(binary.right, scope, binary)
        return "$left ${binary.operator} $right"
    }

    /** The operands of a chain a || b || c, in order. */
    private fun concatenationOperands(element: LanguageElement): List<LanguageElement> =
        if (element is BinaryExpr && element.operator == "||") {
            concatenationOperands(element.left) + concatenationOperands(element.right)
        } else {
            listOf(element)
        }

    /**
     * An operand of an arithmetic or concatenation operator is put in parentheses when it is itself
     * an operation of another level, so that the database reads it as the SemQL did.
     */
    private fun operand(element: LanguageElement, scope: Scope, parent: BinaryExpr? = null): String {
        val sql = translate(element, scope)
        if (element !is BinaryExpr) {
            return sql
        }
        val parentLevel = parent?.let { VALUE_OPERATOR_LEVELS[it.operator] }
        val level = VALUE_OPERATOR_LEVELS[element.operator]
        return if ((parent == null || parentLevel != null) && level != null && level != parentLevel) "($sql)" else sql
    }

    private fun attributeValue(attributeExpr: AttributeSpecExpr, scope: Scope): String {
        val attribute = attributeExpr.attribute as? ModelAttribute
            ?: throw IllegalArgumentException("'${attributeExpr.attribute.semQLText}' is not a model attribute")
        val (alias, view) = scope.reach(attribute.navigationSteps)
        if (attribute.semQLAttribute is SemQLAttribute.GroupingAttribute) {
            throw IllegalArgumentException(
                "'${attribute.semQLText}' is a computed attribute of view '$view' and has no SQL mapping; it must be rewritten first"
            )
        }
        return attributeSql(view, alias, attribute.qualifiedName)
    }

    private fun translateFunctionCall(call: FunctionCallExpr, scope: Scope): String {
        val arguments = call.arguments.map { translate(it, scope) }
        if (!call.name.equals("SEM_CONCAT", ignoreCase = true)) {
            return dialect.functionCall(call.name, arguments)
        }
        // SEM_CONCAT(separator, removeNulls flag, value, ...)
        if (arguments.size < 3) {
            return dialect.stringLiteral("")
        }
        val flag = call.arguments[1]
        val removeNulls = when (flag) {
            is StringLiteralExpr -> flag.value.trim() != "0"
            is NumberLiteralExpr -> flag.text != "0"
            else -> true
        }
        return dialect.semConcat(arguments[0], removeNulls, arguments.drop(2))
    }

    private fun translateAnyHave(anyHave: AnyHaveExpr, scope: Scope): String {
        val navigation = anyHave.navigation.attribute as? ModelAttribute
            ?: throw IllegalArgumentException("'${anyHave.navigation.attribute.semQLText}' is not a model navigation")
        val steps = navigation.navigationSteps
        val (sourceAlias, _) = scope.reach(steps.dropLast(1))
        val step = steps.last()
        val subScope = Scope(step.targetView, newAlias())
        val condition = translate(anyHave.condition, subScope)
        return buildString {
            append("EXISTS (SELECT 1 FROM ").append(viewSource(step.targetView)).append(' ').append(subScope.rootAlias)
            subScope.joins.values.forEach { append(' ').append(it) }
            append(" WHERE ").append(relationshipCondition(step, sourceAlias, subScope.rootAlias))
            append(" AND ").append(condition)
            append(")")
        }
    }

    // -- mappings -------------------------------------------------------------------------------

    /** What a view reads from: its table, its filtered table as a derived table, or one dual row. */
    private fun viewSource(view: SemQLView.Name): String = when (val mapper = modelSqlMapper.viewMapper(view)) {
        is DirectTableSqlMapper -> mapper.tableName
        is SingleTableViewSqlMapper -> mapper.filter?.takeIf { it.isNotBlank() }
            ?.let { "(SELECT * FROM ${mapper.tableName} WHERE $it)" }
            ?: mapper.tableName
        is DualSqlMapper -> dialect.dualSource
    }

    private fun attributeSql(view: SemQLView.Name, alias: String, attribute: SemQLAttributeQualifiedName): String {
        val sql = when (val mapper = modelSqlMapper.viewMapper(view)) {
            is DirectTableSqlMapper -> mapper.columns[attribute]?.let { "$alias.$it" }
            is SingleTableViewSqlMapper -> when (val attributeMapper = mapper.attributeMappers[attribute]) {
                is SingleTableViewSqlMapper.TableColumnSqlMapper -> "$alias.${attributeMapper.columnName}"
                is SingleTableViewSqlMapper.LiteralExpression -> attributeMapper.sqlExpression
                null -> null
            }
            is DualSqlMapper -> mapper.expressions[attribute]
        }
        return sql ?: throw IllegalArgumentException("Attribute '$attribute' of SemQL view '$view' has no SQL mapping")
    }

    /** The join condition of a navigation, from the source alias to the target alias. */
    private fun relationshipCondition(step: NavigationStep, sourceAlias: String, targetAlias: String): String {
        val relationship = step.relationship
        val (leftAlias, rightAlias) = when (step.attribute.direction) {
            RelationshipNavigationDirection.LEFT_TO_RIGHT -> sourceAlias to targetAlias
            RelationshipNavigationDirection.RIGHT_TO_LEFT -> targetAlias to sourceAlias
        }
        val left = { attribute: String -> attributeSql(relationship.left.view, leftAlias, SemQLAttributeQualifiedName(attribute)) }
        val right = { attribute: String -> attributeSql(relationship.right.view, rightAlias, SemQLAttributeQualifiedName(attribute)) }
        return when (val mapper = modelSqlMapper.relationshipMapper(relationship.name)) {
            is EquijoinRelationshipSqlMapper -> mapper.attributePairs.joinToString(" AND ") { (leftAttribute, rightAttribute) ->
                attributeSql(relationship.left.view, leftAlias, leftAttribute) + " = " +
                        attributeSql(relationship.right.view, rightAlias, rightAttribute)
            }
            RootStepRelationshipSqlMapper ->
                "${right(WORKFLOW_INSTANCE_ID)} = ${left(ID)} AND ${right(PARENT_STEP_ID)} IS NULL"
            PreviousStepRelationshipSqlMapper ->
                sameStepSequence(left, right) + " AND ${left(STEP_INDEX)} = ${right(STEP_INDEX)} - 1"
            NextStepRelationshipSqlMapper ->
                sameStepSequence(left, right) + " AND ${left(STEP_INDEX)} = ${right(STEP_INDEX)} + 1"
        }
    }

    /** Same workflow instance, same parent step and same parent branch (nulls matching nulls). */
    private fun sameStepSequence(left: (String) -> String, right: (String) -> String): String =
        "${left(WORKFLOW_INSTANCE_ID)} = ${right(WORKFLOW_INSTANCE_ID)}" +
                " AND " + nullSafeEquals(left(PARENT_STEP_ID), right(PARENT_STEP_ID)) +
                " AND " + nullSafeEquals(left(PARENT_BRANCH_NAME), right(PARENT_BRANCH_NAME))

    private fun nullSafeEquals(left: String, right: String) = "($left = $right OR ($left IS NULL AND $right IS NULL))"

    private companion object {
        /** Step instance attributes read by the step relationship mappers. */
        const val ID = "ID"
        const val WORKFLOW_INSTANCE_ID = "WorkflowInstanceID"
        const val PARENT_STEP_ID = "ParentStepID"
        const val PARENT_BRANCH_NAME = "ParentBranchName"
        const val STEP_INDEX = "StepIndex"

        val VALUE_OPERATOR_LEVELS = mapOf("||" to 1, "+" to 2, "-" to 2, "*" to 3, "/" to 3)
    }
}
