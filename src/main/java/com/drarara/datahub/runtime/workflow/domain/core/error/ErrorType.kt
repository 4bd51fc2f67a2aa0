package com.drarara.datahub.runtime.workflow.domain.core.error

/**
 * Enumerates the different types of Errors that can occur in workflow instances.
 */
enum class ErrorType {
    /**
     * Indicates that a work item handler failed.
     */
    FAILED_WORK_ITEM_HANDLER,

    /**
     * Indicates that an integration batch failed.
     */
    FAILED_INTEGRATION_BATCH
}
