package com.drarara.datahub.runtime.workflow.domain.core.definition

import com.drarara.datahub.runtime.workflow.domain.core.behavior.StepBehavior
import com.drarara.mdm.runtime.model.logical.workflow.authoring.SemQLCondition

class Step
/**
 * Module visible constructor
 */
internal constructor(
    val workflowDefinition: WorkflowDefinition,
    /** The container that owns this step. */
    val container: StepsContainer,
    /** Step name, unique within *container*. */
    val name: String
) {
    /** Step type */
    lateinit var type: StepType

    /** The behavior for this step */
    lateinit var stepBehavior : StepBehavior

    /**
     * Foreign branches that have this step as their source.
     * Key is branch name.
     */
    private val branches: MutableMap<String, ParallelBranch> = mutableMapOf()

    /** Outgoing transitions for this step. Key is transition name. */
    private val transitions: MutableMap<String, Transition> = mutableMapOf()

    /** Create a transition from *this* step to *target* with the given *name* and *condition*. */
    fun addOutgoingTransition(name: String, target: Step, condition: SemQLCondition? = null): Transition {
        // Transition names must be unique per source step; a repeated name throws instead of
        // replacing the existing transition.
        if (this.transitions.containsKey(name)) {
            throw IllegalArgumentException("step '${this.name}' has duplicate transition '$name'")
        }

        val transition = Transition(
            name,
            this,
            target,
            condition
        )
        this.transitions[name] = transition
        return transition
    }

    /**
     * Create a branch starting from this step in this workflow. The branch becomes owned by this step.
     */
    fun createBranch(name: String, mergeOrder: Int): ParallelBranch {
        val branch = ParallelBranch(
            name,
            this.container.workflowDefinition,
            this,
            mergeOrder
        )

        this.branches[name] = branch

        return branch
    }

    fun getBranches(): Collection<ParallelBranch> {
        // Returns a copy, so callers cannot change the map and later branch additions do not show
        // up in the returned list.
        return branches.values.toList()
    }

    fun getBranch(name: String): ParallelBranch? {
        return branches[name]
    }

    fun getOutgoingTransition(name: String): Transition? {
        return transitions[name]
    }

    val outgoingTransitions: Collection<Transition> get() {
        // Same as for branches: a copy of the values, listed in insertion order.
        return transitions.values.toList()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Step

        // Identity is container plus name only. Type, behavior and transitions are ignored, so
        // steps compare safely before the lateinit fields are set.
        if (container != other.container) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = container.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        // Container toString prints only its name, so this does not recurse through the
        // container's steps.
        return "${javaClass.simpleName}(name=$name, workflowDefinition=${workflowDefinition}, stepsContainer=${container})"
    }
}
