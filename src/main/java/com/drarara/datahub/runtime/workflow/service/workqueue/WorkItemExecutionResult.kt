/*
 * Outcome of executing one work item; Failure carries the throwable that was caught.
 */
package com.drarara.datahub.runtime.workflow.service.workqueue

sealed class WorkItemExecutionResult {
    object Success : WorkItemExecutionResult()
    class Failure(val cause: Throwable) : WorkItemExecutionResult()
}
