// Stand-in for the platform's NotificationServerSetupInfoFactory: builds a server's setup info from its
// stored properties.
package com.drarara.notifications.server

import com.drarara.platform.secrets.SecretsManagementService

/**
 * The stand-in secrets service offers no lookup, so property values are taken as they are stored.
 */
class NotificationServerSetupInfoFactory(private val secretsManagementService: SecretsManagementService) {

    fun createSetupInfo(pluginId: String, properties: Map<String, String>): NotificationServerSetupInfo =
        NotificationServerSetupInfo(pluginId, LinkedHashMap(properties))
}
