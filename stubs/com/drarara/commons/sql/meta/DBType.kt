// Stand-in for the platform's DBType: the kind of database behind a DataSource, with its SQL dialect.
package com.drarara.commons.sql.meta

enum class DBType(val dialect: SQLDialect) {
    POSTGRESQL(SQLDialect("select nextval('%s')", BooleanConverter(true, false), UuidConverter(nativeUuid = true))),
    ORACLE(SQLDialect("select %s.nextval from dual", BooleanConverter(1, 0), UuidConverter(nativeUuid = false))),
    SQLSERVER(SQLDialect("select next value for %s", BooleanConverter(1, 0), UuidConverter(nativeUuid = false))),
    SNOWFLAKE(SQLDialect("select %s.nextval", BooleanConverter(true, false), UuidConverter(nativeUuid = false))),
    H2(SQLDialect("select next value for %s", BooleanConverter(true, false), UuidConverter(nativeUuid = true)))
}
