package com.drarara.datahub.runtime.workflow.domain.mimetypes

/**
 * A service that detects the mime type of an array of bytes
 */
interface MimeTypeDetectionService {
    fun detectMimeType(byteArray: ByteArray): String
    /**
     * Works from the content bytes alone, as no file name is given.
     */
    fun detectExtension(byteArray: ByteArray): String
}
