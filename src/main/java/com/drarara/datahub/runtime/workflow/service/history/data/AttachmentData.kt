/*
 * Immutable record of an attachment's id, file name and MIME type.
 */
package com.drarara.datahub.runtime.workflow.service.history.data

data class AttachmentData(
    val id: String,
    val fileName: String,
    val mimeType: String
)
