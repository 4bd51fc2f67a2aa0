// Stand-in for the platform's TranslationsService: custom translations of the host settings
// (translation.<language tag>.<key>), the same for every bundle, formatted with MessageFormat.
package com.drarara.mdm.platform.translation

import com.drarara.datahub.host.HostSettings
import java.text.MessageFormat
import java.util.Locale

class HostTranslationsService(settings: HostSettings) : TranslationsService {

    private val translations: Map<Locale, Map<String, String>> = settings.translations

    override val translationsLocales: Set<Locale>
        get() = translations.keys

    /** The message of the locale, else of its language alone; null when neither has one. */
    override fun getCustomBackendMessage(
        bundleSymbolicName: String,
        baseName: String,
        key: String,
        locale: Locale?,
        args: Array<out Any?>
    ): String? {
        val effectiveLocale = locale ?: Locale.getDefault()
        val pattern = translations[effectiveLocale]?.get(key)
            ?: translations[Locale(effectiveLocale.language)]?.get(key)
            ?: return null
        return if (args.isEmpty()) pattern else MessageFormat(pattern, effectiveLocale).format(args)
    }
}
