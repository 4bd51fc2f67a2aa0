/*
 * Attribute names for a parallel block instance: its ID, step instance and branches.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin

object ParallelBlockInstanceBuiltInAttributeNames {
    const val ID_ATTRIBUTE = "ID"
    const val STEP_INSTANCE_ATTRIBUTE = "StepInstance"
    const val BRANCHES_ATTRIBUTE = "Branches"
}
