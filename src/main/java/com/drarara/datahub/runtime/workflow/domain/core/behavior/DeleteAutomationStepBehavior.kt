package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.datahub.runtime.workflow.domain.copy.DataSetCopyService
import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.EndStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.delete.EntityRecordsUpdateService
import com.drarara.datahub.runtime.workflow.domain.loadid.NextLoadIdService
import com.drarara.datahub.runtime.workflow.domain.semql.StepInstanceExpressionResolver
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.dataaccess.FilterCondition

/**
 * [StepBehavior] for a [StepInstance] whose Automation is to mark records
 * for deletion.
 *
 * Copies the current data set before marking records as deleted on it.
 */
class DeleteAutomationStepBehavior(
    private val rootEntityName: EntityName,
    private val conditionForDeletion: FilterCondition,
    private val deleteType: String,
    private val deleteAuthorExpression: String,
    private val stepInstanceExpressionResolver: StepInstanceExpressionResolver,
    private val nextLoadIdService: NextLoadIdService,
    private val dataSetCopyService: DataSetCopyService,
    private val entityRecordsUpdateService: EntityRecordsUpdateService,
    endStepService: EndStepService
) : AutomationStepBehavior(endStepService) {

    /**
     * The order matters: copy, switch, then mark. Deletions land on the copy, and the data set the
     * step held before is left unchanged.
     */
    override fun performAutomation(stepInstance: StepInstance) {
        // Create a new data set by copying the current data set
        val dataScope = stepInstance.step.workflowDefinition.dataScope
        // Each execution gets a fresh load id, so every run writes into its own data set.
        val newDataSet = DataSetHandle(nextLoadIdService.nextLoadId())
        dataSetCopyService.copyDataSet(stepInstance.currentDataSet, newDataSet, dataScope)
        // The step now points at the copy, so the steps that follow see the deletions.
        stepInstance.changeCurrentDataSet(newDataSet)

        // Delete records on this new data set
        val deleteAuthor = resolveDeleteAuthor(stepInstance)
        // Deletion uses the same data scope as the copy, so it only touches what was copied.
        entityRecordsUpdateService.markEntityRecordsForDeletion(
            rootEntityName,
            newDataSet,
            conditionForDeletion,
            deleteType,
            deleteAuthor,
            dataScope)

        // Leave the current step.
        leave(stepInstance)
    }

    private fun resolveDeleteAuthor(stepInstance: StepInstance): String {
        // The expression is resolved against this step instance, and whatever value it yields
        // becomes the author text through toString().
        return stepInstanceExpressionResolver.resolveExpression(deleteAuthorExpression, stepInstance).toString()
    }
}
