/*
 * Loads the default SMTP notification server, with its name/value properties, from two tables
 * inside one transaction. The server query asks for rows flagged default with the SMTP plugin id,
 * newest update first, and the row mapper runs a second query per row to load that server's
 * properties. The boolean flag and the UUIDs go through converters from the SQL dialect found for
 * the data source. When no server matches, the caller gets NoEmailServerConfiguredException
 * instead of an empty result.
 */
package com.drarara.datahub.runtime.workflow.adapter.javamail

import com.drarara.commons.sql.meta.DBMeta
import com.drarara.commons.sql.meta.SQLDialect
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.datahub.runtime.workflow.domain.email.NoEmailServerConfiguredException
import javax.sql.DataSource
import org.slf4j.LoggerFactory
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * The type Notification server provider.
 */
class NotificationServerProvider(
    private val transactionManager: PlatformTransactionManager,
    private val dataSource: DataSource,
) {
    private val logger = LoggerFactory.getLogger(this::class.java)

    /**
     * A getter with no backing field, so each access calls the support factory again; this class
     * keeps no template of its own.
     */
    private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate
        get() = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)

    /**
     * Looked up from the data source on each access; it decides how the default flag and UUIDs are
     * written and read.
     */
    private val dialect: SQLDialect
        get() = DBMeta.getDBType(dataSource).dialect

    /**
     * Gets default smtp notification server.
     *
     * @return the default smtp notification server
     */
    fun getDefaultSmtpNotificationServer(): NotificationServerData {
        // execute returns a nullable value, so requireNotNull narrows it; the callback either
        // returns a server or throws.
        return requireNotNull(TransactionTemplate(transactionManager).execute {
            try {
                // Each mapped row triggers getNotificationServerProperties, so three default rows
                // mean four queries in the same transaction.
                val notificationServers = namedParameterJdbcTemplate.query(
                    """
            select 
                $UUID,
                $NAME,
                $PLUGIN_ID
            from $MTA_NOTIF_SERVER
            where $IS_DEFAULT = :$IS_DEFAULT
              and $PLUGIN_ID = :$PLUGIN_ID
            order by $UPDDATE desc""".trimIndent(),
                    mapOf(
                        IS_DEFAULT to dialect.booleanConverter().convertToDB(true),
                        PLUGIN_ID to SMTP_PLUGIN_ID,
                    ),
                    RowMapper { rs, _ ->
                        val id = dialect.uuidConverter().convertFromDB(rs.getObject(UUID), java.util.UUID::class.java)!!
                        val name = rs.getString(NAME)
                        val pluginId = rs.getString(PLUGIN_ID)
                        NotificationServerData(
                            id,
                            name,
                            pluginId,
                            getNotificationServerProperties(id)
                        )
                    },
                )
                logger.debug("Found ${notificationServers.size} Default SMTP notification server(s): ${notificationServers.map { it.name }}")
                // Rows come sorted by UPDDATE descending, so with two default servers the most
                // recently updated one is returned.
                notificationServers.firstOrNull() ?: throw NoEmailServerConfiguredException(
                    "Default SMTP notification server not found"
                )
            } catch (e: EmptyResultDataAccessException) {
                // Turns this data-access exception into the same domain exception as the
                // empty-list case.
                throw NoEmailServerConfiguredException("Default SMTP notification server not found")
            }
        })
    }

    /**
     * Runs inside the caller's transaction; no rows give an empty map, and for duplicate names
     * toMap keeps the last value read.
     */
    private fun getNotificationServerProperties(id: java.util.UUID): Map<String, String> {
        return namedParameterJdbcTemplate.query(
            """
            select
                $NAME,
                $VALUE
            from $MTA_NOTIF_SERVER_PROP
            where $O_NOTIFSERVER = :$O_NOTIFSERVER""".trimIndent(),
            mapOf(O_NOTIFSERVER to dialect.uuidConverter().convertToDB(id)),
            RowMapper { rs, _ -> rs.getString(NAME) to rs.getString(VALUE) },
        ).toMap()
    }

    companion object {
        /**
         * Table names, column names and the plugin id used to build both queries and their
         * parameter maps.
         */
        private const val MTA_NOTIF_SERVER = "MTA_NOTIF_SERVER"
        private const val UUID = "UUID"
        private const val IS_DEFAULT = "IS_DEFAULT"
        private const val PLUGIN_ID = "PLUGIN_ID"
        private const val UPDDATE = "UPDDATE"
        private const val SMTP_PLUGIN_ID = "com.drarara.notification.plugin.convergence.mail.smtp"
        private const val MTA_NOTIF_SERVER_PROP = "MTA_NOTIF_SERVER_PROP"
        private const val NAME = "NAME"
        private const val VALUE = "VALUE"
        private const val O_NOTIFSERVER = "O_NOTIFSERVER"
    }
}
