package com.drarara.datahub.runtime.workflow.domain.core.definition

/**
 * Defines a Parallel Branch, i.e, a part of a workflow that is executed in parallel to the rest of the parent's steps.
 */
class ParallelBranch(name : String, workflowDefinition: WorkflowDefinition, val parentStep: Step, val mergeOrder: Int) : StepsContainer(name, workflowDefinition) {

  /**
   * Must be assigned before first read, or reading throws UninitializedPropertyAccessException.
   */
  lateinit var initialStepName : String


}
