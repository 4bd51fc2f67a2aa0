/*
 * Sends workflow emails through the platform's default SMTP notification server. Each call reads
 * that server's data and creates a new server instance from the registry by plugin id. It sets the
 * instance up from the server's properties through a factory that is given the secrets service,
 * then passes the messages to a JavaMailHandler. Only JavaMail-based servers are accepted; any
 * other type raises IllegalStateException before a message is sent.
 */
package com.drarara.datahub.runtime.workflow.adapter.javamail

import com.drarara.datahub.runtime.workflow.domain.email.EmailMessage
import com.drarara.datahub.runtime.workflow.domain.email.EmailService
import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService
import com.drarara.notifications.server.JavaMailNotificationServer
import com.drarara.notifications.server.NotificationServerRegistry
import com.drarara.notifications.server.NotificationServerSetupInfoFactory
import com.drarara.platform.secrets.SecretsManagementService

class JavaMailEmailService(
        private val notificationServerProviderData: NotificationServerProviderData,
        private val mimeTypeDetectionService: MimeTypeDetectionService,
        secretsManagementService: SecretsManagementService,
) : EmailService {

    private val notificationServerSetupInfoFactory = NotificationServerSetupInfoFactory(secretsManagementService)

    override fun sendEmailMessages(emailMessages: Collection<EmailMessage>) {
        val smtpNotificationServerData: NotificationServerData =
                notificationServerProviderData.getDefaultSmtpNotificationServerData()
        val notificationServer = NotificationServerRegistry.getNewNotificationServerInstance(smtpNotificationServerData.serverPluginId)
        notificationServer.setUp(notificationServerSetupInfoFactory.createSetupInfo(smtpNotificationServerData.serverPluginId, smtpNotificationServerData.properties))
        // The type check runs after setUp, so setup has already happened on a server that is then
        // rejected.
        if (notificationServer is JavaMailNotificationServer) {
            val handler = JavaMailHandler.createHandler(notificationServer, mimeTypeDetectionService)
            handler.sendEmailMessages(emailMessages)
        } else {
            throw IllegalStateException("Notification server '${smtpNotificationServerData.name}' is not a JavaMailNotificationServer and cannot be used to send workflow notifications.")
        }
    }
}
