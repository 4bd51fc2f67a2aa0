// Stand-in for the platform's SelectExpressionList: the ordered select list of a SemQL query.
package com.drarara.platform.language.semql.model.sqlgen

class SelectExpressionList(expressions: List<SelectExpression>) {

    val expressions: List<SelectExpression> = expressions.toList()

    companion object {
        fun fromUnaliasedExpressions(expressions: Collection<String>): SelectExpressionList =
            SelectExpressionList(expressions.map { SelectExpression(it) })

        /** Keys are SemQL texts, values their column aliases; the map's order is the select order. */
        fun fromExpressionsWithAliasMap(expressionsWithAliases: Map<String, String>): SelectExpressionList =
            SelectExpressionList(expressionsWithAliases.map { (semQL, alias) -> SelectExpression(semQL, alias) })
    }
}
