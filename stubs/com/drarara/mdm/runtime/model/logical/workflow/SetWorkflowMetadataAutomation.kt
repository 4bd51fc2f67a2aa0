// Stand-in for the runtime model's SetWorkflowMetadataAutomation: a step setting workflow metadata
// (description, priority...) from SemQL expressions.
package com.drarara.mdm.runtime.model.logical.workflow

class SetWorkflowMetadataAutomation(
    name: String,
    outgoingTransitions: List<Step.Transition>,
    val workflowMetadataChanges: List<WorkflowMetadataChange>
) : Step(name, outgoingTransitions) {

    class WorkflowMetadataChange(
        val metadata: WorkflowMetadata,
        val valueSemQLExpression: String
    )

    enum class WorkflowMetadata {
        INITIATOR_NAME,
        DESCRIPTION,
        PRIORITY,
        DUE_DATE,
        START_COMMENT,
        NEXT_TASK_ASSIGNEE
    }
}
