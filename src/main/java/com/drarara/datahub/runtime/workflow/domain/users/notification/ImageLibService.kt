package com.drarara.datahub.runtime.workflow.domain.users.notification

/**
 * Service to access the content of images, identified by their library name and resource name.
 */
interface ImageLibService {
    /**
     * Returns the raw bytes of image resName from library libName.
     */
    fun getImageContent(libName: String, resName: String): ByteArray
}
