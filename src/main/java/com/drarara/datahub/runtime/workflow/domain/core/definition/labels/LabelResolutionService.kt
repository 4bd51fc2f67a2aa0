/*
 * Resolves a display label in a given locale for a workflow definition, user task, step,
 * transition or parallel branch. Each resolve overload first reads the current data location from
 * DataLocationContextHolder and loads that location's logical model. It then finds the logical
 * element that matches the runtime definition by workflow name and element name. Finally it passes
 * that element, the locale and the runtime name to the model's label provider. The service caches
 * nothing, so every call repeats the model lookup.
 */
package com.drarara.datahub.runtime.workflow.domain.core.definition.labels

import com.drarara.datahub.runtime.workflow.domain.core.definition.ParallelBranch
import com.drarara.datahub.runtime.workflow.domain.core.definition.Transition
import com.drarara.datahub.runtime.workflow.domain.core.definition.UserTaskDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.runtime.model.logical.workflow.ParallelBlock
import com.drarara.mdm.runtime.model.logical.workflow.UserTask
import java.util.Locale

class LabelResolutionService(
		private val logicalModelProvider: DataLocationLogicalModelProvider
) {

	/**
	 * Looks up the logical workflow by the definition's name and passes that same name as the
	 * third argument to getLabel.
	 */
	fun resolve(workflowDefinition: WorkflowDefinition, locale: Locale): String {
		val logicalModel = logicalModelProvider.getLogicalModel(getCurrentDataLocation())
		val logicalModelLabelProvider = logicalModel.getLabelProvider()

		val logicalWorkflow = logicalModel.getWorkflow(workflowDefinition.name);
		return logicalModelLabelProvider.getLabel(logicalWorkflow, locale, workflowDefinition.name);
	}

	fun resolve(userTaskDefinition: UserTaskDefinition, workflowDefinition: WorkflowDefinition, locale: Locale): String {
		val logicalModel = logicalModelProvider.getLogicalModel(getCurrentDataLocation())
		val logicalModelLabelProvider = logicalModel.getLabelProvider()

		// Only steps that are UserTask instances count, so a step of another kind with the same
		// name is skipped. When nothing matches, null is passed to getLabel.
		val logicalUserTask = logicalModel.getWorkflow(workflowDefinition.name).allSteps
				.firstOrNull { it is UserTask && it.getName() == userTaskDefinition.taskName }
		return logicalModelLabelProvider.getLabel(logicalUserTask, locale, userTaskDefinition.taskName);
	}

	fun resolve(step: com.drarara.datahub.runtime.workflow.domain.core.definition.Step, locale: Locale): String {
		val logicalModel = logicalModelProvider.getLogicalModel(getCurrentDataLocation())
		val logicalModelLabelProvider = logicalModel.getLabelProvider()

		// Matches a step of any kind by name. If names repeat, the first match in allSteps wins.
		val logicalStep = logicalModel.getWorkflow(step.workflowDefinition.name).allSteps
				.firstOrNull { it.getName() == step.name }
		return logicalModelLabelProvider.getLabel(logicalStep, locale, step.name);
	}

	fun resolve(transition: Transition, locale: Locale): String {
		val logicalModel = logicalModelProvider.getLogicalModel(getCurrentDataLocation())
		val logicalModelLabelProvider = logicalModel.getLabelProvider()

		// Finds the transition's source step in the logical workflow, then the outgoing transition
		// with the same name. If either is missing, the safe calls yield null.
		val logicalTransition = logicalModel.getWorkflow(transition.source.workflowDefinition.name).allSteps
				.firstOrNull { it.getName() == transition.source.name }
				?.getOutgoingTransitions()
				?.firstOrNull { it.name == transition.name }

		return logicalModelLabelProvider.getLabel(logicalTransition, locale, transition.name);
	}

	fun resolve(parallelBranch: ParallelBranch, locale: Locale): String {
		val logicalModel = logicalModelProvider.getLogicalModel(getCurrentDataLocation())
		val logicalModelLabelProvider = logicalModel.getLabelProvider()

		// Unlike the other overloads, this uses first, so a missing parallel block or branch
		// throws NoSuchElementException rather than handing null to getLabel.
		val logicalParallelBlock = logicalModel.getWorkflow(parallelBranch.workflowDefinition.name).allSteps.filterIsInstance<ParallelBlock>()
				.first { it.getName() == parallelBranch.parentStep.name }
		val logicalParallelBranch = logicalParallelBlock.branches.first { it.getName() == parallelBranch.name }

		return logicalModelLabelProvider.getLabel(logicalParallelBranch, locale, parallelBranch.name);
	}

    /**
     * Turns the data location name held in DataLocationContextHolder into a DataLocationName.
     * Every resolve overload calls this before loading the model.
     */
    private fun getCurrentDataLocation(): DataLocationName {
        return DataLocationName.valueOf(DataLocationContextHolder.getContext().dataLocationName)
    }
}
