/*
 * Models an outgoing email: optional sender name and reply-to, to/cc/bcc sets defaulting to empty,
 * a subject, a content type, and HTML content carrying attachments.
 */
package com.drarara.datahub.runtime.workflow.domain.email

data class EmailMessage (val senderName: String? = null,
                              val replyTo: EmailAddress? = null,
                              val recipients: EmailRecipients = EmailRecipients(),
                              val subject: String?,
                              val contentType: String,
                              val htmlContent: EmailHtmlContent ) {

    data class EmailRecipients(val to: Set<EmailAddress> = emptySet(),
                               val cc: Set<EmailAddress> = emptySet(),
                               val bcc: Set<EmailAddress> = emptySet())

    data class EmailAttachment(val cid: String,
                    val data: ByteArray) {
        /**
         * Equality and hashCode use only cid, so two attachments with the same cid but different
         * bytes count as equal and a set keeps just one of them.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EmailAttachment) return false

            return cid == other.cid
        }

        override fun hashCode(): Int {
            return cid.hashCode()
        }
    }

}
