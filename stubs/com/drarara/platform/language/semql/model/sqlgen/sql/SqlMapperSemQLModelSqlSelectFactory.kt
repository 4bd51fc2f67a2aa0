// Stand-in for the platform's SqlMapperSemQLModelSqlSelectFactory: turns a SemQL select (with no
// computed attributes left) into SQL, using the model's view and relationship mappers.
package com.drarara.platform.language.semql.model.sqlgen.sql

import com.drarara.platform.language.semql.model.sqlgen.SemQLModelSemQLParser
import com.drarara.platform.language.semql.model.sqlgen.SemQLModelSqlSelectFactory
import com.drarara.platform.language.semql.model.sqlgen.SemQLSelect
import com.drarara.platform.language.semql.model.sqlmapping.ModelSqlMapper

/**
 * The SQL has the form
 *   SELECT <expr> AS <alias>, ... FROM <view source> <alias> LEFT JOIN ... WHERE ... ORDER BY ...
 * To-one navigations become LEFT JOINs (one per distinct path), `any <path> have (<condition>)`
 * becomes an EXISTS subquery, bind parameters stay :NAME, and function calls are passed through by
 * name, except SEM_CONCAT and the few the dialect renders itself.
 *
 * functionProvider: the model's SemQL functions. This stand-in passes function calls through to SQL
 * by name, so it reads nothing from it.
 */
class SqlMapperSemQLModelSqlSelectFactory(
    private val modelSqlMapper: ModelSqlMapper,
    private val parser: SemQLModelSemQLParser,
    private val dialect: SemQLSqlDialect,
    @Suppress("unused") private val functionProvider: Any
) : SemQLModelSqlSelectFactory {

    override fun buildSqlSelectFromSemQL(select: SemQLSelect): String =
        SemQLSqlTranslator(modelSqlMapper, parser, dialect).translate(select)
}
