// Stand-in for the platform's NotificationServerRegistry: creates server instances of the known
// notification plugins (here only the SMTP mail plugin).
package com.drarara.notifications.server

object NotificationServerRegistry {

    private const val SMTP_PLUGIN_ID = "com.drarara.notification.plugin.convergence.mail.smtp"

    /** A new, not yet set up server of the plugin; IllegalArgumentException for an unknown plugin. */
    @JvmStatic
    fun getNewNotificationServerInstance(pluginId: String): NotificationServer = when (pluginId) {
        SMTP_PLUGIN_ID -> JavaMailNotificationServer()
        else -> throw IllegalArgumentException("Unknown notification plugin '$pluginId'")
    }
}
