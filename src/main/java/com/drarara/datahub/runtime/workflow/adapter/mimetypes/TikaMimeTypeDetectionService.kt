/*
 * Detects the MIME type of raw bytes with Tika, then gets a file extension by looking that type up
 * in Tika's default MIME type registry.
 */
package com.drarara.datahub.runtime.workflow.adapter.mimetypes

import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService
import org.apache.tika.Tika
import org.apache.tika.mime.MimeTypes

class TikaMimeTypeDetectionService : MimeTypeDetectionService {
	private val tika = Tika()

	override fun detectMimeType(byteArray: ByteArray): String {
		return tika.detect(byteArray)
	}

	override fun detectExtension(byteArray: ByteArray): String {
		val mime = MimeTypes.getDefaultMimeTypes().forName(detectMimeType(byteArray))
		return mime.extension
	}
}
