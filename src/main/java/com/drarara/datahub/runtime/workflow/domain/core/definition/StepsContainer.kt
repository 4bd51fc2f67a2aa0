package com.drarara.datahub.runtime.workflow.domain.core.definition

/**
 * An abstract container of workflow steps
 */
abstract class StepsContainer(
    val name: String
) {
    /** The owner of this container. */
    lateinit var workflowDefinition: WorkflowDefinition

    /** Steps contained in this container. Key is step name. */
    private val steps: MutableMap<String, Step> = mutableMapOf()


    /**
     * Secondary constructor that also sets the owning workflow definition.
     */
    constructor(
        name: String,
        workflowDefinition: WorkflowDefinition
    ) : this(name) {
        // The primary constructor leaves this unset; createStep fails until it is assigned.
        this.workflowDefinition = workflowDefinition
    }

    /**
     * Creates a step in this container with the given *name*.
     */
    fun createStep(
        name: String
    ): Step {
        // The duplicate check asks the owning workflow definition, not just this container's map,
        // so a name taken in another container also throws.
        if (this.workflowDefinition.findStep(name) != null) {
            throw IllegalArgumentException("Duplicate step name '$name'")
        }
        val step =
            Step(
                this.workflowDefinition,
                this,
                name
            )
        this.steps[name] = step
        return step
    }

    fun getChildStep(
        stepName: String
    ): Step? {
        return steps[stepName]
    }

    /** Find a step by *stepName*. This method will find any step that is in this workflow, which includes steps in inner blocks. */
    fun findStep(
        stepName: String
    ): Step? {
        // Check if the step is a member of this container.
        val step = getChildStep(
            stepName
        )
        // Search is depth-first over each child step's branches, following insertion order; the
        // first match wins, but all branches are searched.
        if (step !== null) {
            // Found, return.
            return step
        } else {
            // Not found in this container, check inner blocks.

            return steps.values.flatMap { stepInContainer ->
                stepInContainer.getBranches().mapNotNull { it.findStep(stepName) }
            }.firstOrNull()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StepsContainer

        // Equality is class plus name. Step equality relies on this, so same-named steps in
        // same-named containers of one class compare equal.
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return "${javaClass.simpleName}(name=$name)"
    }
}
