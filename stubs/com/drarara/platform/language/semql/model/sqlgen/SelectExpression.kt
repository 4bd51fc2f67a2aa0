// Stand-in for the platform's SelectExpression: one SemQL select expression and its optional column
// alias.
package com.drarara.platform.language.semql.model.sqlgen

data class SelectExpression(val semQL: String, val alias: String? = null)
