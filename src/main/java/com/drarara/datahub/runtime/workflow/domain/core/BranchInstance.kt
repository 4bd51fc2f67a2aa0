/*
 * Runtime state of one branch of a parallel step instance. Constructing it registers it in the
 * parent's branchInstancesByBranchName map. It builds the branch's first step instance, linked to
 * the parent step and the branch name. It records the branch's end date and loads its step
 * instances from the repository in sequence-counter order. Equality and hashing use the branch and
 * the parent step instance.
 */
package com.drarara.datahub.runtime.workflow.domain.core

import com.drarara.datahub.runtime.workflow.domain.core.definition.ParallelBranch
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import java.util.Date

/**
 * A [BranchInstance] is an instance of a [ParallelBranch] (defined in workflow definition) linked to the current [StepInstance]'s [ParallelStep].
 *
 * @property parentStepInstance The current [StepInstance] linked to the [ParallelStep].
 * @property branch The [ParallelBranch] this instance is related to
 * @property initialStepName Initial [Step]'s name.
 */
class BranchInstance(
    val parentStepInstance: StepInstance,
    val branch: ParallelBranch,
    val initialStepName: String
) {

    var endDate: Date? = null
        private set

    init {
        // Runs for both constructors. A second instance for the same branch name replaces the
        // first in the parent's map.
        parentStepInstance.branchInstancesByBranchName[branch.name] = this
    }

    /**
     * Delegates to the primary constructor, so registration in the parent happens before endDate
     * is set; null leaves the branch open.
     */
    constructor(
        parentStepInstance: StepInstance,
        branch: ParallelBranch,
        initialStepName: String,
        endDate: Date? = null
    ) : this(parentStepInstance, branch, initialStepName) {
        this.endDate = endDate
    }

    /**
     * Overwrites any earlier end date; isEnded is true afterwards.
     */
    fun ended(date: Date) {
        endDate = date
    }

    /**
     * Copies the workflow instance id and parent step id from parentStepInstance and tags the step
     * with the branch name. These are the keys that allStepInstancesBySequenceCounter later
     * queries by.
     */
    fun initialStepInstance(stepInstanceId: StepInstanceId, initialStep: Step, dataSet: DataSetHandle, goldenSnapshotDataSet: DataSetHandle): StepInstance {
        return StepInstance(
            stepInstanceId = stepInstanceId,
            workflowInstanceId = parentStepInstance.workflowInstanceId,
            step = initialStep,
            previousDataSet = dataSet,
            goldenSnapshotDataSet = goldenSnapshotDataSet,
            parentStepInstanceId = parentStepInstance.stepInstanceId,
            parentBranchName = branch.name
        )
    }

    val isEnded: Boolean
        get() = endDate != null

    fun allStepInstancesBySequenceCounter(stepInstanceRepository: StepInstanceRepository): List<StepInstance> {
        // Sorts ascending by sequenceCounter, so counters 3, 1, 2 come back as 1, 2, 3.
        return stepInstanceRepository.findAllByParentStepInstanceIdAndBranchName(parentStepInstance.stepInstanceId, branch.name)
            .sortedBy { it.sequenceCounter }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BranchInstance

        if (branch != other.branch) return false
        if (parentStepInstance != other.parentStepInstance) return false

        return true
    }

    override fun hashCode(): Int {
        // Summing both hashes keeps hashCode consistent with equals, which compares exactly these
        // two fields.
        return branch.hashCode() + parentStepInstance.hashCode()
    }

    override fun toString(): String {
        return "${this.javaClass.simpleName}(branch=$branch, parentStepInstance=$parentStepInstance)"
    }

}
