/*
 * Turns a logical data-authoring workflow into a runtime WorkflowDefinition whose steps carry
 * executable behaviors built from the collaborators held in this class's fields. map casts the
 * input, creates the definition, and then makes two passes over the logical steps. In the first
 * pass, createSteps creates each domain step and hands it to a mapFrom function chosen by the
 * step's logical subtype, which sets its StepType and behavior. In the second pass,
 * addStepsTransitions links the created steps by name. A parallel block repeats both passes inside
 * each of its branches. Any lateinit field read during mapping must be assigned before map is
 * called, or Kotlin throws UninitializedPropertyAccessException.
 */
package com.drarara.datahub.runtime.workflow.adapter.logicalmodel

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.adapter.stepper.StepperComponentHandler
import com.drarara.datahub.runtime.workflow.domain.copy.DataSetCopyService
import com.drarara.datahub.runtime.workflow.domain.core.EndStepService
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.StartStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.behavior.CallDatabaseProcedureAutomationStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.behavior.DeleteAutomationStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.behavior.EmailAutomationStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.behavior.EndEventStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.behavior.ParallelBlockStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.behavior.RouterStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.behavior.SetWorkflowMetadataAutomationStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.behavior.StartEventStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.behavior.SubmitAutomationStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.behavior.UserTaskStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.behavior.email.CurrentDatasetAsChipsEmailCustomParameter
import com.drarara.datahub.runtime.workflow.domain.core.behavior.email.EmailAutomationEmailMessageFactory
import com.drarara.datahub.runtime.workflow.domain.core.behavior.email.EmailContentType
import com.drarara.datahub.runtime.workflow.domain.core.behavior.email.SemQLEmailCustomParameter
import com.drarara.datahub.runtime.workflow.domain.core.behavior.email.SemQLEmailsRecipientSource
import com.drarara.datahub.runtime.workflow.domain.core.behavior.email.SemQLUsernamesRecipientSource
import com.drarara.datahub.runtime.workflow.domain.core.behavior.email.UsersFromRoleRecipientSource
import com.drarara.datahub.runtime.workflow.domain.core.behavior.email.WorkflowAdminsRecipientSource
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataRecordOutputDescriptor
import com.drarara.datahub.runtime.workflow.domain.core.definition.ParallelBranch
import com.drarara.datahub.runtime.workflow.domain.core.definition.RetentionPolicy
import com.drarara.datahub.runtime.workflow.domain.core.definition.RetentionTimeUnit
import com.drarara.datahub.runtime.workflow.domain.core.definition.StartupParamsValidationRule
import com.drarara.datahub.runtime.workflow.domain.core.definition.StepType
import com.drarara.datahub.runtime.workflow.domain.core.definition.StepsContainer
import com.drarara.datahub.runtime.workflow.domain.core.definition.UserTaskAssignmentNotificationSettings
import com.drarara.datahub.runtime.workflow.domain.core.definition.UserTaskDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.labels.LabelResolutionService
import com.drarara.datahub.runtime.workflow.domain.core.starthandler.FromNothingStartEventHandler
import com.drarara.datahub.runtime.workflow.domain.core.starthandler.FromParentStartEventHandler
import com.drarara.datahub.runtime.workflow.domain.core.starthandler.FromSelectionStartEventHandler
import com.drarara.datahub.runtime.workflow.domain.core.starthandler.OnBatchCompletionStartEventHandler
import com.drarara.datahub.runtime.workflow.domain.core.usertask.CandidateLookupService
import com.drarara.datahub.runtime.workflow.domain.core.usertask.CompletionParamsValidationRule
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTaskTransitionHandlerImpl
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemRepository
import com.drarara.datahub.runtime.workflow.domain.datachange.ApplyDataSetChangesService
import com.drarara.datahub.runtime.workflow.domain.datachange.DataSetChangesFactory
import com.drarara.datahub.runtime.workflow.domain.dataoutput.DataRecordOutputMapper
import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummarizer
import com.drarara.datahub.runtime.workflow.domain.delete.EntityRecordsUpdateService
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.email.EmailService
import com.drarara.datahub.runtime.workflow.domain.loadid.NextLoadIdService
import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.domain.semql.StepInstanceConditionResolver
import com.drarara.datahub.runtime.workflow.domain.semql.StepInstanceExpressionResolver
import com.drarara.datahub.runtime.workflow.domain.users.UserService
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.dataaccess.DataQueryService
import com.drarara.mdm.datahub.dataaccess.FilterCondition
import com.drarara.mdm.datahub.dataaccess.FilterConditionFactory
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.datahub.services.authoring.GoldenAuthoringCheckoutService
import com.drarara.mdm.datahub.services.load.WorkflowSubmitLoadService
import com.drarara.mdm.dataui.usertask.InteractionComponentLifecycleHooks
import com.drarara.mdm.runtime.model.logical.IFunctionArgument
import com.drarara.mdm.runtime.model.logical.workflow.BatchCompletionStartupContextDefinition
import com.drarara.mdm.runtime.model.logical.workflow.CallDatabaseProcedureAutomation
import com.drarara.mdm.runtime.model.logical.workflow.CompletionParamsDefinition
import com.drarara.mdm.runtime.model.logical.workflow.DataRecordOutput
import com.drarara.mdm.runtime.model.logical.workflow.DeleteAutomation
import com.drarara.mdm.runtime.model.logical.workflow.EmailAutomation
import com.drarara.mdm.runtime.model.logical.workflow.EmailCustomParameterType
import com.drarara.mdm.runtime.model.logical.workflow.EmailRecipientSourceType
import com.drarara.mdm.runtime.model.logical.workflow.EndEvent
import com.drarara.mdm.runtime.model.logical.workflow.ManualStartupContextDefinition
import com.drarara.mdm.runtime.model.logical.workflow.ParallelBlock
import com.drarara.mdm.runtime.model.logical.workflow.ParallelBranchStartEvent
import com.drarara.mdm.runtime.model.logical.workflow.Router
import com.drarara.mdm.runtime.model.logical.workflow.SetWorkflowMetadataAutomation
import com.drarara.mdm.runtime.model.logical.workflow.StartEvent
import com.drarara.mdm.runtime.model.logical.workflow.StartupParamsDefinition
import com.drarara.mdm.runtime.model.logical.workflow.Step
import com.drarara.mdm.runtime.model.logical.workflow.SubmitAutomation
import com.drarara.mdm.runtime.model.logical.workflow.UserTask
import com.drarara.mdm.runtime.model.logical.workflow.UserTaskTransition
import com.drarara.mdm.runtime.model.logical.workflow.Workflow
import com.drarara.mdm.runtime.model.logical.workflow.WorkflowStartEvent
import com.drarara.mdm.runtime.model.logical.workflow.authoring.DataAuthoringWorkflow

/**
 * Holds no per-mapping state of its own. The fields are collaborators that are handed to the
 * behaviors, start handlers and validation rules it builds, so one set of service instances ends
 * up shared by all of them, and dataLocationName is read afresh on each access.
 */
class LogicalWorkflowMapper {

    /**
     * Passed to every start handler, the user task behavior, the user task transition handlers and
     * the parallel block behavior.
     */
    lateinit var currentDateProvider: CurrentDateProvider

    /**
     * Read only by the two validation-rule factories, createStartupParamsValidationRule and
     * createCompletionParamsValidationRule.
     */
    lateinit var mimeTypeDetectionService: MimeTypeDetectionService

    lateinit var workflowInstanceRepository: WorkflowInstanceRepository

    lateinit var stepInstanceRepository: StepInstanceRepository

    lateinit var startStepService: StartStepService

    /**
     * Every step behavior created by the mapFrom functions receives this service, from start and
     * end events through routers and parallel blocks.
     */
    lateinit var endStepService: EndStepService

    /**
     * Among the start handlers, only the from-nothing handler receives this; it is also given to
     * the user task, delete and parallel block behaviors.
     */
    lateinit var nextLoadIdService: NextLoadIdService

    lateinit var authoringCheckoutService: GoldenAuthoringCheckoutService

    /**
     * Used only when building the submit automation behavior.
     */
    lateinit var filterConditionFactory: FilterConditionFactory

    lateinit var dataSetCopyService: DataSetCopyService

    lateinit var candidateLookupService: CandidateLookupService

    lateinit var interactionComponentLifecycleHooks: InteractionComponentLifecycleHooks

    lateinit var labelResolutionService: LabelResolutionService

    lateinit var dataChangeSetFactory: DataSetChangesFactory

    lateinit var workItemRepository: WorkItemRepository

    lateinit var workflowSubmitLoadService: WorkflowSubmitLoadService

    lateinit var applyDataSetChangesService: ApplyDataSetChangesService

    lateinit var stepInstanceExpressionResolver: StepInstanceExpressionResolver

    lateinit var stepInstanceConditionResolver: StepInstanceConditionResolver

    /**
     * Queried for the current data location when mapping email automations (admin role grants) and
     * database procedure calls (declared function arguments).
     */
    lateinit var logicalModelProvider: DataLocationLogicalModelProvider

    lateinit var emailService: EmailService

    lateinit var userService: UserService

    lateinit var rootEntityRecordSummarizer: RootEntityRecordSummarizer

    lateinit var emailAutomationEmailMessageFactory: EmailAutomationEmailMessageFactory

    lateinit var dataRecordOutputMapper: DataRecordOutputMapper

    lateinit var entityRecordsUpdateService: EntityRecordsUpdateService

    /**
     * Given to every start handler and to each user task transition handler.
     */
    lateinit var authorizationHandler: AuthorizationHandler

    /**
     * Needed only by the from-parent start handler.
     */
    lateinit var dataQueryService: DataQueryService

    /**
     * Resolved through DataLocationContextHolder on every read, so the logical model used for
     * email and procedure steps is the one for the data location active on the calling context at
     * the moment map runs.
     */
    private val dataLocationName: DataLocationName
        get() = DataLocationName.valueOf(DataLocationContextHolder.getContext().dataLocationName)

    /**
     * Builds the definition header first and then fills it with steps; the returned definition is
     * complete, with behaviors, start handlers, user task definitions and transitions in place.
     */
    fun map(logicalWorkflow: Workflow): WorkflowDefinition {
        // Smart-casts the parameter to DataAuthoringWorkflow for the rest of the method; any other
        // Workflow subtype fails here with a ClassCastException before anything is built.
        logicalWorkflow as DataAuthoringWorkflow
        // The definition starts out with no steps; the name, data scope, converted retention
        // policy, admin role and notification settings are copied from the logical workflow.
        val workflowDefinition = WorkflowDefinition(
            name = logicalWorkflow.name,
            dataScope = com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope.fromLogicalDataScope(logicalWorkflow.dataScope),
            retentionPolicy = toDomainRetentionPolicy(logicalWorkflow.retentionPolicy),
            workflowAdminRole = logicalWorkflow.workflowAdminRole,
            notificationSettings = logicalWorkflow.notificationSettings.let {
                // Only the admin due-date notification flag is carried over into the domain
                // notification settings.
                com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowNotificationSettings(
                    notifyAdminOnWorkflowDueDate = it.notifyAdminOnWorkflowDueDate
                )
            }
        )

        // Every step is created before any transition is added, because a transition may target a
        // step listed later. For example, if A transitions to B and B comes after A, linking
        // during creation would find no B and fail checkNotNull.
        createSteps(workflowDefinition, logicalWorkflow.steps, logicalWorkflow)
        addStepsTransitions(logicalWorkflow.steps, workflowDefinition)

        return workflowDefinition
    }

    /**
     * Converts the logical retention policy. Only the PERIOD type reads duration and timeUnit;
     * requireNotNull throws IllegalArgumentException if either is absent. The unit is converted by
     * its name through RetentionTimeUnit.valueOf, so each logical unit needs a domain unit with
     * the same name.
     */
    private fun toDomainRetentionPolicy(retentionPolicy: com.drarara.mdm.runtime.model.logical.workflow.RetentionPolicy): RetentionPolicy {
        // This when is used as a value and has no else branch, so it must cover every
        // RetentionType; a new retention type will not compile until it is mapped here.
        return when (retentionPolicy.retentionType) {
            com.drarara.mdm.runtime.model.logical.workflow.RetentionPolicy.RetentionType.FOREVER -> RetentionPolicy.ForeverRetention
            com.drarara.mdm.runtime.model.logical.workflow.RetentionPolicy.RetentionType.NO_RETENTION -> RetentionPolicy.NoRetention
            // For example, a PERIOD policy with duration 30 and a unit named U becomes
            // PeriodRetention(duration = 30, timeUnit = RetentionTimeUnit.valueOf("U")). FOREVER
            // and NO_RETENTION map to singletons and ignore the other fields.
            com.drarara.mdm.runtime.model.logical.workflow.RetentionPolicy.RetentionType.PERIOD -> RetentionPolicy.PeriodRetention(
                duration = requireNotNull(retentionPolicy.duration),
                timeUnit = requireNotNull(retentionPolicy.timeUnit).let { RetentionTimeUnit.valueOf(it.name) }
            )
        }
    }

    /**
     * First pass over one container, either the workflow root or a parallel branch. A domain step
     * is created in the container under each logical step's name, and then configured.
     * logicalWorkflow is passed through because email and parallel block mapping read
     * workflow-level data.
     */
    private fun createSteps(stepsContainer: StepsContainer, logicalSteps: List<Step>, logicalWorkflow: DataAuthoringWorkflow) {
        logicalSteps.forEach { logicalStep ->
            val step = stepsContainer.createStep(logicalStep.name)
            // Logical step types with no matching branch fall into the empty else. Their step is
            // still created, so it can be a transition target, but this method gives it no type
            // and no behavior.
            when (logicalStep) {
                is StartEvent -> mapFromStartEvent(step, logicalStep, stepsContainer)
                is EndEvent -> mapFromEndEvent(step)
                is UserTask -> mapFromUserTask(step, logicalStep, stepsContainer)
                is SubmitAutomation -> mapFromSubmitAutomation(step, logicalStep)
                is EmailAutomation -> mapFromEmailAutomation(step, logicalStep, logicalWorkflow)
                is DeleteAutomation -> mapFromDeleteAutomation(step, logicalStep)
                is SetWorkflowMetadataAutomation -> mapFromSetWorkflowMetadataAutomation(step, logicalStep)
                is CallDatabaseProcedureAutomation -> mapFromCallDatabaseProcedureAutomation(step, logicalStep)
                is Router -> mapFromRouter(step)
                is ParallelBlock -> mapFromParallelBlock(step, logicalStep, logicalWorkflow)
                else -> {
                }
            }
        }
    }

    /**
     * Every start event gets a start behavior and START_EVT type. A workflow start event
     * additionally registers a start handler on the definition, matched to its startup context. A
     * parallel branch start event inside a branch instead marks the branch's entry step.
     */
    private fun mapFromStartEvent(
        step: com.drarara.datahub.runtime.workflow.domain.core.definition.Step,
        logicalStep: StartEvent,
        stepsContainer: StepsContainer
    ) {
        step.stepBehavior = StartEventStepBehavior(endStepService = endStepService)
        step.type = StepType.START_EVT
        // A workflow start event may only appear directly in the WorkflowDefinition. One found
        // inside a parallel branch throws IllegalStateException, which aborts the whole map call.
        if (logicalStep is WorkflowStartEvent) {
            if (stepsContainer !is WorkflowDefinition) {
                throw IllegalStateException("Invalid start event '${logicalStep.name}': only allowed at workflow root level")
            }
            // Each startup context kind registers its own handler type with this step as
            // initialStep. The logical defaultPriority is converted by name with Priority.valueOf.
            when (val startupContextDefinition = logicalStep.startupContextDefinition) {
                is ManualStartupContextDefinition.StartFromNothingStartupContextDefinition -> {
                    // A start with no input data. This is the only start handler given
                    // nextLoadIdService; its validation rule is derived from the context's startup
                    // parameters.
                    stepsContainer.addFromNothingStartEventHandler(
                        FromNothingStartEventHandler(
                            initialStep = step,
                            defaultPriority = Priority.valueOf(logicalStep.defaultPriority),
                            workflowInstanceRepository = workflowInstanceRepository,
                            stepInstanceRepository = stepInstanceRepository,
                            currentDateProvider = currentDateProvider,
                            startStepService = startStepService,
                            startupParamsValidationRule = createStartupParamsValidationRule(startupContextDefinition.startupParamsDefinition),
                            authorizationHandler = authorizationHandler,
                            labelResolutionService = labelResolutionService,
                            nextLoadIdService = nextLoadIdService
                        )
                    )
                }
                is ManualStartupContextDefinition.StartFromSelectionStartupContextDefinition -> {
                    // A start from selected records. Besides the shared collaborators, it receives
                    // a descriptor built from the context's data record output and the mapper that
                    // applies it.
                    stepsContainer.addFromSelectionStartEventHandler(
                        FromSelectionStartEventHandler(
                            initialStep = step,
                            defaultPriority = Priority.valueOf(logicalStep.defaultPriority),
                            workflowInstanceRepository = workflowInstanceRepository,
                            stepInstanceRepository = stepInstanceRepository,
                            currentDateProvider = currentDateProvider,
                            startStepService = startStepService,
                            startupParamsValidationRule = createStartupParamsValidationRule(startupContextDefinition.startupParamsDefinition),
                            authorizationHandler = authorizationHandler,
                            labelResolutionService = labelResolutionService,
                            dataRecordOutputDescriptor = startupContextDefinition.dataRecordOutput.toDataRecordOutputDescriptor(),
                            dataRecordOutputMapper = dataRecordOutputMapper
                        )
                    )
                }
                is ManualStartupContextDefinition.StartFromParentStartupContextDefinition -> {
                    // A start from a parent record. The handler receives the query service, the
                    // root and parent entity names, the parent record source type, the one-to-many
                    // reference expression and a descriptor for the parent record output.
                    stepsContainer.addFromParentStartEventHandler(
                        FromParentStartEventHandler(
                            initialStep = step,
                            defaultPriority = Priority.valueOf(logicalStep.defaultPriority),
                            workflowInstanceRepository = workflowInstanceRepository,
                            stepInstanceRepository = stepInstanceRepository,
                            currentDateProvider = currentDateProvider,
                            startStepService = startStepService,
                            startupParamsValidationRule = createStartupParamsValidationRule(startupContextDefinition.startupParamsDefinition),
                            authorizationHandler = authorizationHandler,
                            labelResolutionService = labelResolutionService,

                            dataQueryService = dataQueryService,
                            rootEntityName = startupContextDefinition.rootEntityName,
                            parentEntityName = startupContextDefinition.parentEntityName,
                            parentRecordSourceType = startupContextDefinition.parentRecordSourceType,
                            oneToManyRefExpression = startupContextDefinition.oneToManyRefExpression,
                            parentDataRecordOutputDescriptor = startupContextDefinition.parentDataRecordOutput.toDataRecordOutputDescriptor(),
                            dataRecordOutputMapper = dataRecordOutputMapper
                        )
                    )
                }
                is BatchCompletionStartupContextDefinition -> {
                    // A start triggered on batch completion. Unlike the three manual contexts, it
                    // gets no startup-params validation rule; instead it carries the job name,
                    // initiatedAs and a list of output descriptors.
                    stepsContainer.addOnBatchCompletionStartEventHandler(
                        OnBatchCompletionStartEventHandler(
                            initialStep = step,
                            defaultPriority = Priority.valueOf(logicalStep.defaultPriority),
                            workflowInstanceRepository = workflowInstanceRepository,
                            stepInstanceRepository = stepInstanceRepository,
                            currentDateProvider = currentDateProvider,
                            startStepService = startStepService,
                            authorizationHandler = authorizationHandler,

                            jobName = startupContextDefinition.jobName,
                            initiatedAs = startupContextDefinition.initiatedAs,
                            labelResolutionService = labelResolutionService,
                            dataRecordOutputDescriptors = startupContextDefinition.dataRecordOutputs.map {
                                // Each data record output is converted separately, so the
                                // handler's descriptor list keeps the same order and count as the
                                // logical outputs.
                                it.toDataRecordOutputDescriptor()
                            },
                            dataRecordOutputMapper = dataRecordOutputMapper
                        )
                    )
                }
            }
        }
        // The branch's entry step is recorded by name. If a branch contains two such start events,
        // the one mapped last wins. A ParallelBranchStartEvent outside a branch only gets the
        // behavior and type set above.
        if (logicalStep is ParallelBranchStartEvent && stepsContainer is ParallelBranch) {
            stepsContainer.initialStepName = step.name
        }
    }

    /**
     * When there is no condition, or the condition has no value, the descriptor falls back to
     * FilterCondition.TRUE instead of carrying a null; otherwise the condition value is parsed
     * with FilterCondition.from.
     */
    private fun DataRecordOutput.toDataRecordOutputDescriptor(): DataRecordOutputDescriptor {
        return DataRecordOutputDescriptor(
            rootEntityName = rootEntityName,
            dataRecordCondition = conditionOnDataRecord?.value?.let { FilterCondition.from(it) } ?: FilterCondition.TRUE,
            dataRecordSourceType = dataRecordSourceType
        )
    }

    /**
     * An end event needs nothing from the logical step: just the end behavior and END_EVT type.
     */
    private fun mapFromEndEvent(step: com.drarara.datahub.runtime.workflow.domain.core.definition.Step) {
        step.stepBehavior = EndEventStepBehavior(endStepService = endStepService)
        step.type = StepType.END_EVT
    }

    /**
     * Builds a UserTaskDefinition from the logical task, wraps it in the user task behavior, and
     * registers it with the workflow definition. The same definition object is shared by the step
     * behavior and the workflow-level registry.
     */
    private fun mapFromUserTask(
        step: com.drarara.datahub.runtime.workflow.domain.core.definition.Step,
        logicalStep: UserTask,
        stepsContainer: StepsContainer
    ) {
        step.type = StepType.USER_TASK

        // A new StepperComponentHandler is created for each user task, so handlers are never
        // shared between tasks.
        val interactionComponentHandler = StepperComponentHandler(
            interactionComponentLifecycleHooks = interactionComponentLifecycleHooks,
            workflowInstanceRepository = workflowInstanceRepository
        )
        // assigneeCondition takes only the condition's value and is null when no condition is set.
        // The transition handler map is keyed by transition name, and rootEntityName is read
        // through the task's root entity definition.
        val userTaskDefinition = UserTaskDefinition(
            taskName = logicalStep.name,
            assigneeRequiredRole = logicalStep.assigneeRequiredRole,
            assigneeCondition = logicalStep.assigneeCondition?.value,
            assigneeCanReleaseTask = logicalStep.assigneeCanReleaseTask,
            assignmentNotificationSettings = UserTaskAssignmentNotificationSettings(
                enableCandidateNotifications = logicalStep.enableCandidateNotifications,
                enableAssigneeNotifications = logicalStep.enableAssigneeNotifications
            ),
            iconUri = logicalStep.iconUri,
            relatedApplicationName = logicalStep.relatedApplicationName,
            interactionComponentHandler = interactionComponentHandler,
            userTaskTransitionHandlers = createUserTaskTransitionHandlerMap(logicalStep),
            rootEntityName = logicalStep.rootEntity.entityDefinition.entity.entityName,
            timeLimitNotificationSettings = logicalStep.timeLimitNotificationSettings.let {
                // All four time-limit notification fields are copied into the domain settings
                // unchanged.
                com.drarara.datahub.runtime.workflow.domain.core.definition.UserTaskTimeLimitNotificationSettings(
                    maxDurationMinutes = it.maxDurationMinutes,
                    notifyCandidatesOrAssignee = it.notifyCandidatesOrAssignee,
                    notifyAdmin = it.notifyAdmin,
                    notifyRole = it.notifyRole
                )
            },
            workflowDueDateNotificationSettings = logicalStep.workflowDueDateNotificationSettings.let {
                // Only the candidates-or-assignee flag is carried over for workflow due-date
                // notifications.
                com.drarara.datahub.runtime.workflow.domain.core.definition.UserTaskWorkflowDueDateNotificationSettings(notifyCandidatesOrAssignee = it.notifyCandidatesOrAssignee)
            }
        )
        step.stepBehavior = UserTaskStepBehavior(
            userTaskDefinition = userTaskDefinition,
            dataSetCopyService = dataSetCopyService,
            candidateLookupService = candidateLookupService,
            currentDateProvider = currentDateProvider,
            nextLoadIdService = nextLoadIdService,
            endStepService = endStepService
        )
        // Registration goes through the container's workflowDefinition rather than the container
        // itself. Because of that, a user task inside a parallel branch is still registered on the
        // root definition, alongside tasks from every other branch.
        stepsContainer.workflowDefinition.addUserTaskDefinition(userTaskDefinition)
    }

    /**
     * Builds the email automation behavior. First the data admin role set is computed, then each
     * logical recipient and custom parameter is turned into its runtime counterpart; any missing
     * required attribute aborts mapping with an IllegalStateException naming the item and the
     * step.
     */
    private fun mapFromEmailAutomation(
        step: com.drarara.datahub.runtime.workflow.domain.core.definition.Step,
        logicalStep: EmailAutomation,
        logicalWorkflow: DataAuthoringWorkflow
    ) {
        step.type = StepType.EMAIL_AUTOMATION

        // The logical model is fetched anew for each email step, for whatever data location is
        // current.
        val logicalModel = logicalModelProvider.getLogicalModel(dataLocationName)
        // For example, grants DataAdmins (data admin) and Stewards (not admin) with workflow admin
        // role WfAdmins give {DataAdmins, WfAdmins}. A null workflowAdminRole is dropped by
        // filterNotNull, and an admin role that equals a granted role appears only once thanks to
        // toSet.
        val dataAdminUserRoles = logicalModel.modelPrivGrants.filter { it.isDataAdmin }
            .map { it.roleName }
            .plus(logicalWorkflow.workflowAdminRole)
            .filterNotNull()
            .toSet()

        // Subject, body and the remaining settings are copied as they are. The content type is
        // converted by name to EmailContentType. The recipient and parameter lists keep the
        // logical order.
        step.stepBehavior = EmailAutomationStepBehavior(
            applicationName = logicalStep.applicationName,
            replyTo = logicalStep.replyTo,
            senderName = logicalStep.senderName,
            emailRecipientSources = logicalStep.to.map { recipient ->
                return@map when (recipient.sourceType) {
                    // Both SemQL recipient kinds require semQLExpression; this when has no else,
                    // so a new source type will not compile until it is handled here.
                    EmailRecipientSourceType.SEMQL_EMAILS -> {
                        SemQLEmailsRecipientSource(
                            name = recipient.name,
                            semQLExpression = recipient.semQLExpression ?: throw IllegalStateException("SemQL value missing for EmailRecipientSource '${recipient.name}' in EmailAutomation '${logicalStep.name}'"),
                            stepInstanceExpressionResolver = stepInstanceExpressionResolver
                        )
                    }
                    // Same as above, but the expression resolves usernames, so the user service is
                    // also needed to look up those users.
                    EmailRecipientSourceType.SEMQL_USERNAMES -> {
                        SemQLUsernamesRecipientSource(
                            name = recipient.name,
                            semQLExpression = recipient.semQLExpression ?: throw IllegalStateException("SemQL value missing for EmailRecipientSource '${recipient.name}' in EmailAutomation '${logicalStep.name}'"),
                            stepInstanceExpressionResolver = stepInstanceExpressionResolver,
                            userService = userService
                        )
                    }
                    // A role recipient requires a role name and resolves its users through the
                    // user service.
                    EmailRecipientSourceType.USERS_FROM_ROLE -> UsersFromRoleRecipientSource(
                        name = recipient.name,
                        role = recipient.role ?: throw IllegalStateException("Role value missing for EmailRecipientSource '${recipient.name}' in EmailAutomation '${logicalStep.name}'"),
                        userService = userService
                    )
                    // Every WORKFLOW_ADMINS recipient in this step receives the same precomputed
                    // role set from above.
                    EmailRecipientSourceType.WORKFLOW_ADMINS -> WorkflowAdminsRecipientSource(
                        name = recipient.name,
                        dataAdminUserRoles = dataAdminUserRoles,
                        userService = userService
                    )
                }
            },
            recipientMaxCount = logicalStep.recipientMaxCount,
            customParameters = logicalStep.customParameters.map { parameter ->
                return@map when (parameter.parameterType) {
                    // A SemQL parameter requires an expression and resolves it per step instance.
                    EmailCustomParameterType.SEMQL -> {
                        SemQLEmailCustomParameter(
                            name = parameter.name,
                            expression = parameter.semQLExpression ?: throw IllegalStateException("SemQL expression missing for EmailCustomParameter '${parameter.name}' in EmailAutomation '${logicalStep.name}'"),
                            stepInstanceExpressionResolver = stepInstanceExpressionResolver
                        )
                    }
                    // The named arguments are evaluated in order, so when several values are
                    // missing, the error reports root entity first, then maxRecordCount, then
                    // maxChipsPerRow.
                    EmailCustomParameterType.CURRENT_DATASET_AS_CHIPS -> {
                        CurrentDatasetAsChipsEmailCustomParameter(
                            name = parameter.name,
                            rootEntity = parameter.rootEntity ?: throw IllegalStateException("Missing root entity for EmailCustomParameter '${parameter.name}' in EmailAutomation '${logicalStep.name}'"),
                            maxRecordCount = parameter.maxRecordCount ?: throw IllegalStateException("MaxRecordCount missing  for EmailCustomParameter '${parameter.name}' in EmailAutomation '${logicalStep.name}'"),
                            maxChipsPerRow = parameter.maxChipsPerRow ?: throw IllegalStateException("MaxChipsPerRow missing for EmailCustomParameter '${parameter.name}' in EmailAutomation '${logicalStep.name}'"),
                            rootEntityRecordSummarizer = rootEntityRecordSummarizer
                        )
                    }
                }
            },
            subject = logicalStep.subject,
            body = logicalStep.body,
            contentType = EmailContentType.valueOf(logicalStep.contentType.name),
            failOnError = logicalStep.failOnError,
            emailService = emailService,
            userService = userService,
            stepInstanceExpressionResolver = stepInstanceExpressionResolver,
            emailAutomationEmailMessageFactory = emailAutomationEmailMessageFactory,
            endStepService = endStepService
        )
    }

    /**
     * Copies the submit user expression and the integration job, and wires in the services the
     * submit behavior needs to build, load and apply data changes.
     */
    private fun mapFromSubmitAutomation(
        step: com.drarara.datahub.runtime.workflow.domain.core.definition.Step,
        logicalStep: SubmitAutomation
    ) {
        step.type = StepType.SUBMIT_AUTOMATION
        // filterConditionFactory and authoringCheckoutService reach a step behavior only through
        // this submit automation.
        step.stepBehavior = SubmitAutomationStepBehavior(
            submitUserExpression = logicalStep.submitUserExpression,
            integrationJob = logicalStep.integrationJob,
            stepInstanceExpressionResolver = stepInstanceExpressionResolver,
            workItemRepository = workItemRepository,
            dataChangeSetFactory = dataChangeSetFactory,
            workflowSubmitLoadService = workflowSubmitLoadService,
            applyDataSetChangesService = applyDataSetChangesService,
            authoringCheckoutService = authoringCheckoutService,
            filterConditionFactory = filterConditionFactory,
            endStepService = endStepService
        )
    }

    /**
     * Maps a delete automation onto its behavior for the logical entity name.
     */
    private fun mapFromDeleteAutomation(
        step: com.drarara.datahub.runtime.workflow.domain.core.definition.Step,
        logicalStep: DeleteAutomation
    ) {
        step.type = StepType.DELETE_AUTOMATION
        // An absent deletion condition becomes FilterCondition.TRUE. The delete type is passed as
        // its enum constant name, not as the enum itself.
        step.stepBehavior = DeleteAutomationStepBehavior(
            rootEntityName = logicalStep.entityName,
            conditionForDeletion = logicalStep.conditionForDeletion?.let { FilterCondition.from(it) } ?: FilterCondition.TRUE,
            deleteType = logicalStep.deleteType.name,
            deleteAuthorExpression = logicalStep.deleteAuthorExpression,
            stepInstanceExpressionResolver = stepInstanceExpressionResolver,
            nextLoadIdService = nextLoadIdService,
            dataSetCopyService = dataSetCopyService,
            entityRecordsUpdateService = entityRecordsUpdateService,
            endStepService = endStepService
        )
    }

    /**
     * Maps each metadata change to its SemQL value expression.
     */
    private fun mapFromSetWorkflowMetadataAutomation(
        step: com.drarara.datahub.runtime.workflow.domain.core.definition.Step,
        logicalStep: SetWorkflowMetadataAutomation
    ) {
        step.type = StepType.SET_WKFLOW_METADATA_AUTOMATION
        step.stepBehavior = SetWorkflowMetadataAutomationStepBehavior(
            metadataSemQLExpressions = logicalStep.workflowMetadataChanges.associate {
                // Keys are converted by name to the behavior's WorkflowMetadata. Because associate
                // keeps the last pair for a repeated key, two changes to the same metadata leave
                // only the later expression.
                SetWorkflowMetadataAutomationStepBehavior.WorkflowMetadata.valueOf(it.metadata.name) to it.valueSemQLExpression
            },
            stepInstanceExpressionResolver = stepInstanceExpressionResolver,
            workflowInstanceRepository = workflowInstanceRepository,
            endStepService = endStepService
        )
    }

    private fun mapFromCallDatabaseProcedureAutomation(
        step: com.drarara.datahub.runtime.workflow.domain.core.definition.Step,
        logicalStep: CallDatabaseProcedureAutomation
    ) {
        // The argument list comes from the SQL function in the logical model that has the
        // procedure's name. If none is found, orEmpty yields no arguments, and every workflow
        // argument is dropped.
        val logicalModel = logicalModelProvider.getLogicalModel(dataLocationName)
        val modelProcedureArguments = logicalModel.sqlFunctions.firstOrNull {
            it.name == logicalStep.procedureName
        }?.functionArguments.orEmpty()

        step.type = StepType.CALL_DB_PROCEDURE_AUTOMATION
        // Positions follow the model's declaration order, not the workflow's. For example, model
        // arguments (id, codes[]) and workflow arguments (codes1, id) give id at 0 with id's
        // expression, and codes1 at 1, matched through the array rule. A model argument with no
        // match keeps its model name and gets a null expression.
        step.stepBehavior = CallDatabaseProcedureAutomationStepBehavior(
            procedureName = logicalStep.procedureName,
            procedureArguments = modelProcedureArguments.mapIndexed { modelArgIndex, modelArg ->
                val workflowProcedureArgument = logicalStep.procedureArguments.find {
                    // find returns only the first match, so for an array argument only one
                    // numbered workflow argument is used; workflow arguments that match no model
                    // argument are ignored.
                    it.name == modelArg.name || it.isArrayArgumentFor(modelArg)
                }
                return@mapIndexed CallDatabaseProcedureAutomationStepBehavior.ProcedureArgument(
                    name = workflowProcedureArgument?.name ?: modelArg.name,
                    semQLExpression = workflowProcedureArgument?.semqlExpression,
                    position = modelArgIndex
                )
            },
            stepInstanceExpressionResolver = stepInstanceExpressionResolver,
            endStepService = endStepService
        )
    }

    // An array model argument matches workflow arguments named after it with a numeric suffix.
    private fun CallDatabaseProcedureAutomation.ProcedureArgument.isArrayArgumentFor(modelArg: IFunctionArgument): Boolean =
        modelArg.isArray && Regex("^${modelArg.name}(\\d+)$").matches(name)

    /**
     * A router gets no configuration from its logical step. Its routing depends on the transition
     * conditions added later by addStepsTransitions, which the condition resolver evaluates.
     */
    private fun mapFromRouter(step: com.drarara.datahub.runtime.workflow.domain.core.definition.Step) {
        step.type = StepType.ROUTER
        step.stepBehavior = RouterStepBehavior(stepInstanceConditionResolver, endStepService)
    }

    /**
     * Each branch is fully built, steps and transitions alike, before the block's own behavior is
     * set. Nested parallel blocks recurse through createSteps.
     */
    private fun mapFromParallelBlock(
        step: com.drarara.datahub.runtime.workflow.domain.core.definition.Step,
        logicalStep: ParallelBlock,
        logicalWorkflow: DataAuthoringWorkflow
    ) {
        step.type = StepType.PARALLEL_BLOCK

        // The branch index is the logical branch's position in the list.
        logicalStep.branches.forEachIndexed { index, logicalBranch ->
            val branch = step.createBranch(logicalBranch.name, index)
            // Both passes run against the branch as container, so step names and transition
            // targets are resolved through the branch's getChildStep instead of the workflow root.
            createSteps(branch, logicalBranch.steps, logicalWorkflow)
            addStepsTransitions(logicalBranch.steps, branch)
        }

        step.stepBehavior = ParallelBlockStepBehavior(
            stepInstanceRepository = stepInstanceRepository,
            workItemRepository = workItemRepository,
            startStepService = startStepService,
            nextLoadIdService = nextLoadIdService,
            dataSetCopyService = dataSetCopyService,
            applyDataSetChangesService = applyDataSetChangesService,
            dataChangeSetFactory = dataChangeSetFactory,
            currentDateProvider = currentDateProvider,
            endStepService = endStepService
        )
    }

    /**
     * Second pass, run after all steps in the container exist. Source and target are both looked
     * up by name, and checkNotNull throws IllegalStateException when either lookup returns null,
     * such as for a target name that matches no step. The transition name and condition are passed
     * through unchanged.
     */
    private fun addStepsTransitions(logicalSteps: List<Step>, stepsContainer: StepsContainer) {
        logicalSteps.forEach { logicalStep ->
            logicalStep.outgoingTransitions.forEach { transition ->
                checkNotNull(stepsContainer.getChildStep(logicalStep.name)).addOutgoingTransition(
                    name = transition.name,
                    target = checkNotNull(stepsContainer.getChildStep(transition.targetStepName)),
                    condition = transition.condition
                )
            }
        }
    }

    /**
     * Copies the startup parameter flags and attachment limits into a new rule. Each manual start
     * handler gets its own instance.
     */
    private fun createStartupParamsValidationRule(startupParamsDefinition: StartupParamsDefinition) =
        StartupParamsValidationRule(
            mimeTypeDetectionService = mimeTypeDetectionService,
            descriptionSupported = startupParamsDefinition.descriptionParamSupported,
            commentSupported = startupParamsDefinition.commentParamSupported,
            commentRequired = startupParamsDefinition.commentParamRequired,
            prioritySupported = startupParamsDefinition.priorityParamSupported,
            dueDateSupported = startupParamsDefinition.dueDateParamSupported,
            dueDateRequired = startupParamsDefinition.dueDateParamRequired,
            attachmentsSupported = startupParamsDefinition.attachmentParamSupported,
            attachmentsRequired = startupParamsDefinition.attachmentParamRequired,
            attachmentsMimeTypes = startupParamsDefinition.attachmentParamMimeTypes,
            attachmentsMaxFileSize = startupParamsDefinition.attachmentParamMaxFileSize,
            attachmentsMaxFileCount = startupParamsDefinition.attachmentParamMaxFileCount,
            nextTaskAssigneeSupported = startupParamsDefinition.nextTaskAssigneeParamSupported,
            nextTaskAssigneeRequired = startupParamsDefinition.nextTaskAssigneeParamRequired
        )

    /**
     * Only outgoing transitions of type UserTaskTransition get a handler; others are skipped. If a
     * task has none, the map is empty. Transitions sharing a name collapse to the last one,
     * because associate overwrites earlier keys.
     */
    private fun createUserTaskTransitionHandlerMap(logicalUserTask: UserTask): Map<String, UserTaskTransitionHandlerImpl> {
        return logicalUserTask.outgoingTransitions.filterIsInstance<UserTaskTransition>()
            .associate { userTaskTransition ->
                userTaskTransition.name to UserTaskTransitionHandlerImpl(
                    transitionName = userTaskTransition.name,
                    completionBehavior = userTaskTransition.completionBehavior,
                    completionParamsValidationRule = createCompletionParamsValidationRule(
                        userTaskTransition.completionParamsDefinition
                    ),
                    workflowInstanceRepository = workflowInstanceRepository,
                    currentDateProvider = currentDateProvider,
                    authorizationHandler = authorizationHandler
                )
            }
    }

    /**
     * Copies the completion parameter flags and attachment limits into a new rule, one per user
     * task transition.
     */
    private fun createCompletionParamsValidationRule(completionParamsDefinition: CompletionParamsDefinition) =
        CompletionParamsValidationRule(
            mimeTypeDetectionService = mimeTypeDetectionService,
            workflowDescriptionSupported = completionParamsDefinition.workflowDescriptionParamSupported,
            workflowPrioritySupported = completionParamsDefinition.workflowPriorityParamSupported,
            workflowDueDateSupported = completionParamsDefinition.workflowDueDateParamSupported,
            workflowDueDateRequired = completionParamsDefinition.workflowDueDateParamRequired,
            commentSupported = completionParamsDefinition.commentParamSupported,
            commentRequired = completionParamsDefinition.commentParamRequired,
            attachmentsSupported = completionParamsDefinition.attachmentParamSupported,
            attachmentsRequired = completionParamsDefinition.attachmentParamRequired,
            attachmentsMimeTypes = completionParamsDefinition.attachmentParamMimeTypes,
            attachmentsMaxFileSize = completionParamsDefinition.attachmentParamMaxFileSize,
            attachmentsMaxFileCount = completionParamsDefinition.attachmentParamMaxFileCount,
            nextTaskAssigneeSupported = completionParamsDefinition.nextTaskAssigneeParamSupported,
            nextTaskAssigneeRequired = completionParamsDefinition.nextTaskAssigneeParamRequired
        )
}
