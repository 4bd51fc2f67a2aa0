/*
 * Looks up workflow definitions in the logical model of the data location held by the current
 * context, and converts each logical workflow with the mapper. Each lookup fetches the model
 * again, so results follow whatever data location the context holds at call time. The context must
 * therefore be set before any method is called.
 */
package com.drarara.datahub.runtime.workflow.adapter.logicalmodel

import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.runtime.model.logical.IModel
import com.drarara.mdm.runtime.model.logical.workflow.BatchCompletionStartupContextDefinition
import com.drarara.mdm.runtime.model.logical.workflow.Workflow
import com.drarara.mdm.runtime.model.logical.workflow.WorkflowStartEvent

class LogicalModelWorkflowDefinitionProvider(
		private val logicalModelProvider: DataLocationLogicalModelProvider,
		private val logicalWorkflowMapper: LogicalWorkflowMapper
) : WorkflowDefinitionProvider {

	fun getLogicalModel(): IModel {
		return logicalModelProvider.getLogicalModel(DataLocationName.valueOf(DataLocationContextHolder.getContext().dataLocationName))
	}

	override fun findByName(workflowName: String): WorkflowDefinition? {
		// Returns null without calling the mapper when the model has no workflow with this name.
		val logicalWorkflow = getLogicalModel().getWorkflow(workflowName);
		return logicalWorkflow?.let { logicalWorkflowMapper.map(it) }
	}

	override fun findAll(): Collection<WorkflowDefinition> {
		return getLogicalModel().workflows.values.map { logicalWorkflowMapper.map(it) }
	}

	override fun findBySubscribedBatchCompletion(jobName: String): Collection<WorkflowDefinition> {
		return getLogicalModel().workflows.values
				.filter { hasBatchCompletionStartEventForJob(it, jobName) }
				.map { logicalWorkflowMapper.map(it) }
	}

	/**
	 * A workflow matches when at least one of its steps is a start event whose startup context is
	 * a batch-completion definition for the same job. Any other startup context casts to null, and
	 * null never equals the non-null job name.
	 */
	private fun hasBatchCompletionStartEventForJob(workflow: Workflow, jobName: String): Boolean {
		return workflow.steps.any {
			it is WorkflowStartEvent
					&& (it.startupContextDefinition as? BatchCompletionStartupContextDefinition)?.jobName == jobName
		}
	}

}
