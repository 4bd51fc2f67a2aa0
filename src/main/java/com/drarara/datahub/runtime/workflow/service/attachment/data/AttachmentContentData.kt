package com.drarara.datahub.runtime.workflow.service.attachment.data

/**
 * This DTO is used to encapsulate attachment binary content and its associated MIME type.
 *
 * @property content the binary content of the attachment
 * @property mimeType the MIME type of this attachment
 */
class AttachmentContentData(val content: ByteArray,
                            val mimeType: String)
