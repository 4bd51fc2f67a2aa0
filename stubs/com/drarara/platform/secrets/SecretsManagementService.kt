// Stand-in for the platform's SecretsManagementService: the secret store. The module only hands it to
// NotificationServerSetupInfoFactory, which looks up the secrets that server properties refer to.
package com.drarara.platform.secrets

interface SecretsManagementService {

    /** The value of the secret of that name, or null when there is none. */
    fun getSecret(name: String): String?
}
