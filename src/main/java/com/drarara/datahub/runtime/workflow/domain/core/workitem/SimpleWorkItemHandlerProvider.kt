/*
 * Returns the handler registered for a work item type from a fixed map.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

class SimpleWorkItemHandlerProvider(
    private val handlers: Map<WorkItemHandlerType, WorkItemHandler<WorkItemHandlerConfiguration>>
) : WorkItemHandlerProvider {
    override fun getWorkItemHandler(type: WorkItemHandlerType): WorkItemHandler<WorkItemHandlerConfiguration> {
        // A type with no registered handler throws NullPointerException.
        return handlers[type]!!
    }
}
