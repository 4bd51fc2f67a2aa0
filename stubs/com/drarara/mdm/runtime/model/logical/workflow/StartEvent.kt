// Stand-in for the runtime model's StartEvent: the base of the steps where a workflow or a parallel
// branch starts.
package com.drarara.mdm.runtime.model.logical.workflow

abstract class StartEvent(
    name: String,
    outgoingTransitions: List<Step.Transition>
) : Step(name, outgoingTransitions)
