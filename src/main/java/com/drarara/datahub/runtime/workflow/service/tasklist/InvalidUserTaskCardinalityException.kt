package com.drarara.datahub.runtime.workflow.service.tasklist

import com.drarara.datahub.runtime.workflow.service.InvalidClientRequestException

/**
 * The request needs a user task of another record cardinality, e.g. record data on a basket task.
 */
class InvalidUserTaskCardinalityException(message: String, cause: Throwable? = null) : InvalidClientRequestException(message, cause)
