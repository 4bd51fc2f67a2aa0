/*
 * Holds a named edge from a source step to a target step, with an optional condition; equality and
 * hashing cover all four fields.
 */
package com.drarara.datahub.runtime.workflow.domain.core.definition

import com.drarara.mdm.runtime.model.logical.workflow.authoring.SemQLCondition

/**
 * A workflow transition. (Applies to both branches and regular workflow steps)
 */
data class Transition(
    val name: String,
    val source: Step,
    val target: Step,
    val condition: SemQLCondition? = null
) {
    /**
     * Folds the fields with the multiplier 31, and a null condition adds 0, so equal transitions
     * always hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + target.hashCode()
        result = 31 * result + (condition?.hashCode() ?: 0)
        return result
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Transition) return false
        if (name != other.name) return false
        // Steps compare by container and name only, so step type and behavior are ignored here.
        if (source != other.source) return false
        if (target != other.target) return false
        if (condition != other.condition) return false
        return true
    }
}
