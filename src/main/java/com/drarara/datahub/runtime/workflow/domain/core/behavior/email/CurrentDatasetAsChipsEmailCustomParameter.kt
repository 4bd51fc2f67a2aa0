/*
 * Resolves an email parameter by summarizing the step instance's current dataset for the
 * configured root entity, with at most maxRecordCount records requested. The summary is wrapped
 * with the chips-per-row limit in CurrentDatasetAsChips, which renders it to HTML later.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior.email

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummarizer
import com.drarara.mdm.runtime.model.logical.workflow.authoring.RootEntity

class CurrentDatasetAsChipsEmailCustomParameter(
    name: String,
    val rootEntity: RootEntity,
    val maxRecordCount: Int,
    val maxChipsPerRow: Int,
    private val rootEntityRecordSummarizer: RootEntityRecordSummarizer
) : EmailCustomParameter(name) {

    override fun doResolve(stepInstance: StepInstance): Any {
        val qualifiedEntityName = rootEntity.entityDefinition.entity.entityName
        // The summarizer gets the entity name, the current dataset and the workflow definition's
        // data scope.
        val rootEntityRecordSummary = rootEntityRecordSummarizer.summarize(qualifiedEntityName, stepInstance.currentDataSet, stepInstance.step.workflowDefinition.dataScope, maxRecordCount)
        return CurrentDatasetAsChips(
            rootEntityRecordSummary = rootEntityRecordSummary,
            maxChipsPerRow = maxChipsPerRow
        )
    }
}
