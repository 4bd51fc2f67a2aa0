// Stand-in for the platform's TranslationsService: customer-customised translations of backend
// message bundles.
package com.drarara.mdm.platform.translation

import java.util.Locale

interface TranslationsService {

    /** The locales that have custom translations. */
    val translationsLocales: Set<Locale>

    /** The custom message for the bundle, base name, key and locale; null when there is none. */
    fun getCustomBackendMessage(bundleSymbolicName: String, baseName: String, key: String, locale: Locale?, args: Array<out Any?>): String?
}
