// Stand-in for the platform's SemQLSelect: an immutable SemQL query on one view, with a select list,
// an optional where condition and order-by criteria, all as SemQL text.
package com.drarara.platform.language.semql.model.sqlgen

import com.drarara.platform.language.semql.model.model.SemQLView

class SemQLSelect(
    val view: SemQLView.Name,
    val expressionList: SelectExpressionList,
    val whereCondition: WhereCondition?,
    val orderByCriteria: List<OrderByCriterion> = emptyList()
) {
    fun toBuilder(): Builder = Builder().also {
        it.view = view
        it.expressionList = expressionList
        it.whereCondition = whereCondition
        it.orderByCriteria = orderByCriteria
    }

    override fun toString(): String =
        "SemQLSelect(view=$view, expressions=${expressionList.expressions.map { it.semQL }}, " +
                "where=${whereCondition?.semQL}, orderBy=$orderByCriteria)"

    class Builder {
        internal var view: SemQLView.Name? = null
        internal var expressionList: SelectExpressionList = SelectExpressionList(emptyList())
        internal var whereCondition: WhereCondition? = null
        internal var orderByCriteria: List<OrderByCriterion> = emptyList()

        fun view(view: SemQLView.Name): Builder = apply { this.view = view }

        fun expressionList(expressionList: SelectExpressionList): Builder = apply { this.expressionList = expressionList }

        fun orderByCriteria(orderByCriteria: List<OrderByCriterion>): Builder = apply { this.orderByCriteria = orderByCriteria.toList() }

        fun whereCondition(whereCondition: String): Builder = apply { this.whereCondition = WhereCondition(whereCondition) }

        fun build(): SemQLSelect = SemQLSelect(
            checkNotNull(view) { "A SemQL select needs a view" },
            expressionList,
            whereCondition,
            orderByCriteria
        )
    }
}
