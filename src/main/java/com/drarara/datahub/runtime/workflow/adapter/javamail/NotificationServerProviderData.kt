/*
 * Loads the default SMTP notification server and its name/value properties from the
 * MTA_NOTIF_SERVER tables. The public lookup runs inside doInTransaction, which joins a
 * transaction that is already active or else opens a new one. It selects the servers flagged as
 * default for the SMTP plugin, loads each one's properties with a second query, and returns the
 * first row. The dialect converters turn the boolean and UUID values into their column form and
 * back.
 */
package com.drarara.datahub.runtime.workflow.adapter.javamail

import com.drarara.commons.sql.meta.DBMeta
import com.drarara.commons.sql.meta.SQLDialect
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.commons.util.lang.executeNonNull
import com.drarara.datahub.runtime.workflow.domain.email.NoEmailServerConfiguredException
import java.util.UUID
import javax.sql.DataSource
import org.slf4j.LoggerFactory
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionSynchronizationManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * A service providing data relative to notification servers.
 */
class NotificationServerProviderData(
  private val transactionManager: PlatformTransactionManager,
  private val dataSource: DataSource
) {
  private val logger = LoggerFactory.getLogger(javaClass)

  /**
   * The template is fetched again on each call, and no field holds it.
   */
  private fun getNamedParameterJdbcTemplate(): NamedParameterJdbcTemplate {
    return CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)
  }

  /**
   * The dialect is resolved from the data source on every call and supplies the boolean and UUID
   * converters.
   */
  private fun getDialect(): SQLDialect = DBMeta.getDBType(dataSource).dialect

  /**
   * The default SMTP notification server data.
   *
   * @throws NoEmailServerConfiguredException if no default SMTP server is configured.
   */
  fun getDefaultSmtpNotificationServerData(): NotificationServerData = doInTransaction {
    // The catch below raises the same exception that an empty result list raises.
    try {
      with(getNamedParameterJdbcTemplate()) {
        // Newest UPDDATE first, so if two rows are both default SMTP servers, the one updated
        // later is returned.
        val notificationServers = query(
          """
            select 
                $UUID,
                $NAME,
                $PLUGIN_ID
            from $MTA_NOTIF_SERVER
            where $IS_DEFAULT = :$IS_DEFAULT
              and $PLUGIN_ID = :$PLUGIN_ID
            order by $UPDDATE desc
          """.trimIndent(),
          mapOf(
            IS_DEFAULT to getDialect().booleanConverter().convertToDB(true),
            PLUGIN_ID to SMTP_PLUGIN_ID
          )
        ) { rs, _ ->
          val id = getDialect().uuidConverter().convertFromDB(rs.getObject(UUID), java.util.UUID::class.java)!!
          // A null UUID column makes the non-null assertion above throw. Properties are queried
          // once per matching row, so three default rows cost four queries.
          NotificationServerData(
            id, rs.getString(NAME),
            rs.getString(PLUGIN_ID), getNotificationServerProperties(id = id)
          )
        }
        // Logs the names of every match, not just the one that is returned.
        logger.debug(
          "Found {} Default SMTP notification server(s): {}",
          notificationServers.size, notificationServers.map { it.name }
        )
        // An empty list means no default SMTP server is configured.
        return@with notificationServers.firstOrNull()
          ?: throw NoEmailServerConfiguredException("Default SMTP notification server not found")
      }
    } catch (noRow: EmptyResultDataAccessException) {
      throw NoEmailServerConfiguredException("Default SMTP notification server not found")
    }
  }

  /**
   * There is no ORDER BY, so if NAME repeats, toMap keeps whichever value is read last. No rows
   * gives an empty map.
   */
  private fun getNotificationServerProperties(id: UUID): Map<String, String> {
    return getNamedParameterJdbcTemplate().query(
      """
          select
              $NAME,
              $VALUE
          from $MTA_NOTIF_SERVER_PROP
          where $O_NOTIFSERVER = :$O_NOTIFSERVER
        """.trimIndent(),
      mapOf(O_NOTIFSERVER to getDialect().uuidConverter().convertToDB(id))
    ) { rs, _ -> rs.getString(NAME) to rs.getString(VALUE) }.toMap()
  }

  /**
   * Checking for an active transaction first lets both queries join the caller's transaction
   * instead of starting their own.
   */
  private fun <R> doInTransaction(block: () -> R) =
    if (TransactionSynchronizationManager.isActualTransactionActive()) {
      block()
    } else {
      TransactionTemplate(transactionManager).executeNonNull { block() }
    }

  companion object {
    private const val MTA_NOTIF_SERVER = "MTA_NOTIF_SERVER"
    private const val UUID = "UUID"
    private const val IS_DEFAULT = "IS_DEFAULT"
    private const val PLUGIN_ID = "PLUGIN_ID"
    private const val UPDDATE = "UPDDATE"
    /**
     * This is the only plugin id the default-server query filters on.
     */
    const val SMTP_PLUGIN_ID = "com.drarara.notification.plugin.convergence.mail.smtp"
    const val JEE_PLUGIN_ID = "com.drarara.notification.plugin.convergence.mail.jee"

    private const val MTA_NOTIF_SERVER_PROP = "MTA_NOTIF_SERVER_PROP"
    private const val NAME = "NAME"
    private const val VALUE = "VALUE"
    private const val O_NOTIFSERVER = "O_NOTIFSERVER"
  }
}
