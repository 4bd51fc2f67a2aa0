/*
 * Starts workflows for the records written by a batch job once that job completes. handleStart
 * builds a filter on the batch id and runs it against every configured output descriptor. It hands
 * all resulting outputs to the mapper in one call and creates one workflow instance per mapped
 * entry, tagged with the batch id. Unlike the user-triggered handler, this one performs no
 * permission check and no startup-parameter validation. It records the fixed initiatedAs value as
 * the initiator rather than a logged-in user.
 */
package com.drarara.datahub.runtime.workflow.domain.core.starthandler

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.StartStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataRecordOutputDescriptor
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.labels.LabelResolutionService
import com.drarara.datahub.runtime.workflow.domain.dataoutput.DataRecordOutputMapper
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.mdm.datahub.dataaccess.FilterCondition
import java.math.BigInteger
import java.util.Locale

/**
 * This class handles start event triggered at the end of the batch
 *
 * @param initialStep The initial step associated to the start event
 * @param defaultPriority The default value of the priority that is used to start the
 *         workflows triggered by this handler
 *
 * @param jobName the job at the end of which the workflow will start
 */
class OnBatchCompletionStartEventHandler(
        initialStep: Step,
        defaultPriority: Priority,
        workflowInstanceRepository: WorkflowInstanceRepository,
        stepInstanceRepository: StepInstanceRepository,
        currentDateProvider: CurrentDateProvider,
        startStepService: StartStepService,
        authorizationHandler: AuthorizationHandler,
        val jobName: String,
        private val initiatedAs: String,
        private val labelResolutionService: LabelResolutionService,
        private val dataRecordOutputDescriptors: Collection<DataRecordOutputDescriptor>,
        private val dataRecordOutputMapper: DataRecordOutputMapper)
    :
        StartEventHandlerSupport(
                initialStep = initialStep,
                defaultPriority = defaultPriority,
                workflowInstanceRepository = workflowInstanceRepository,
                stepInstanceRepository = stepInstanceRepository,
                currentDateProvider = currentDateProvider,
                startStepService = startStepService,
                authorizationHandler = authorizationHandler) {

    /**
     * Returns an empty collection when no descriptor yields mappable data; otherwise it returns
     * one id per mapped entry, in the mapper's order.
     */
    fun handleStart(batchId: BigInteger): Collection<WorkflowInstanceId> {

        // For example, batch id 42 gives the condition "BatchID = 42".
        val batchIdCondition = FilterCondition.from("BatchID = $batchId")

        // Every descriptor receives the same batch condition, and each call adds one output to the
        // list, so two descriptors yield two outputs.
        val dataRecordOutputs = dataRecordOutputDescriptors.map { it.outputOf(batchIdCondition) }
        // All outputs are mapped together, so entries from different descriptors end up in one
        // list that is scoped by the definition's data scope.
        val workflowDataList = dataRecordOutputMapper.mapOutputs(dataRecordOutputs, initialStep.workflowDefinition.dataScope, initiatedAs)

        // An empty result is logged and returned as an empty list, not reported as a failure.
        if (workflowDataList.isEmpty()) {
            logger.debug("Workflow '{}', StartEvent '{}', Job '{}', BatchId '{}': no data found for workflow(s).", initialStep.workflowDefinition.name, initialStep.name, jobName, batchId)
            return emptyList()
        }

        logger.debug("Workflow '{}', StartEvent '{}', Job '{}', BatchId '{}': starting {} workflow(s)...", initialStep.workflowDefinition.name, initialStep.name, jobName, batchId, workflowDataList.size)

        val workflowDefinition = initialStep.workflowDefinition
        // The label is always resolved in English, because no caller locale exists for a
        // batch-triggered start.
        val workflowLabel = labelResolutionService.resolve(workflowDefinition, Locale.ENGLISH)

        return workflowDataList.map {
            // The batch id is passed instead of an application name or startup parameters, which
            // links each instance to the batch that produced its data.
            val workflowInstanceId = createWorkflowInstance(it, workflowLabel, initiatedAs, startupBatchId = batchId)
            logger.debug("Workflow '{}', StartEvent '{}', Job '{}', BatchId '{}': started workflow with id '{}'.", initialStep.workflowDefinition.name, initialStep.name, jobName, batchId, workflowInstanceId)
            workflowInstanceId
        }
    }
}
