/*
 * Attribute names for a branch instance: its parallel block, given as an object and as an ID, plus
 * branch name and steps.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin

object BranchInstanceBuiltInAttributeNames {
    const val PARALLEL_BLOCK_INSTANCE_ID_ATTRIBUTE = "ParallelBlockInstanceID"
    const val PARALLEL_BLOCK_INSTANCE_ATTRIBUTE = "ParallelBlockInstance"
    const val BRANCH_NAME_ATTRIBUTE = "BranchName"
    const val STEPS_ATTRIBUTE = "Steps"
}
