// Stand-in for the runtime model's Router: a step taking the first outgoing transition whose condition
// is null or true.
package com.drarara.mdm.runtime.model.logical.workflow

class Router(
    name: String,
    outgoingTransitions: List<Step.Transition>
) : Step(name, outgoingTransitions)
