/*
 * Calls CompletionParamsValidationRule directly, with a real Tika-based MIME detector, and checks
 * the error messages validate returns for comment, due-date and attachment settings.
 */
package com.drarara.datahub.runtime.workflow.domain.core.usertask

import com.drarara.datahub.runtime.workflow.adapter.mimetypes.TikaMimeTypeDetectionService
import com.drarara.datahub.runtime.workflow.domain.core.Attachment
import com.drarara.datahub.runtime.workflow.domain.core.CommentAndAttachments
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.Date

class CompletionParamsValidationRuleTest {

    private val mimeTypes = TikaMimeTypeDetectionService()

    @Test
    fun `copy keeps the due date optional when only its support is set`() {
        // copy adds a supported and required comment to a rule that already supports the due date
        // but does not require it.
        val rule = CompletionParamsValidationRule(mimeTypes, workflowDueDateSupported = true).copy(commentSupported = true, commentRequired = true)

        // Empty params miss only the required comment, and the absent due date raises no error.
        assertEquals(listOf("CommentRequired"), rule.validate(CompletionParams()).errorMessages)
        assertEquals(emptyList<String>(), rule.validate(CompletionParams(workflowDueDate = Date(),
            commentAndAttachments = CommentAndAttachments("done", emptyList()))).errorMessages)
    }

    @Test
    fun `attachments are checked for support, type, size and count`() {
        // The PDF header gets this detected as application/pdf; 9 header bytes plus 3000 zeros
        // make 3009 bytes, about 2.94 KB, over the 2 KB limit below.
        val pdf = Attachment(fileName = "a.pdf", content = "%PDF-1.4\n".toByteArray() + ByteArray(3000))
        val text = Attachment(fileName = "b.txt", content = "plain text".toByteArray())
        val params = CompletionParams(commentAndAttachments = CommentAndAttachments(null, listOf(pdf, text)))

        // A rule with default settings reports only that attachments are unsupported, with no
        // type, size or count errors.
        assertEquals(listOf("AttachmentsNotSupported"),
            CompletionParamsValidationRule(mimeTypes).validate(params).errorMessages)
        val limited = CompletionParamsValidationRule(mimeTypes, attachmentsSupported = true,
            attachmentsMimeTypes = listOf("text/plain"), attachmentsMaxFileSize = 2, attachmentsMaxFileCount = 1)
        // The errors come in count, type, size order; only a.pdf is named, since b.txt is 10 bytes
        // of plain text.
        assertEquals(listOf(
            "AttachmentMaxFileCountExceeded: 2 (max: 1)",
            "AttachmentMimeTypesNotSupported: [a.pdf : application/pdf]",
            "AttachmentMaxFileSizeExceeded: [a.pdf : ${"%.2f".format(3009 / 1024.0)}KB] (max: 2KB)"
        ), limited.validate(params).errorMessages)
    }
}
