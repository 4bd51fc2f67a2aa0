// Stand-in for the date-time format of the display settings returned by the platform's UserQueryService.
package com.drarara.platform.idm.service.user

/** A java.text.SimpleDateFormat pattern. */
data class DateTimeFormat(val pattern: String)
