// Stand-in for the language of the display settings returned by the platform's UserQueryService.
package com.drarara.platform.idm.service.user

import java.util.Locale

/** A language as an IETF BCP 47 tag, e.g. "en-US" or "fr". */
data class Language(val languageTag: String) {

    fun toLocale(): Locale = Locale.forLanguageTag(languageTag)
}
