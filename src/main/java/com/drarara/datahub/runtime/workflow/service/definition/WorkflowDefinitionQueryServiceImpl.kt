/*
 * Turns the deployed workflows of a data location's logical model into localized definition data.
 * Both public queries fetch the logical model by data location name and hand each workflow to
 * mapLogicalWorkflow. That method maps every step through mapLogicalStep, and each step's outgoing
 * transitions through mapLogicalTransition, resolving labels for the given locale along the way.
 * Step kind and start event kind are chosen by type checks against the logical model classes. The
 * model's label provider is cast to IRuntimeLabelProvider and passed down through every mapping
 * call, and no state is kept between calls apart from the logger.
 */
package com.drarara.datahub.runtime.workflow.service.definition

import com.drarara.datahub.runtime.workflow.domain.core.definition.StepType
import com.drarara.datahub.runtime.workflow.service.definition.data.StartEventType
import com.drarara.datahub.runtime.workflow.service.definition.data.StepData
import com.drarara.datahub.runtime.workflow.service.definition.data.TransitionData
import com.drarara.datahub.runtime.workflow.service.definition.data.WorkflowDefinitionData
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.runtime.model.labels.IRuntimeLabelProvider
import com.drarara.mdm.runtime.model.logical.workflow.BatchCompletionStartupContextDefinition
import com.drarara.mdm.runtime.model.logical.workflow.CallDatabaseProcedureAutomation
import com.drarara.mdm.runtime.model.logical.workflow.DeleteAutomation
import com.drarara.mdm.runtime.model.logical.workflow.EmailAutomation
import com.drarara.mdm.runtime.model.logical.workflow.EndEvent
import com.drarara.mdm.runtime.model.logical.workflow.ManualStartupContextDefinition
import com.drarara.mdm.runtime.model.logical.workflow.ParallelBlock
import com.drarara.mdm.runtime.model.logical.workflow.Router
import com.drarara.mdm.runtime.model.logical.workflow.SetWorkflowMetadataAutomation
import com.drarara.mdm.runtime.model.logical.workflow.StartEvent
import com.drarara.mdm.runtime.model.logical.workflow.Step
import com.drarara.mdm.runtime.model.logical.workflow.SubmitAutomation
import com.drarara.mdm.runtime.model.logical.workflow.Task
import com.drarara.mdm.runtime.model.logical.workflow.UserTask
import com.drarara.mdm.runtime.model.logical.workflow.Workflow
import com.drarara.mdm.runtime.model.logical.workflow.WorkflowStartEvent
import org.slf4j.LoggerFactory
import java.util.Locale

/**
 * Reads definitions through the injected DataLocationLogicalModelProvider and keeps no cache of
 * its own, so each query fetches the logical model again.
 */
class WorkflowDefinitionQueryServiceImpl(private val logicalModelProvider: DataLocationLogicalModelProvider) : WorkflowDefinitionQueryService {

    private val logger = LoggerFactory.getLogger(this.javaClass)

    override fun deployedWorkflowDefinitionsDataOfDataLocation(dataLocationName: String, locale: Locale): Collection<WorkflowDefinitionData> {
        // Yields one definition per entry of the model's workflows map; a data location with no
        // workflows yields an empty collection.
        val logicalModel = this.logicalModelProvider.getLogicalModel(DataLocationName.valueOf(dataLocationName))
        return logicalModel.workflows.values.map {
            this.mapLogicalWorkflow(it, logicalModel.labelProvider as IRuntimeLabelProvider, locale)
        }
    }

    override fun deployedWorkflowDefinitionDataOfName(dataLocationName: String, workflowName: String, locale: Locale): WorkflowDefinitionData {
        val logicalModel = this.logicalModelProvider.getLogicalModel(DataLocationName.valueOf(dataLocationName))
        // When the workflow exists, the return inside let leaves the whole method, so the fallback
        // below runs only for a missing workflow.
        logicalModel.getWorkflow(workflowName)?.let { workflow ->
            return this.mapLogicalWorkflow(workflow, logicalModel.labelProvider as IRuntimeLabelProvider, locale)
        }
        logger.debug("Workflow definition '$workflowName' not found")
        // A missing workflow does not throw: the caller gets a placeholder whose label is the
        // requested name, with no admin role and no steps.
        return WorkflowDefinitionData(workflowName, workflowName, null, emptyList())
    }

    private fun mapLogicalWorkflow(logicalWorkflow: Workflow, labelProvider: IRuntimeLabelProvider, locale: Locale): WorkflowDefinitionData {
        val name = logicalWorkflow.name
        val label = labelProvider.getLabel(logicalWorkflow, locale, logicalWorkflow.name)
        val workflowAdminRole = logicalWorkflow.workflowAdminRole
        // Every entry of allSteps is mapped, but the only candidate parent blocks are the
        // ParallelBlock instances found in steps, and that list is rebuilt for each mapped step.
        val steps = logicalWorkflow.allSteps.map {
            this.mapLogicalStep(it, labelProvider, locale, logicalWorkflow.steps.filterIsInstance<ParallelBlock>())
        }
        return WorkflowDefinitionData(name, label, workflowAdminRole, steps)
    }

    /**
     * Builds one step's data. The labels of its enclosing parallel block and branch are null when
     * no block from parallelBlocks contains the step.
     */
    private fun mapLogicalStep(logicalStep: Step, labelProvider: IRuntimeLabelProvider, locale: Locale, parallelBlocks: Collection<ParallelBlock>): StepData {
        // The parallel block, if any, that has a branch containing this step
        val parentStep = parallelBlocks.firstOrNull { it.branches.any { branch -> branch.steps.contains(logicalStep) } }
        val name = logicalStep.name
        val label = labelProvider.getLabel(logicalStep, locale, logicalStep.name)
        val parallelBlockLabel = parentStep?.let { labelProvider.getLabel(it, locale, it.name) }
        // Searches the found block's branches again with the same test, so the label comes from
        // the first branch that lists the step; a step in a block's second branch gets that
        // branch's label along with the block's label.
        val parallelBranchLabel = parentStep?.branches?.firstOrNull {branch -> branch.steps.contains(logicalStep) }?.let { labelProvider.getLabel(it, locale, it.name) }
        val type = stepType(logicalStep)
        val eventType = startEventType(logicalStep)
        // Only Task steps carry an icon URI; for any other step it is null.
        val iconUri = (logicalStep as? Task)?.iconUri
        val transitions = logicalStep.outgoingTransitions.map {
            this.mapLogicalTransition(it, labelProvider, locale)
        }
        return StepData(name, type, eventType, label, parallelBlockLabel, parallelBranchLabel, iconUri, transitions)
    }

    private fun mapLogicalTransition(logicalTransition: Step.Transition, labelProvider: IRuntimeLabelProvider, locale: Locale): TransitionData {
        val name = logicalTransition.name
        val label = labelProvider.getLabel(logicalTransition, locale, logicalTransition.name)
        return TransitionData(name, label)
    }

    /**
     * The first matching branch wins, so a class that passes several checks gets the earlier type.
     * Any other Step class throws IllegalStateException, which aborts the mapping of the whole
     * workflow.
     */
    private fun stepType(step: Step): StepType {
        return when (step) {
            is UserTask -> StepType.USER_TASK
            is StartEvent -> StepType.START_EVT
            is EndEvent -> StepType.END_EVT
            is SubmitAutomation -> StepType.SUBMIT_AUTOMATION
            is EmailAutomation -> StepType.EMAIL_AUTOMATION
            is DeleteAutomation -> StepType.DELETE_AUTOMATION
            is SetWorkflowMetadataAutomation -> StepType.SET_WKFLOW_METADATA_AUTOMATION
            is CallDatabaseProcedureAutomation -> StepType.CALL_DB_PROCEDURE_AUTOMATION
            is Router -> StepType.ROUTER
            is ParallelBlock -> StepType.PARALLEL_BLOCK
            else -> throw IllegalStateException("Unknown step class '${step.javaClass.simpleName}'")
        }
    }

    /**
     * A step that is not a WorkflowStartEvent becomes null through the safe cast and falls to
     * else, as does a start event whose startup context is null or of an unlisted class. For
     * example, a Router gives null, while a start event with a batch completion context gives
     * ON_BATCH_COMPLETION.
     */
    private fun startEventType(step: Step): StartEventType? {
        return when ((step as? WorkflowStartEvent)?.startupContextDefinition) {
            is ManualStartupContextDefinition.StartFromNothingStartupContextDefinition -> StartEventType.FROM_NOTHING
            is ManualStartupContextDefinition.StartFromSelectionStartupContextDefinition -> StartEventType.FROM_SELECTION
            is ManualStartupContextDefinition.StartFromParentStartupContextDefinition -> StartEventType.FROM_PARENT
            is BatchCompletionStartupContextDefinition -> StartEventType.ON_BATCH_COMPLETION
            else -> null
        }
    }
}
