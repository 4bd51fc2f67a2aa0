// Stand-in for the platform's PreferenceStoreProvider: access to the platform preferences.
package com.drarara.platform.infra.data

interface PreferenceStoreProvider {

    fun preferences(): PreferenceStore
}
