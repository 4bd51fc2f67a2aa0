/*
 * Reads and writes per-user notification switches in WF_USER_NOTIFICATION_SETTINGS, one row per
 * application name and username pair. Each method builds its SQL from the companion constants,
 * which serve both as column names and as named-parameter names, and binds values from
 * getBindings. save first calls findById to decide between insert and update, so every save issues
 * a select before its write. Rows carry no revision column, so update checks only that exactly one
 * row with the key was changed.
 */
package com.drarara.datahub.runtime.workflow.adapter.persistence

import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettings
import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettingsId
import com.drarara.datahub.runtime.workflow.domain.users.notification.UserNotificationSettingsRepository
import javax.sql.DataSource
import org.slf4j.LoggerFactory
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.dao.OptimisticLockingFailureException
import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate

class JdbcUserNotificationSettingsRepository(
    private val dataSource: DataSource
) : UserNotificationSettingsRepository {

    /**
     * Each constant is used both as a column name and as the matching :parameter name, so renaming
     * one changes both the SQL column and the binding key.
     */
    companion object {
        private const val WF_USER_NOTIFICATION_SETTINGS = "WF_USER_NOTIFICATION_SETTINGS"
        private const val APPLICATION_NAME = "APPLICATION_NAME"
        private const val USERNAME = "USERNAME"
        private const val ENABLE_CANDIDATE_NOTIFICATIONS = "ENABLE_CANDIDATE_NOTIFICATIONS"
        private const val ENABLE_ASSIGNEE_NOTIFICATIONS = "ENABLE_ASSIGNEE_NOTIFICATIONS"
        private const val ENABLE_TASK_TIME_NOTIFICATIONS = "ENABLE_TASK_TIME_NOTIFICATIONS"
        private const val ENABLE_DUE_DATE_NOTIFICATIONS = "ENABLE_DUE_DATE_NOTIFICATIONS"
    }

    private val logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Key columns first, then the four flags; the insert values list follows this same order.
     */
    private val columns = """
        $APPLICATION_NAME,
        $USERNAME,
        $ENABLE_CANDIDATE_NOTIFICATIONS,
        $ENABLE_ASSIGNEE_NOTIFICATIONS,
        $ENABLE_TASK_TIME_NOTIFICATIONS,
        $ENABLE_DUE_DATE_NOTIFICATIONS
        """.trimIndent()

    /**
     * A custom getter, so the template is requested from CustomExceptionTranslatorSupport on every
     * access rather than stored in a field.
     */
    private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate
        get() = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)

    /**
     * Looks up the row by application name and username; the mapper reuses the passed-in id
     * instead of reading the key columns back, and a missing row surfaces as
     * EmptyResultDataAccessException, returned as null.
     */
    override fun findById(id: UserNotificationSettingsId): UserNotificationSettings? {
        return try {
            @Suppress("SqlResolve")
            namedParameterJdbcTemplate.queryForObject(
                """
                select $columns
                from $WF_USER_NOTIFICATION_SETTINGS
                where $APPLICATION_NAME = :$APPLICATION_NAME
                  and $USERNAME = :$USERNAME
                """.trimIndent(),
                mapOf(
                    APPLICATION_NAME to id.applicationName,
                    USERNAME to id.user.username
                ),
                RowMapper { rs, _ ->
                    UserNotificationSettings(
                        id = id,
                        enableCandidateNotifications = rs.getBoolean(ENABLE_CANDIDATE_NOTIFICATIONS),
                        enableAssigneeNotifications = rs.getBoolean(ENABLE_ASSIGNEE_NOTIFICATIONS),
                        enableUserTaskTimeLimitNotifications = rs.getBoolean(ENABLE_TASK_TIME_NOTIFICATIONS),
                        enableWorkflowDueDateNotifications = rs.getBoolean(ENABLE_DUE_DATE_NOTIFICATIONS)
                    )
                }
            )
        } catch (e: EmptyResultDataAccessException) {
            null
        }
    }

    /**
     * Existence is decided by a separate select through isNew, so the choice between insert and
     * update rests on what the table held at that moment.
     */
    override fun save(userNotificationSettings: UserNotificationSettings) {
        if (isNew(userNotificationSettings)) {
            insert(userNotificationSettings)
        } else {
            update(userNotificationSettings)
        }
    }

    /**
     * Returns the affected row count, which is logged at debug level; the count is not checked
     * here.
     */
    private fun insert(userNotificationSettings: UserNotificationSettings): Int {
        @Suppress("SqlResolve")
        return namedParameterJdbcTemplate.update(
            """
                insert into $WF_USER_NOTIFICATION_SETTINGS ($columns)
                values (
                     :$APPLICATION_NAME,
                     :$USERNAME,
                     :$ENABLE_CANDIDATE_NOTIFICATIONS,
                     :$ENABLE_ASSIGNEE_NOTIFICATIONS,
                     :$ENABLE_TASK_TIME_NOTIFICATIONS,
                     :$ENABLE_DUE_DATE_NOTIFICATIONS
                )
                """.trimIndent(),
            getBindings(userNotificationSettings)
        ).also { insertedCount ->
            logger.debug("Inserted $insertedCount $WF_USER_NOTIFICATION_SETTINGS with $userNotificationSettings")
        }
    }

    /**
     * Only the four flags are changed; the key bindings from getBindings select the row in the
     * where clause.
     */
    private fun update(userNotificationSettings: UserNotificationSettings) {
        @Suppress("SqlResolve")
        namedParameterJdbcTemplate.update(
            """
            update $WF_USER_NOTIFICATION_SETTINGS
            set $ENABLE_CANDIDATE_NOTIFICATIONS = :$ENABLE_CANDIDATE_NOTIFICATIONS,
                $ENABLE_ASSIGNEE_NOTIFICATIONS = :$ENABLE_ASSIGNEE_NOTIFICATIONS,
                $ENABLE_TASK_TIME_NOTIFICATIONS = :$ENABLE_TASK_TIME_NOTIFICATIONS,
                $ENABLE_DUE_DATE_NOTIFICATIONS = :$ENABLE_DUE_DATE_NOTIFICATIONS
            where $APPLICATION_NAME = :$APPLICATION_NAME
              and $USERNAME = :$USERNAME
            """.trimIndent(),
            getBindings(userNotificationSettings)
        ).also { updatedCount ->
            if (updatedCount == 0) {
                // Zero rows means the row that isNew found no longer exists under this key.
                throw OptimisticLockingFailureException("""Concurrent change failure for $WF_USER_NOTIFICATION_SETTINGS with $userNotificationSettings""")
            } else if (updatedCount != 1) {
                // More than one row for the key is reported with the expected count of 1 and the
                // actual count.
                throw JdbcUpdateAffectedIncorrectNumberOfRowsException("""$WF_USER_NOTIFICATION_SETTINGS update query with $userNotificationSettings""", 1, updatedCount)
            } else {
                logger.debug("Updated $WF_USER_NOTIFICATION_SETTINGS row with $userNotificationSettings")
            }
        }
    }

    /**
     * One map serves both statements: insert uses every entry, update uses the flags in its set
     * clause and the two key entries in its where clause.
     */
    private fun getBindings(userNotificationSettings: UserNotificationSettings) = mapOf(
        APPLICATION_NAME to userNotificationSettings.id.applicationName,
        USERNAME to userNotificationSettings.id.user.username,
        ENABLE_CANDIDATE_NOTIFICATIONS to userNotificationSettings.enableCandidateNotifications,
        ENABLE_ASSIGNEE_NOTIFICATIONS to userNotificationSettings.enableAssigneeNotifications,
        ENABLE_TASK_TIME_NOTIFICATIONS to userNotificationSettings.enableUserTaskTimeLimitNotifications,
        ENABLE_DUE_DATE_NOTIFICATIONS to userNotificationSettings.enableWorkflowDueDateNotifications
    )

    /**
     * True when findById finds no row for the settings' key; this costs one select per save.
     */
    private fun isNew(userNotificationSettings: UserNotificationSettings) = findById(userNotificationSettings.id) == null
}
