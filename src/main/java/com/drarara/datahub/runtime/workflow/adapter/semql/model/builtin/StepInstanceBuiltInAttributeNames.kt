/*
 * Built-in attribute names for a step instance: its ID, its workflow instance as an object and by
 * ID, and its parent step and branch. The rest cover its definition name, index, type and selected
 * transition. It also names its user task or parallel block instance and its previous and next
 * steps.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin

object StepInstanceBuiltInAttributeNames {
    const val ID_ATTRIBUTE = "ID"
    const val WF_INSTANCE_ATTRIBUTE = "WorkflowInstance"
    const val WF_INSTANCE_ID_ATTRIBUTE = "WorkflowInstanceID"
    const val PARENT_STEP_ID_ATTRIBUTE = "ParentStepID"
    const val PARENT_BRANCH_NAME_ATTRIBUTE = "ParentBranchName"
    const val PARENT_BRANCH_ATTRIBUTE = "ParentBranch"
    const val STEP_DEFINITION_NAME_ATTRIBUTE = "StepDefinitionName"
    const val STEP_INDEX_ATTRIBUTE = "StepIndex"
    const val STEP_TYPE_ATTRIBUTE = "StepType"
    const val USER_TASK_INSTANCE_ATTRIBUTE = "UserTaskInstance"
    const val PARALLEL_BLOCK_INSTANCE_ATTRIBUTE = "ParallelBlockInstance"
    const val SELECTED_TRANSITION_NAME_ATTRIBUTE = "SelectedTransitionName"
    const val PREVIOUS_STEP_ATTRIBUTE = "PreviousStep"
    const val NEXT_STEP_ATTRIBUTE = "NextStep"
}
