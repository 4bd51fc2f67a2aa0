/*
 * Kinds of work item handler; each WorkItem stores one.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

enum class WorkItemHandlerType {
    STEP_CONTINUATION,
    SUBMIT_INTEGRATION_LOAD,
    INTEGRATION_BATCH_MONITOR,
    MERGE_PARALLEL_BLOCK
}
