/*
 * Turns domain EmailMessage objects into JavaMail MimeMessages on the server's session and sends
 * them through a JavaMailNotificationServer. During sending, the thread's context classloader is
 * this class's loader; the previous one is restored afterwards. Attachments are written to temp
 * files, collected in a list shared with message building, and deleted when sending ends, whether
 * or not it failed. Invalid recipient addresses are logged and skipped rather than failing the
 * message.
 */
package com.drarara.datahub.runtime.workflow.adapter.javamail

import com.drarara.datahub.runtime.workflow.domain.email.EmailAddress
import com.drarara.datahub.runtime.workflow.domain.email.EmailMessage
import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService
import com.drarara.notifications.server.JavaMailNotificationServer
import jakarta.mail.Message
import jakarta.mail.internet.AddressException
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File

class JavaMailHandler(
    private val notificationServer: JavaMailNotificationServer,
    private val mimeTypeDetectionService: MimeTypeDetectionService,
) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    fun sendEmailMessages(emailMessages: Collection<EmailMessage>) {
        logger.debug(
            "Sending ${emailMessages.size} email message(s) to ${emailMessages.flatMap { it.recipients.to }.joinToString { it.address }} ..."
        )

        val previousClassLoader = Thread.currentThread().contextClassLoader
        // Send with the classloader that loaded this class as the context classloader
        Thread.currentThread().contextClassLoader = javaClass.classLoader
        try {
            val tempFiles = mutableListOf<File>()
            try {
                // map builds every message before the first send. A build error therefore sends
                // nothing, while a send error leaves earlier messages already sent.
                emailMessages.map { createJavaMailMessage(it, tempFiles) }.forEach(notificationServer::send)
            } catch (e: Exception) {
                // Any failure, from building or sending, is rethrown as IllegalStateException with
                // the original as cause.
                throw IllegalStateException("Failed to send email message: ${e.message}", e)
            } finally {
                // Files are deleted only after all sends because attachFile reads the file lazily
                // when the message is written out.
                tempFiles.forEach(File::delete)
            }
        } finally {
            Thread.currentThread().contextClassLoader = previousClassLoader
        }
    }

    private fun createJavaMailMessage(emailMessage: EmailMessage, tempFiles: MutableList<File>): Message =
        MimeMessage(notificationServer.session).apply {
            // When replyTo is null, setReplyTo(null) leaves the message without a Reply-To header;
            // otherwise the sender name becomes the personal name.
            setReplyTo(emailMessage.replyTo?.let { arrayOf(InternetAddress(it.address, emailMessage.senderName)) })

            addRecipients(Message.RecipientType.TO, emailMessage.recipients.to.toInternetAddresses())
            addRecipients(Message.RecipientType.CC, emailMessage.recipients.cc.toInternetAddresses())
            addRecipients(Message.RecipientType.BCC, emailMessage.recipients.bcc.toInternetAddresses())

            if (!emailMessage.subject.isNullOrBlank()) {
                setSubject(emailMessage.subject)
            }
            val messageBodyPart = MimeBodyPart().apply {
                setContent(emailMessage.htmlContent.body, emailMessage.contentType)
            }
            // The related subtype lets the HTML body reference attachments inline by Content-ID,
            // for example cid "logo" gives Content-ID "<logo>".
            val multipart = MimeMultipart(MIME_MULTIPART_SUBTYPE).apply {
                addBodyPart(messageBodyPart)
                emailMessage.htmlContent.attachments.forEach { emailAttachment ->
                    val tempFile = createTempFile(emailAttachment).also { tempFiles.add(it) }
                    this.addBodyPart(MimeBodyPart().apply {
                        attachFile(tempFile)
                        contentID = "$CID_PREFIX${emailAttachment.cid}$CID_SUFFIX"
                        // The Content-Type header is set from the detected type of the attachment
                        // bytes, replacing the type the part would otherwise have.
                        setHeader(CONTENT_TYPE, mimeTypeDetectionService.detectMimeType(emailAttachment.data))
                    })
                }
            }

            setContent(multipart, emailMessage.contentType)
        }

    /**
     * createTempFile puts random characters between prefix and suffix, for example
     * email_temp_logo, then digits, then the detected extension.
     */
    private fun createTempFile(attachment: EmailMessage.EmailAttachment): File =
        File.createTempFile(
            "${TEMP_FILE_PREFIX}_${attachment.cid}",
            mimeTypeDetectionService.detectExtension(attachment.data)
        ).apply {
            writeBytes(attachment.data)
        }


    private fun Set<EmailAddress>.toInternetAddresses(): Array<InternetAddress> =
        this.mapNotNull {
            try {
                InternetAddress(it.address)
            } catch (ignore: AddressException) {
                logger.warn("Unable to notify [{}] (not a valid email address)", it.address)
                null
            }
        }.toTypedArray()

    companion object {
        private const val TEMP_FILE_PREFIX = "email_temp"
        private const val CONTENT_TYPE = "Content-Type"
        private const val MIME_MULTIPART_SUBTYPE = "related"
        private const val CID_PREFIX = "<"
        private const val CID_SUFFIX = ">"

        fun createHandler(
            notificationServer: JavaMailNotificationServer,
            mimeTypeDetectionService: MimeTypeDetectionService,
        ) = JavaMailHandler(
            notificationServer,
            mimeTypeDetectionService,
        )
    }
}
