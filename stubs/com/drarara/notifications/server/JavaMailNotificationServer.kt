// Stand-in for the platform's JavaMailNotificationServer: an SMTP server, a Jakarta Mail Session built
// from the setup properties, that sends messages with Transport.
package com.drarara.notifications.server

import jakarta.mail.Authenticator
import jakarta.mail.Message
import jakarta.mail.PasswordAuthentication
import jakarta.mail.Session
import jakarta.mail.Transport
import java.util.Properties

/**
 * The setup properties are Jakarta Mail session properties (mail.smtp.host, mail.smtp.port,
 * mail.smtp.auth, mail.smtp.starttls.enable ...). When mail.smtp.auth is true, the session
 * authenticates with mail.smtp.user and mail.smtp.password (or mail.user and mail.password); mail.from
 * is the sender address of messages that have none.
 */
open class JavaMailNotificationServer : NotificationServer() {

    private var mailSession: Session? = null

    override fun setUp(setupInfo: NotificationServerSetupInfo) {
        val properties = Properties()
        properties.putAll(setupInfo.properties)
        val user = setupInfo.properties["mail.smtp.user"] ?: setupInfo.properties["mail.user"]
        val password = setupInfo.properties["mail.smtp.password"] ?: setupInfo.properties["mail.password"]
        val authenticator = if (setupInfo.properties["mail.smtp.auth"].toBoolean() && user != null) {
            object : Authenticator() {
                override fun getPasswordAuthentication() = PasswordAuthentication(user, password ?: "")
            }
        } else {
            null
        }
        mailSession = Session.getInstance(properties, authenticator)
    }

    /** The session configured by setUp; IllegalStateException before. */
    val session: Session
        get() = checkNotNull(mailSession) { "JavaMailNotificationServer is not set up" }

    /**
     * Sends [message] through the SMTP server of its session. A message without a From header gets the
     * server's sender address (mail.from), when the setup properties have one.
     */
    open fun send(message: Message) {
        if (message.getHeader("From") == null && session.getProperty("mail.from") != null) {
            message.setFrom()
        }
        Transport.send(message)
    }
}
