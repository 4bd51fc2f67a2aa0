package com.drarara.datahub.runtime.workflow.service

/**
 * Base of the errors the workflow services report to their clients. Unchecked, so it leaves a
 * TransactionTemplate callback as is and doInTransaction passes it through unchanged.
 */
open class WorkflowEngineException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/**
 * The data location named in the request has no data source.
 */
class DataLocationNotFoundException(message: String, cause: Throwable? = null) : WorkflowEngineException(message, cause)

/**
 * The current user is not allowed to perform the request.
 */
class AuthorizationException(message: String, cause: Throwable? = null) : WorkflowEngineException(message, cause)

/**
 * The request is not allowed in the current state of the workflow, task or work item.
 */
open class RequestNotAllowedException(message: String, cause: Throwable? = null) : WorkflowEngineException(message, cause)

/**
 * The request itself is not valid.
 */
open class InvalidClientRequestException(message: String, cause: Throwable? = null) : WorkflowEngineException(message, cause)

/**
 * An object named in the request does not exist.
 */
open class ObjectNotFoundException(message: String, cause: Throwable? = null) : WorkflowEngineException(message, cause)

class StepInstanceNotFoundException(message: String, cause: Throwable? = null) : ObjectNotFoundException(message, cause)

class WorkflowInstanceNotFoundException(message: String, cause: Throwable? = null) : ObjectNotFoundException(message, cause)

class WorkflowDefinitionNotFoundException(message: String, cause: Throwable? = null) : ObjectNotFoundException(message, cause)

class UserTaskDefinitionNotFoundException(message: String, cause: Throwable? = null) : ObjectNotFoundException(message, cause)
