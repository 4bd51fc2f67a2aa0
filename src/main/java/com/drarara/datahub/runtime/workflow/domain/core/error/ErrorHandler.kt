/*
 * Creates and removes workflow errors through ErrorRepository. createError builds an Error with a
 * repository-issued id and the current date from CurrentDateProvider, saves it and logs a warning.
 * removeErrors deletes the errors selected by an ErrorContext.
 */
package com.drarara.datahub.runtime.workflow.domain.core.error

import com.drarara.commons.util.time.CurrentDateProvider
import org.slf4j.LoggerFactory

class ErrorHandler(
    private val errorRepository: ErrorRepository,
    private val currentDateProvider: CurrentDateProvider
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    fun createError(type: ErrorType, message: String, context: ErrorContext) {
        val error = Error(
            errorId = errorRepository.nextId(),
            errorType = type,
            errorDate = currentDateProvider.getCurrentDate(),
            errorMessage = message,
            workItemId = context.workItemId,
            stepInstanceId = context.stepInstanceId,
            workflowInstanceId = context.workflowInstanceId)
        errorRepository.save(error)
        logger.warn("Error '$error' created")
    }

    fun removeErrors(context: ErrorContext) {
        // A work item id takes precedence: when present, only that work item's errors are fetched.
        // Otherwise all errors of the step instance are fetched.
        val errors = if (context.workItemId != null) {
            errorRepository.findAllByWorkItemId(context.workItemId)
        } else {
            errorRepository.findAllByStepInstanceId(context.stepInstanceId)
        }
        // Deletes matches one at a time. An empty result deletes nothing.
        errors.forEach { error -> errorRepository.delete(error) }
    }
}
