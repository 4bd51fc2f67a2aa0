// Stand-in for the platform's NotificationServerSetupInfoFactory: builds a server's setup info from its
// stored properties, resolving the secrets they refer to.
package com.drarara.notifications.server

import com.drarara.platform.secrets.SecretsManagementService

/**
 * A property value "secret:<name>" stands for the secret of that name in the secrets service (for
 * example the SMTP password); other values are taken as they are stored.
 */
class NotificationServerSetupInfoFactory(private val secretsManagementService: SecretsManagementService) {

    fun createSetupInfo(pluginId: String, properties: Map<String, String>): NotificationServerSetupInfo =
        NotificationServerSetupInfo(pluginId, properties.mapValuesTo(LinkedHashMap()) { (name, value) -> resolve(name, value) })

    private fun resolve(propertyName: String, value: String): String {
        if (!value.startsWith(SECRET_PREFIX)) {
            return value
        }
        val secretName = value.removePrefix(SECRET_PREFIX)
        return secretsManagementService.getSecret(secretName)
            ?: throw IllegalStateException("Notification server property '$propertyName': no secret '$secretName'")
    }

    companion object {
        const val SECRET_PREFIX = "secret:"
    }
}
