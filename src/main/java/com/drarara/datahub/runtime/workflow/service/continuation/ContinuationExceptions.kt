/*
 * Declares the refusals a continuation request can meet; each extends RequestNotAllowedException,
 * so a handler of that type, or of WorkflowEngineException, catches all three.
 */
package com.drarara.datahub.runtime.workflow.service.continuation

import com.drarara.datahub.runtime.workflow.service.RequestNotAllowedException

/**
 * The step instance has no next step to continue with.
 */
class NoNextStepException(message: String, cause: Throwable? = null) : RequestNotAllowedException(message, cause)

class WorkflowCompletedException(message: String, cause: Throwable? = null) : RequestNotAllowedException(message, cause)

class WorkflowKilledException(message: String, cause: Throwable? = null) : RequestNotAllowedException(message, cause)
