// Stand-in for the platform's ImageRepository: the image library of the host settings
// (image.<library>/<resource> = image file); images may also be added while running.
package com.drarara.mdm.platform.images

import com.drarara.datahub.host.HostSettings
import java.util.concurrent.ConcurrentHashMap

class HostImageRepository(settings: HostSettings) : ImageRepository {

    private val images = ConcurrentHashMap<String, ByteArray>()

    init {
        settings.images.forEach { (key, url) -> images[key] = url.openStream().use { it.readBytes() } }
    }

    override fun selectImageContent(libName: String, resName: String): ByteArray? = images["$libName/$resName"]?.clone()

    fun putImage(libName: String, resName: String, content: ByteArray) {
        images["$libName/$resName"] = content.clone()
    }
}
