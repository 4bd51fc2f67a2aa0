// Stand-in for the runtime model's ParallelBranchStartEvent: the entry step of a parallel branch.
package com.drarara.mdm.runtime.model.logical.workflow

class ParallelBranchStartEvent(
    name: String,
    outgoingTransitions: List<Step.Transition>
) : StartEvent(name, outgoingTransitions)
