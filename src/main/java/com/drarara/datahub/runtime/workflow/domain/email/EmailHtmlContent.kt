package com.drarara.datahub.runtime.workflow.domain.email

import com.drarara.datahub.runtime.workflow.domain.email.EmailMessage.EmailAttachment

  // the email body content
data class EmailHtmlContent (
    val body: String, // body html content
    val attachments: Collection<EmailAttachment> = listOf() )
