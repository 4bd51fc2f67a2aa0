// Stand-in for the runtime model's WorkflowStartEvent: a root-level start event, with how the workflow is
// started and its default priority.
package com.drarara.mdm.runtime.model.logical.workflow

class WorkflowStartEvent(
    name: String,
    outgoingTransitions: List<Step.Transition>,
    val startupContextDefinition: StartupContextDefinition,
    /** One of LOW, NORMAL, HIGH, CRITICAL. */
    val defaultPriority: String = "NORMAL"
) : StartEvent(name, outgoingTransitions)
