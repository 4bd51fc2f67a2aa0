// Stand-in for the platform's LocalizationSupport: message lookup in a ResourceBundle, formatted with
// MessageFormat.
package com.drarara.commons.util.i18n

import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

class LocalizationSupport(private val baseName: String, private val classLoader: ClassLoader) {

    /**
     * The message for [key] in the bundle for [locale] (the default locale when null), formatted with
     * [args]. A missing bundle or key gives the key itself.
     */
    fun getMessage(key: String, args: Array<out Any?>, locale: Locale?): String {
        val pattern = try {
            ResourceBundle.getBundle(baseName, locale ?: Locale.getDefault(), classLoader).getString(key)
        } catch (e: MissingResourceException) {
            return key
        }
        return if (args.isEmpty()) pattern else MessageFormat(pattern, locale ?: Locale.getDefault()).format(args)
    }
}
