/*
 * Supplies email-building data: application preferences, server base URL, and image bytes by
 * library and resource name.
 */
package com.drarara.datahub.runtime.workflow.domain.email

interface EmailConfigurationService {

    fun getMdmAppPreferences(applicationName: String): MdmAppPreferences

    fun getServerBaseUrl(): ServerBaseUrl

    fun getImageContent(libName: String, resName: String): ByteArray

}
