// Stand-in for the personal information returned by the platform's UserQueryService.
package com.drarara.platform.idm.service.user

data class PersonalInformation(
    val firstName: String?,
    val lastName: String?,
    val emailAddress: UserEmailAddress?
)
