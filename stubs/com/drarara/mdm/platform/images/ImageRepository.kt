// Stand-in for the platform's ImageRepository: the platform image library.
package com.drarara.mdm.platform.images

interface ImageRepository {

    /** The bytes of image [resName] in library [libName]; null when there is no such image. */
    fun selectImageContent(libName: String, resName: String): ByteArray?
}
