// Stand-in for the e-mail address holder in the personal information returned by the platform's
// UserQueryService.
package com.drarara.platform.idm.service.user

data class UserEmailAddress(val address: String?)
