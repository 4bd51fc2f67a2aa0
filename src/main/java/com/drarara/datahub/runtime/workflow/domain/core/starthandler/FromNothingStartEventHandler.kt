/*
 * Starts a workflow instance that has no parent record. It checks that the current user may start
 * workflows and validates the startup parameters. It then resolves a localized workflow label,
 * draws two new load ids for the instance's data set handles, and creates the instance through the
 * inherited createWorkflowInstance.
 */
package com.drarara.datahub.runtime.workflow.domain.core.starthandler

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.StartStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.definition.StartupParamsValidationRule
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowData
import com.drarara.datahub.runtime.workflow.domain.core.definition.labels.LabelResolutionService
import com.drarara.datahub.runtime.workflow.domain.loadid.NextLoadIdService
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import java.util.Locale

/**
 * Takes the shared start-handling collaborators and passes them to StartEventHandlerSupport; only
 * label resolution and load-id generation are used directly here.
 */
class FromNothingStartEventHandler(initialStep: Step,
                                   defaultPriority: Priority,
                                   workflowInstanceRepository: WorkflowInstanceRepository,
                                   stepInstanceRepository: StepInstanceRepository,
                                   currentDateProvider: CurrentDateProvider,
                                   startStepService: StartStepService,
                                   startupParamsValidationRule: StartupParamsValidationRule,
                                   authorizationHandler: AuthorizationHandler,
                                   private val labelResolutionService: LabelResolutionService,
                                   private val nextLoadIdService: NextLoadIdService) : StartEventHandlerSupport(
    initialStep,
    defaultPriority,
    workflowInstanceRepository,
    stepInstanceRepository,
    currentDateProvider,
    startStepService,
    startupParamsValidationRule,
    authorizationHandler) {

    fun handleStart(applicationName: String?,
                    startupParams: StartupParams,
                    locale: Locale): WorkflowInstanceId {

        // Read before the permission check so one user name is used for both log lines and as the
        // initiator of the new instance.
        val initiatorName = currentAuthenticatedUser().username

        // A refused start is signalled as IllegalArgumentException, and it happens before any
        // parameter validation or load id is drawn.
        if (!hasStartWorkflowInstancePermission()) {
            throw IllegalArgumentException("Current user is not authorized to start workflow.")
        }

        // Runs before nextLoadId is called, so startup parameters that fail validation use up no
        // load ids.
        validateStartupParams(startupParams)

        val workflowLabel = labelResolutionService.resolve(initialStep.workflowDefinition, locale)
        logger.debug("User '{}' starting a '{}' workflow with initial step '{}'...", initiatorName, initialStep.workflowDefinition.name, initialStep.name);
        // nextLoadId is called twice, so the two handles in WorkflowData get separate ids;
        // arguments are evaluated left to right, so the first handle gets the earlier id.
        var workflowInstanceId = createWorkflowInstance(
            WorkflowData(DataSetHandle(nextLoadIdService.nextLoadId()), DataSetHandle(nextLoadIdService.nextLoadId())),
            workflowLabel, initiatorName, applicationName, startupParams = startupParams)
        logger.debug("User '{}' started workflow '{}' id='{}' with initial step '{}'", initiatorName, initialStep.workflowDefinition.name, workflowInstanceId, initialStep.name)
        // The id returned is the one produced by createWorkflowInstance in the base class.
        return workflowInstanceId
    }
}
