// Stand-in for the platform's DBMeta: reads the database kind from a DataSource's connection metadata.
package com.drarara.commons.sql.meta;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import javax.sql.DataSource;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

/**
 * The metadata of a database. Nothing is cached: every lookup reads the metadata of the connection
 * the DataSource hands out (through the current transaction's connection when there is one), since a
 * routing DataSource may lead to a different database on each call.
 */
public final class DBMeta {

    private final DBType dbType;

    private DBMeta(DBType dbType) {
        this.dbType = dbType;
    }

    public static DBMeta getMeta(DataSource dataSource) {
        return new DBMeta(getDBType(dataSource));
    }

    public static DBType getDBType(DataSource dataSource) {
        String[] productAndMode;
        try {
            productAndMode = JdbcUtils.extractDatabaseMetaData(dataSource,
                    metaData -> new String[] { metaData.getDatabaseProductName(), compatibilityMode(metaData) });
        } catch (MetaDataAccessException e) {
            if (e.getCause() instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new DataAccessResourceFailureException("Unable to read the database metadata", e);
        }
        return toDBType(productAndMode[0], productAndMode[1]);
    }

    public DBType getDBType() {
        return dbType;
    }

    /**
     * The compatibility mode of an H2 database (e.g. "PostgreSQL"); null for other databases.
     */
    private static String compatibilityMode(DatabaseMetaData metaData) throws SQLException {
        if (!"H2".equalsIgnoreCase(metaData.getDatabaseProductName())) {
            return null;
        }
        try (Statement statement = metaData.getConnection().createStatement();
                ResultSet resultSet = statement.executeQuery(
                        "select SETTING_VALUE from INFORMATION_SCHEMA.SETTINGS where SETTING_NAME = 'MODE'")) {
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    private static DBType toDBType(String productName, String compatibilityMode) {
        String product = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
        if (product.startsWith("postgresql")) {
            return DBType.POSTGRESQL;
        }
        if (product.startsWith("oracle")) {
            return DBType.ORACLE;
        }
        if (product.startsWith("microsoft sql server")) {
            return DBType.SQLSERVER;
        }
        if (product.startsWith("snowflake")) {
            return DBType.SNOWFLAKE;
        }
        if (product.equals("h2")) {
            // H2 in PostgreSQL compatibility mode is handled with the PostgreSQL dialect.
            return "PostgreSQL".equalsIgnoreCase(compatibilityMode) ? DBType.POSTGRESQL : DBType.H2;
        }
        throw new IllegalStateException("Unsupported database product '" + productName + "'");
    }
}
