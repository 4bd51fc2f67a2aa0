// Stand-in for the runtime model's EndEvent: the step ending a workflow or a parallel branch.
package com.drarara.mdm.runtime.model.logical.workflow

class EndEvent(
    name: String,
    outgoingTransitions: List<Step.Transition> = emptyList()
) : Step(name, outgoingTransitions)
