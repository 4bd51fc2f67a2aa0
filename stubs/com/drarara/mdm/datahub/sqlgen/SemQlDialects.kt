// Stand-in for the data hub's DBType.toSemQlDialect(): the SemQL SQL dialect of a database type.
package com.drarara.mdm.datahub.sqlgen

import com.drarara.commons.sql.meta.DBType
import com.drarara.platform.language.semql.model.sqlgen.sql.SemQLSqlDialect

/** Oracle and SQL Server get their own forms; every other database gets the PostgreSQL forms. */
fun DBType.toSemQlDialect(): SemQLSqlDialect = when (this) {
    DBType.ORACLE -> SemQLSqlDialect.ORACLE
    DBType.SQLSERVER -> SemQLSqlDialect.SQLSERVER
    else -> SemQLSqlDialect.POSTGRESQL
}
