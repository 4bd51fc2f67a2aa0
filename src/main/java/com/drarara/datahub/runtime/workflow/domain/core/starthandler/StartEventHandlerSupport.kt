/*
 * Shared base for start event handlers: subclasses call createWorkflowInstance to open a workflow
 * at initialStep, merge caller startup params with defaults, start the first step instance and
 * save both records through the two repositories. Permission checks and the current user are
 * delegated to the AuthorizationHandler, using the initial step's workflow definition name and
 * step name. validateStartupParams applies the optional validation rule and fails with
 * IllegalArgumentException when it reports any error message.
 */
package com.drarara.datahub.runtime.workflow.domain.core.starthandler

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.StartStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowParentRecord
import com.drarara.datahub.runtime.workflow.domain.core.definition.StartupParamsValidationRule
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowData
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.domain.users.User
import java.math.BigInteger
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Base support of start event handlers capabilities.
 *
 * @param startupParamsValidationRule optional rule used to validate [StartupParams] provided at workflow creation by the various
 * clients
 */
abstract class StartEventHandlerSupport (
  val initialStep: Step,
  private val defaultPriority: Priority,
  private val workflowInstanceRepository: WorkflowInstanceRepository,
  private val stepInstanceRepository: StepInstanceRepository,
  private val currentDateProvider: CurrentDateProvider,
  private val startStepService: StartStepService,
  private val startupParamsValidationRule: StartupParamsValidationRule? = null,
  private val authorizationHandler: AuthorizationHandler
) {


  /**
   * Created from the runtime class, so entries are logged under the concrete subclass name rather
   * than this base class.
   */
  protected val logger: Logger = LoggerFactory.getLogger(this.javaClass)

  protected fun createWorkflowInstance(
      workflowData: WorkflowData,
      workflowLabel: String,
      initiatorName: String,
      startupApplication: String? = null,
      startupBatchId: BigInteger? = null,
      startupParams: StartupParams? = null,
      parentRecord: WorkflowParentRecord? = null
  ): WorkflowInstanceId {

    // Fallback params: defaultPriority plus the workflow label as description, with every other
    // field left at its StartupParams default.
    val defaultStartupParams = StartupParams(priority = defaultPriority, description = workflowLabel)
    
    val workflowInstance = initialStep.workflowDefinition.createWorkflowInstance(
        workflowInstanceRepository.nextId(),
        initialStep,
        currentDateProvider.currentDate,
        initiatorName,
        startupApplication,
        startupBatchId,
        // missing priority and description fall back to the defaults
        startupParams?.let {
          // Only a null priority or description is replaced: params with priority null and
          // description "Nightly load" keep that description and get defaultPriority, and with no
          // params at all the whole default object is used.
          it.copy(
              priority = it.priority ?: defaultStartupParams.priority,
              description = it.description ?: defaultStartupParams.description
          )
        } ?: defaultStartupParams,
        parentRecord
    )
    // The assignee comes from the caller's params as given, since the defaults never carry one.
    val stepInstance = workflowInstance.initialStepInstance(stepInstanceRepository.nextId(), workflowData, startupParams?.nextTaskAssignee)
    // The step is started before either record is saved, and the instance id is returned only
    // after both saves complete.
    startStepService.startStep(stepInstance)
    stepInstanceRepository.save(stepInstance)
    workflowInstanceRepository.save(workflowInstance)
    return workflowInstance.id
  }

  protected fun currentAuthenticatedUser(): User {
    return authorizationHandler.currentAuthenticatedUser()
  }

  fun hasStartWorkflowInstancePermission(): Boolean {
    return authorizationHandler.hasStartWorkflowInstancePermission(
        initialStep.workflowDefinition.name,
        initialStep.name
    )
  }

  /**
   * Does nothing when no rule was supplied; otherwise all error messages are joined with commas
   * into one exception message.
   */
  fun validateStartupParams(startupParams: StartupParams) {
    startupParamsValidationRule?.run {
      val validationResult = validate(startupParams)
      if (validationResult.errorMessages.isNotEmpty()) {
        throw IllegalArgumentException("Startup params are not valid for start event '${initialStep.name}': ${validationResult.errorMessages.joinToString()}")
      }
    }
  }
}
