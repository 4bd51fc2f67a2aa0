// Stand-in for the platform's PreferenceStoreProvider: the platform preferences, here the server base
// URL of the host settings (server.baseUrl).
package com.drarara.platform.infra.data

class HostPreferenceStoreProvider(serverBaseUrl: String) : PreferenceStoreProvider {

    private val preferenceStore = object : PreferenceStore {
        override val serverBaseUrl: String = serverBaseUrl
    }

    override fun preferences(): PreferenceStore = preferenceStore
}
