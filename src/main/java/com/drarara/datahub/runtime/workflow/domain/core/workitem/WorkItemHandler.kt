/*
 * Contract for running a work item's configuration against its step instance, identified by
 * handler type.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance

interface WorkItemHandler<T : WorkItemHandlerConfiguration> {
    val type: WorkItemHandlerType
    fun execute(configuration: T, stepInstance: StepInstance)
}
