// Stand-in for the data hub's InvalidDataLocationNameException: a data location name is invalid or
// unknown.
package com.drarara.mdm.datahub.infra

class InvalidDataLocationNameException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
