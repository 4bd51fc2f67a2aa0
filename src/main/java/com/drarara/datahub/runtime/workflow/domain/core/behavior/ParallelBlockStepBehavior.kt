/*
 * Runs a parallel block step in three phases: starting every branch, tracking when branches end,
 * and merging their data back into the parent step. execute creates a branch instance for each
 * defined branch and starts and saves its first step instance, seeded with the parent's previous
 * and golden snapshot data sets. branchEnded marks a branch ended, and once every branch of the
 * parent has ended it saves a MERGE_PARALLEL_BLOCK work item for the parent step instance.
 * mergeBranches copies the previous data set into a new load, applies each branch's changes in
 * merge order, makes the result the current data set and leaves the step.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.copy.DataSetCopyService
import com.drarara.datahub.runtime.workflow.domain.core.BranchInstance
import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.EndStepService
import com.drarara.datahub.runtime.workflow.domain.core.StartStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.definition.ParallelBranch
import com.drarara.datahub.runtime.workflow.domain.core.workitem.MergeParallelBlockConfiguration
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItem
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemHandlerType
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemRepository
import com.drarara.datahub.runtime.workflow.domain.datachange.ApplyDataSetChangesService
import com.drarara.datahub.runtime.workflow.domain.datachange.DataSetChangesFactory
import com.drarara.datahub.runtime.workflow.domain.loadid.NextLoadIdService
import org.slf4j.LoggerFactory

class ParallelBlockStepBehavior(
        private val stepInstanceRepository: StepInstanceRepository,
        private val workItemRepository: WorkItemRepository,
        private val startStepService: StartStepService,
        private val nextLoadIdService: NextLoadIdService,
        private val dataSetCopyService: DataSetCopyService,
        private val applyDataSetChangesService: ApplyDataSetChangesService,
        private val dataChangeSetFactory: DataSetChangesFactory,
        private val currentDateProvider: CurrentDateProvider,
        endStepService: EndStepService
) : AbstractStepBehavior(endStepService) {

    private val logger = LoggerFactory.getLogger(this::class.java)

    override fun execute(stepInstance: StepInstance) {
        stepInstance.step.getBranches().forEach { branch: ParallelBranch ->
            val branchInstance = stepInstance.createBranchInstance(branch)
            val id = stepInstanceRepository.nextId()
            // The !! throws a NullPointerException if the branch's initialStepName does not match
            // one of its child steps.
            val firstStep = branch.getChildStep(branch.initialStepName)!!
            val initialStepInstance = branchInstance.initialStepInstance(
                    id, firstStep, stepInstance.previousDataSet, stepInstance.goldenSnapshotDataSet)
            startStepService.startStep(initialStepInstance)
            // Saving after startStep persists whatever state startStep has set on the new step
            // instance.
            stepInstanceRepository.save(initialStepInstance)
        }
    }

    fun branchEnded(branchInstance: BranchInstance) {
        val currentDate = currentDateProvider.currentDate
        branchInstance.ended(currentDate)

        val parentStepInstance = branchInstance.parentStepInstance
        logger.debug("ParallelBlock '{}' (id:'{}') - branch '{}' ended",
                parentStepInstance.step.name,
                parentStepInstance.stepInstanceId,
                branchInstance.branch.name)
        // The merge is scheduled by whichever branch ends last: with branches A and B, A ending
        // only logs B as running, and B ending saves the work item.
        val allEnded = parentStepInstance.branchInstances.values.all { it.isEnded }
        if (allEnded) {
            logger.debug("ParallelBlock '{}' (id:'{}') - all branches completed: {}",
                    parentStepInstance.step.name,
                    parentStepInstance.stepInstanceId,
                    parentStepInstance.branchInstances.values.joinToString { "'${it.branch.name}'" }
            )
            workItemRepository.save(WorkItem.create(
                    workItemRepository.nextId(),
                    parentStepInstance.workflowInstanceId,
                    parentStepInstance.stepInstanceId,
                    WorkItemHandlerType.MERGE_PARALLEL_BLOCK,
                    MergeParallelBlockConfiguration()
            ))
        } else {
            val runningBranches = parentStepInstance.branchInstances.values
                    .filter { !it.isEnded }
            logger.debug("ParallelBlock '{}' (id:'{}') - running branch(es): {}",
                    parentStepInstance.step.name,
                    parentStepInstance.stepInstanceId,
                    runningBranches.joinToString { "'${it.branch.name}'" }
            )
        }
    }

    fun mergeBranches(stepInstance: StepInstance) {

        // All branch diffs are computed against previousDataSet, so a copy of that same data set
        // is the base they are layered onto.
        val workingCopyDataSet = createWorkingCopyOfPreviousDataSet(stepInstance)

        // Branches with a higher mergeOrder are applied after lower ones, so where two branches
        // change the same data, the later branch's change is applied last.
        stepInstance.branchInstances.values
                .sortedBy { it.branch.mergeOrder }
                .forEach { branchInstance ->
                    val latestDataSetOfBranchInstance = branchInstance
                            .allStepInstancesBySequenceCounter(stepInstanceRepository)
                            .last()
                            .currentDataSet
                    // The diff covers only the workflow definition's data scope, the same scope
                    // used to build the working copy.
                    val dataSetChanges = dataChangeSetFactory.createDataChangeSet(
                            stepInstance.previousDataSet,
                            latestDataSetOfBranchInstance,
                            stepInstance.step.workflowDefinition.dataScope)
                    if (dataSetChanges.hasChanges()) {
                        logger.debug("Apply changes made in branch {} => {}",
                                branchInstance.branch.name, dataSetChanges
                        )
                        applyDataSetChangesService.applyChanges(dataSetChanges, workingCopyDataSet)
                    } else {
                        logger.debug("No changes detected in branch {}", branchInstance.branch.name)
                    }
                }

        // The current data set is replaced before leave, so the step ends carrying the merged
        // data.
        stepInstance.changeCurrentDataSet(workingCopyDataSet)
        leave(stepInstance)
    }

    private fun createWorkingCopyOfPreviousDataSet(
            stepInstance: StepInstance): DataSetHandle {
        // A fresh load id gives the copy its own data set, so applying changes leaves
        // previousDataSet untouched.
        val workingCopyDataSet = DataSetHandle(nextLoadIdService.nextLoadId())
        dataSetCopyService.copyDataSet(
                stepInstance.previousDataSet,
                workingCopyDataSet,
                stepInstance.step.workflowDefinition.dataScope
        )
        return workingCopyDataSet
    }

}
