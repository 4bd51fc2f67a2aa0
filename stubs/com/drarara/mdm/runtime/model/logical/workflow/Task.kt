// Stand-in for the runtime model's Task: the base of steps done by people, the only steps carrying an icon.
package com.drarara.mdm.runtime.model.logical.workflow

abstract class Task(
    name: String,
    outgoingTransitions: List<Step.Transition>,
    val iconUri: String?
) : Step(name, outgoingTransitions)
