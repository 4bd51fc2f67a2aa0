// Stand-in for the preference store returned by the platform's PreferenceStoreProvider.
package com.drarara.platform.infra.data

interface PreferenceStore {

    /** The server's public base URL, used for links in e-mails. */
    val serverBaseUrl: String
}
