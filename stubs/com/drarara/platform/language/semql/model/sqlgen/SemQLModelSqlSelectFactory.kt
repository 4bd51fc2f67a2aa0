// Stand-in for the platform's select-factory contract: turns a SemQL select into SQL text.
package com.drarara.platform.language.semql.model.sqlgen

interface SemQLModelSqlSelectFactory {
    fun buildSqlSelectFromSemQL(select: SemQLSelect): String
}
