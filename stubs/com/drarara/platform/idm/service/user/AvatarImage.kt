// Stand-in for the avatar image returned by the platform's UserQueryService.
package com.drarara.platform.idm.service.user

class AvatarImage(val content: ByteArray?)
