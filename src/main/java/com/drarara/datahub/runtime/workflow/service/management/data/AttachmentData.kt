package com.drarara.datahub.runtime.workflow.service.management.data

/**
 * A file sent with a command. The id and the mime type are not part of it: each attachment gets a
 * new id when it is stored, and its mime type is detected from the content.
 */
data class AttachmentData(
    val fileName: String,
    val bytes: ByteArray
) {

    /**
     * Compares the content, not the array reference the generated equals would compare.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttachmentData) return false

        return fileName == other.fileName && bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int {
        return 31 * fileName.hashCode() + bytes.contentHashCode()
    }
}
