/*
 * Returns the work item handler for a given handler type.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

interface WorkItemHandlerProvider {
    fun getWorkItemHandler(type: WorkItemHandlerType): WorkItemHandler<WorkItemHandlerConfiguration>
}
