// Stand-in for the platform's WhereCondition: the SemQL boolean condition of a query.
package com.drarara.platform.language.semql.model.sqlgen

data class WhereCondition(val semQL: String)
