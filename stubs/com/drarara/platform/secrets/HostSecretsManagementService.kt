// Stand-in for the platform's SecretsManagementService: the secrets of the host settings, here the SMTP
// password (secret "smtp.password").
package com.drarara.platform.secrets

import com.drarara.datahub.host.HostSettings
import java.util.concurrent.ConcurrentHashMap

class HostSecretsManagementService(settings: HostSettings) : SecretsManagementService {

    private val secrets = ConcurrentHashMap<String, String>()

    init {
        settings.smtp.password?.let { secrets[SMTP_PASSWORD] = it }
    }

    override fun getSecret(name: String): String? = secrets[name]

    fun putSecret(name: String, value: String) {
        secrets[name] = value
    }

    companion object {
        /** The name of the SMTP server password. */
        const val SMTP_PASSWORD = "smtp.password"
    }
}
