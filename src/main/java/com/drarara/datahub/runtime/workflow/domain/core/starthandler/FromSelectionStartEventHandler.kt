/*
 * Starts workflows for records a user picks through a filter, a sort order and a limit.
 * handleStart checks the caller's permission and the startup parameters before touching any data.
 * It then asks the single output descriptor for matching records and has the mapper turn them into
 * workflow data within the definition's data scope. It creates one workflow instance per entry and
 * returns the new ids. The constructor forwards the step, priority, repositories, date provider,
 * start service, validation rule and authorization handler to StartEventHandlerSupport; only the
 * label service, descriptor and mapper stay with this class.
 */
package com.drarara.datahub.runtime.workflow.domain.core.starthandler

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.StartStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataRecordOutputDescriptor
import com.drarara.datahub.runtime.workflow.domain.core.definition.StartupParamsValidationRule
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.labels.LabelResolutionService
import com.drarara.datahub.runtime.workflow.domain.dataoutput.DataRecordOutputMapper
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.mdm.datahub.dataaccess.FilterCondition
import com.drarara.mdm.datahub.dataaccess.SortCriteria
import java.util.Locale

/**
 * This class handles start event triggered by the user
 *
 * @param initialStep The initial step associated to the start event
 * @param defaultPriority The default value of the priority that is used to start the
 *         workflows triggered by this handler
 */
class FromSelectionStartEventHandler(
        initialStep: Step,
        defaultPriority: Priority = Priority.NORMAL,
        workflowInstanceRepository: WorkflowInstanceRepository,
        stepInstanceRepository: StepInstanceRepository,
        currentDateProvider: CurrentDateProvider,
        startStepService: StartStepService,
        startupParamsValidationRule: StartupParamsValidationRule,
        authorizationHandler: AuthorizationHandler,
        private val labelResolutionService: LabelResolutionService,
        private val dataRecordOutputDescriptor: DataRecordOutputDescriptor,
        private val dataRecordOutputMapper: DataRecordOutputMapper)
    :
        StartEventHandlerSupport(
                initialStep = initialStep,
                defaultPriority = defaultPriority,
                workflowInstanceRepository = workflowInstanceRepository,
                stepInstanceRepository = stepInstanceRepository,
                currentDateProvider = currentDateProvider,
                startStepService = startStepService,
                startupParamsValidationRule = startupParamsValidationRule,
                authorizationHandler = authorizationHandler) {

    /**
     * Starts one workflow instance per entry mapped from the first limit records matching
     * filterCondition in the order of sortCriteria, and returns their ids in that order. If nothing
     * matches, it returns an empty collection instead of failing.
     */
    fun handleStart(
            applicationName: String?,
            startupParams: StartupParams,
            filterCondition: FilterCondition,
            sortCriteria: SortCriteria,
            limit: Int,
            locale: Locale): Collection<WorkflowInstanceId> {

        // The user name is read before the permission check, so it is also the initiator recorded
        // on every instance started by this call.
        val initiatorName = currentAuthenticatedUser().username

        // A refused caller gets an IllegalArgumentException, and nothing is queried, validated or
        // created.
        if (!hasStartWorkflowInstancePermission()) {
            throw IllegalArgumentException("Current user is not authorized to start workflow.")
        }
        // Validation runs before the data lookup, so invalid parameters fail the call even when no
        // record would match.
        validateStartupParams(startupParams)

        // The limit caps how many records are returned, and sortCriteria decides which records
        // fall inside that cap.
        val dataRecordOutput = dataRecordOutputDescriptor.outputOf(filterCondition, sortCriteria, limit)
        // The one output is wrapped in a list because the mapper takes several outputs at once;
        // the initiator name is passed along with the definition's data scope.
        val workflowDataList = dataRecordOutputMapper.mapOutputs(listOf(dataRecordOutput), initialStep.workflowDefinition.dataScope, initiatorName)

        // An empty result is not treated as an error; the label is not resolved and no instance is
        // created.
        if (workflowDataList.isEmpty()) {
            logger.debug("Workflow '{}', StartEvent '{}', Initiator '{}': no data found for workflow(s).", initialStep.workflowDefinition.name, initialStep.name, initiatorName)
            return emptyList()
        }

        // The label is resolved once in the caller's locale and shared by every instance started
        // here.
        val workflowLabel = labelResolutionService.resolve(initialStep.workflowDefinition, locale)

        logger.debug("User '{}' starting {} '{}' workflow(s) with initial step '{}'...", initiatorName, workflowDataList.size, initialStep.workflowDefinition.name, initialStep.name)
        // map keeps the mapper's order, so the returned ids line up with the workflow data entries
        // one to one.
        return workflowDataList.map {
            // Only this handler passes the caller's application name and startup parameters to
            // instance creation.
            val workflowInstanceId = createWorkflowInstance(it, workflowLabel, initiatorName, applicationName, startupParams = startupParams)
            logger.debug("User '{}' started workflow '{}' id='{}' with initial step '{}'.", initiatorName, initialStep.workflowDefinition.name, workflowInstanceId, initialStep.name)
            workflowInstanceId
        }
    }

}
