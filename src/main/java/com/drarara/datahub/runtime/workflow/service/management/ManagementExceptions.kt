package com.drarara.datahub.runtime.workflow.service.management

import com.drarara.datahub.runtime.workflow.service.InvalidClientRequestException
import com.drarara.datahub.runtime.workflow.service.ObjectNotFoundException

class StartEventNotFoundException(message: String, cause: Throwable? = null) : ObjectNotFoundException(message, cause)

class UserTaskNotFoundException(message: String, cause: Throwable? = null) : ObjectNotFoundException(message, cause)

class UserTaskTransitionNotFoundException(message: String, cause: Throwable? = null) : ObjectNotFoundException(message, cause)

/**
 * The completion parameters do not satisfy the transition's validation rule.
 */
class InvalidCompletionParamsException(message: String, cause: Throwable? = null) : InvalidClientRequestException(message, cause)

/**
 * The startup parameters could not be built or do not satisfy the start event's validation rule.
 */
class InvalidStartupParamsException(message: String, cause: Throwable? = null) : InvalidClientRequestException(message, cause)
