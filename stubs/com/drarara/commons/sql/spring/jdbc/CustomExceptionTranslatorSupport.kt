// Stand-in for the platform's CustomExceptionTranslatorSupport: builds a NamedParameterJdbcTemplate whose
// exception translation needs no per-DataSource error-code lookup.
package com.drarara.commons.sql.spring.jdbc

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.jdbc.support.SQLExceptionSubclassTranslator
import javax.sql.DataSource

object CustomExceptionTranslatorSupport {

    /**
     * A new template over [dataSource]. Exceptions are translated from the JDBC exception subclasses
     * and SQL states (e.g. 23505 gives DuplicateKeyException), not from error codes cached by
     * DataSource, since a routing DataSource may lead to different databases.
     */
    @JvmStatic
    fun namedParameterJdbcTemplate(dataSource: DataSource): NamedParameterJdbcTemplate {
        val template = NamedParameterJdbcTemplate(dataSource)
        template.jdbcTemplate.exceptionTranslator = SQLExceptionSubclassTranslator()
        return template
    }
}
