// Stand-in for the platform's RewriteComputedAttributeSemQLModelSqlSelectFactory: rewrites the
// computed attributes of a SemQL select, then hands it to the SQL mapping factory.
package com.drarara.platform.language.semql.model.sqlgen.rewrite

import com.drarara.platform.language.semql.model.sqlgen.OrderByCriterion
import com.drarara.platform.language.semql.model.sqlgen.SelectExpression
import com.drarara.platform.language.semql.model.sqlgen.SelectExpressionList
import com.drarara.platform.language.semql.model.sqlgen.SemQLModelSqlSelectFactory
import com.drarara.platform.language.semql.model.sqlgen.SemQLSelect
import com.drarara.platform.language.semql.model.sqlgen.WhereCondition

class RewriteComputedAttributeSemQLModelSqlSelectFactory(
    private val rewriter: SemQLModelComputedAttributesRewriter,
    private val delegate: SemQLModelSqlSelectFactory
) : SemQLModelSqlSelectFactory {

    override fun buildSqlSelectFromSemQL(select: SemQLSelect): String {
        val view = select.view
        val rewritten = SemQLSelect(
            view,
            SelectExpressionList(select.expressionList.expressions.map {
                SelectExpression(rewriter.rewrite(view, it.semQL), it.alias)
            }),
            select.whereCondition?.let { WhereCondition(rewriter.rewrite(view, it.semQL)) },
            select.orderByCriteria.map { OrderByCriterion(rewriter.rewrite(view, it.expression), it.asc) }
        )
        return delegate.buildSqlSelectFromSemQL(rewritten)
    }
}
