// Stand-in for the display settings returned by the platform's UserQueryService.
package com.drarara.platform.idm.service.user

data class DisplaySettings(
    val language: Language?,
    val dateTimeFormat: DateTimeFormat?,
    val decimalSeparator: String?,
    val thousandSeparator: String?
)
