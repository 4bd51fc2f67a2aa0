// Stand-in for the platform's OrderByCriterion: a SemQL order-by expression and its direction.
package com.drarara.platform.language.semql.model.sqlgen

data class OrderByCriterion(val expression: String, val asc: Boolean)
