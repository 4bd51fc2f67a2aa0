/*
 * Handles workflow management commands: starting instances from a parent record, from a record
 * selection or from nothing, starting them when a batch completes, killing an instance and
 * retrying a step instance. Every public command runs its body through doInTransaction, inherited
 * from AbstractWorkflowService, keyed by the command's data location name. The three start paths
 * follow one order: look up the definition by name, find the named start event handler of the
 * matching kind, check the start permission, build and validate StartupParams, then delegate to
 * the handler. Kill and retry check workflow admin permission and then update instances, step
 * instances and work items through the repositories.
 */
package com.drarara.datahub.runtime.workflow.service.management

import com.drarara.commons.sql.spring.tx.support.NestedTransactionDefinitionSupport
import com.drarara.commons.util.lang.executeWith
import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.Attachment
import com.drarara.datahub.runtime.workflow.domain.core.CommentAndAttachments
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.core.error.ErrorHandler
import com.drarara.datahub.runtime.workflow.domain.core.starthandler.OnBatchCompletionStartEventHandler
import com.drarara.datahub.runtime.workflow.domain.core.starthandler.StartupParams
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemRepository
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemsReleasedEvent
import com.drarara.datahub.runtime.workflow.domain.event.DomainEventPublisher
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.AuthorizationException
import com.drarara.datahub.runtime.workflow.service.RequestNotAllowedException
import com.drarara.datahub.runtime.workflow.service.StepInstanceNotFoundException
import com.drarara.datahub.runtime.workflow.service.WorkflowDefinitionNotFoundException
import com.drarara.datahub.runtime.workflow.service.WorkflowInstanceNotFoundException
import com.drarara.datahub.runtime.workflow.service.management.command.KillWorkflowInstanceCommand
import com.drarara.datahub.runtime.workflow.service.management.command.RetryStepInstanceCommand
import com.drarara.datahub.runtime.workflow.service.management.command.SignalBatchCompletedCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromNothingCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowFromParentCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartWorkflowsFromSelectionCommand
import com.drarara.datahub.runtime.workflow.service.management.data.AttachmentData
import com.drarara.datahub.runtime.workflow.service.management.data.RecordSelectionData
import com.drarara.mdm.datahub.dataaccess.FilterCondition
import com.drarara.mdm.datahub.dataaccess.SortCriteria

import java.math.BigInteger
import java.util.UUID

import javax.sql.DataSource

import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.DefaultTransactionDefinition
import org.springframework.transaction.support.TransactionTemplate

/**
 * The first four constructor arguments go only to the base class. The remaining arguments are kept
 * as fields and used directly by the command methods.
 */
class WorkflowInstanceApplicationServiceImpl(
        platformTransactionManager: PlatformTransactionManager,
        authorizationHandler: AuthorizationHandler,
        blueprintContainer: BlueprintContainer,
        dataSource: DataSource,
        private val workflowDefinitionProvider: WorkflowDefinitionProvider,
        private val workflowInstanceRepository: WorkflowInstanceRepository,
        private val stepInstanceRepository: StepInstanceRepository,
        private val workItemRepository: WorkItemRepository,
        private val errorHandler: ErrorHandler,
        private val currentDateProvider: CurrentDateProvider)
    : AbstractWorkflowService(platformTransactionManager, authorizationHandler, blueprintContainer, dataSource),
    WorkflowInstanceApplicationService {

    /**
     * Returns the WorkflowInstanceId produced by the handler's handleStart, inside the transaction
     * for the command's data location.
     */
    override fun startFromParent(command: StartWorkflowFromParentCommand): WorkflowInstanceId = doInTransaction(command.dataLocationName) {
        // Exactly one parent reference is accepted. If both are null, or both are set, an
        // IllegalArgumentException is raised before any definition lookup.
        require((command.parentRecordId != null && command.parentRecordSelection == null) ||
                (command.parentRecordId == null && command.parentRecordSelection != null)) {
            "When starting from parent either parentRecordId or parentRecordIdFilterCondition must not be null"
        }
        // An unknown workflow name throws WorkflowDefinitionNotFoundException from the helper
        // below.
        val workflowDefinition = workflowDefinition(command.workflowName)
        // This is null when the definition has no from-parent start event with this name, even if
        // a start event of another kind uses that name.
        val startEventHandler = workflowDefinition.getFromParentStartEventHandler(command.startEventName)
                ?: throw StartEventNotFoundException("Start event not found with name '${command.startEventName}' in workflow '${command.workflowName}'")
        // The permission is checked before the startup params are built, so an unauthorized caller
        // gets AuthorizationException even when the params are invalid.
        if (!startEventHandler.hasStartWorkflowInstancePermission())
            throw AuthorizationException("Current user is not authorized to start workflow '${command.workflowName}' with start event '${command.startEventName}'")
        with(command) {
            // A validation failure comes back as InvalidStartupParamsException rather than as the
            // raw IllegalArgumentException.
            val startEventParams = buildStartupParams(this, startEventHandler::validateStartupParams)
            // Only the selection's filter condition is passed here. Its sort and limit are not
            // used on this path, and the filter is null when a parentRecordId is given instead.
            startEventHandler.handleStart(startupApplicationName, startEventParams, parentRecordId, parentRecordSelection?.toFilterCondition(), initiatorLocale)
        }
    }

    /**
     * Returns whatever collection of instance IDs the selection handler produces for the selected
     * records.
     */
    override fun startFromSelection(command: StartWorkflowsFromSelectionCommand): Collection<WorkflowInstanceId> = doInTransaction(command.dataLocationName) {
        val workflowDefinition = workflowDefinition(command.workflowName)
        val startEventHandler = workflowDefinition.getFromSelectionStartEventHandler(command.startEventName)
                ?: throw StartEventNotFoundException("Start event not found with name '${command.startEventName}' in workflow '${command.workflowName}'")
        if (!startEventHandler.hasStartWorkflowInstancePermission())
            throw AuthorizationException("Current user is not authorized to start workflow '${command.workflowName}' with start event '${command.startEventName}'")
        with(command) {
            val startEventParams = buildStartupParams(this, startEventHandler::validateStartupParams)
            // The selection is split into a filter condition, sort criteria and a row limit, which
            // are handed to the handler separately.
            startEventHandler.handleStart(startupApplicationName, startEventParams, selection.toFilterCondition(), selection.toSortCriteria(), selection.limit, initiatorLocale)
        }
    }

    /**
     * No record context is passed: only the application name, the validated params and the
     * initiator locale.
     */
    override fun startFromNothing(command: StartWorkflowFromNothingCommand): WorkflowInstanceId = doInTransaction(command.dataLocationName) {
        val workflowDefinition = workflowDefinition(command.workflowName)
        val startEventHandler = workflowDefinition.getFromNothingStartEventHandler(command.startEventName)
                ?: throw StartEventNotFoundException("Start event not found with name '${command.startEventName}' in workflow '${command.workflowName}'")
        if (!startEventHandler.hasStartWorkflowInstancePermission())
            throw AuthorizationException("Current user is not authorized to start workflow '${command.workflowName}' with start event '${command.startEventName}'")
        with(command) {
            val startEventParams = buildStartupParams(this, startEventHandler::validateStartupParams)
            startEventHandler.handleStart(startupApplicationName, startEventParams, initiatorLocale)
        }
    }

    /**
     * Every definition subscribed to the job is visited, and each of its batch-completion handlers
     * for that job is tried in turn. A failing handler is logged and does not stop the others.
     */
    override fun signalBatchCompleted(command: SignalBatchCompletedCommand) = doInTransaction(command.dataLocationName) {
        val onBatchCompletionWorkflowDefinitions = workflowDefinitionProvider.findBySubscribedBatchCompletion(command.jobName)
        onBatchCompletionWorkflowDefinitions.forEach { definition ->
            definition.getOnBatchCompletionStartEventHandlers(command.jobName).forEach { startEventHandler ->
                startEventHandler.tryHandleStart(command.batchId)
            }
        }
    }

    // A failing start event is only logged so that the remaining start events still run; its
    // nested transaction undoes only its own changes, so a database error (which aborts the whole
    // transaction on PostgreSQL) does not fail the others
    private fun OnBatchCompletionStartEventHandler.tryHandleStart(batchId: BigInteger) {
        try {
            // A new TransactionTemplate is built for each handler. Each handleStart therefore gets
            // its own scope, whose propagation depends on dbType, inside the outer
            // doInTransaction.
            executeWith(TransactionTemplate(platformTransactionManager, DefaultTransactionDefinition(NestedTransactionDefinitionSupport(dbType).propagationBehavior))) {
                handleStart(batchId)
            }
        } catch (e: Exception) {
            // The exception is passed after the four values that fill the placeholders, so it does
            // not fill a placeholder itself.
            logger.error("Workflow '{}', Start Event '{}', Job '{}', BatchId '{}': failed to start on batch completion",
                    initialStep.workflowDefinition.name,
                    initialStep.name,
                    jobName,
                    batchId,
                    e)
        }
    }

    override fun killWorkflowInstance(command: KillWorkflowInstanceCommand) = doInTransaction(command.dataLocationName) {
        val workflowInstanceId = command.workflowInstanceId
        // Any IllegalArgumentException raised in this block, including one from the permission
        // check, is reported as WorkflowInstanceNotFoundException. AuthorizationException and
        // RequestNotAllowedException pass through unchanged.
        try {
            if (!authorizationHandler.hasWorkflowAdminPermission(workflowInstanceId)) {
                throw AuthorizationException("Current authenticated user does not have administration authorization on Workflow Instance $workflowInstanceId")
            }
            // Records the current date and the username of the authenticated user. The call
            // returns false when the instance is not in progress.
            val workflowInstanceKilled = workflowInstanceRepository.setInProgressWorkflowInstanceKilledById(workflowInstanceId,
                    currentDateProvider.currentDate, authorizationHandler.currentAuthenticatedUser().username)
            // Steps and work items are updated only after the instance itself has been marked
            // killed. A second kill therefore fails here and changes nothing else.
            if (!workflowInstanceKilled) {
                throw RequestNotAllowedException("Workflow Instance $workflowInstanceId cannot be killed because it is already killed or completed")
            }
            // Only step instances that have not ended are marked killed. Then every work item of
            // the instance is updated in the next call.
            stepInstanceRepository.setNotEndedStepInstancesKilledByWorkflowInstanceId(workflowInstanceId)
            workItemRepository.setWorkItemsKilledByWorkflowInstanceId(workflowInstanceId)
        } catch (e: IllegalArgumentException) {
            throw WorkflowInstanceNotFoundException("Workflow Instance not found for $workflowInstanceId")
        }

    }

    /**
     * Retries a step that is neither completed nor killed by making all of its work items
     * retryable again.
     */
    override fun retryStepInstance(command: RetryStepInstanceCommand) = doInTransaction(command.dataLocationName) {
        val stepInstance = stepInstanceRepository.findById(command.stepInstanceId)
                ?: throw StepInstanceNotFoundException("No step instance with ID '${command.stepInstanceId}'")
        // This rejects a step that belongs to a different instance than the one named, so that the
        // admin check below cannot target an instance the caller did not name.
        if (stepInstance.workflowInstanceId != command.workflowInstanceId) {
            throw RequestNotAllowedException("Inconsistent workflow instance / step instance IDs")
        }
        // The admin check uses the step's own workflow instance ID, which the line above has
        // confirmed equals the command's ID.
        checkWorkflowInstanceAdmin(stepInstance.workflowInstanceId)
        // Completed or killed steps fall through to the else branch and are refused.
        if (!stepInstance.isCompleted && !stepInstance.isKilled) {
            val workItems = workItemRepository.findAllByStepInstanceId(stepInstance.stepInstanceId)
            // A live step with no work items cannot be retried, so the request fails instead of
            // publishing an event with nothing to release.
            if (workItems.isEmpty()) {
                throw RequestNotAllowedException("No work items to be retried")
            }

            logger.debug("Retry of StepInstance '{}'", stepInstance.stepInstanceId)
            workItems.forEach { workItem ->
                logger.debug("-> make retryable {}", workItem)
                // Each work item is made retryable with the error handler and saved on its own
                // inside the same transaction.
                workItem.setRetryable(errorHandler)
                workItemRepository.save(workItem)
            }

            // The event is published once, after all the work items are saved, and carries only
            // the data location name.
            DomainEventPublisher.publish(WorkItemsReleasedEvent(command.dataLocationName))
        } else {
            throw RequestNotAllowedException("Step instance cannot be retried for execution")
        }
    }

    /**
     * Maps an IllegalArgumentException from the permission lookup to
     * WorkflowInstanceNotFoundException. A plain missing permission raises AuthorizationException.
     */
    private fun checkWorkflowInstanceAdmin(workflowInstanceId: WorkflowInstanceId) {
        try {
            if (!authorizationHandler.hasWorkflowAdminPermission(workflowInstanceId))
                throw AuthorizationException("Admin role required")
        } catch (e: IllegalArgumentException) {
            throw WorkflowInstanceNotFoundException("No matching Workflow instance found with ID '$workflowInstanceId'")
        }
    }

    /**
     * A null result from the provider becomes WorkflowDefinitionNotFoundException naming the
     * workflow.
     */
    private fun workflowDefinition(workflowName: String): WorkflowDefinition = workflowDefinitionProvider.findByName(workflowName)
            ?: throw WorkflowDefinitionNotFoundException("Workflow definition not found with name '$workflowName'")


    /**
     * Converts the command's raw fields into StartupParams and runs the handler's validator on
     * them. Both steps run inside the error wrapper.
     */
    private fun buildStartupParams(command: StartWorkflowCommand, validate: (StartupParams) -> Unit): StartupParams = handleStartupParamValidationError {
        val instanceAttachments = command.attachments.toAttachments()
        val comment = command.comment
        val commentAndAttachments = CommentAndAttachments(comment, instanceAttachments)
        val description = command.description
        val dueDate = command.dueDate
        // A priority string that matches no Priority constant name makes valueOf throw
        // IllegalArgumentException. The wrapper turns that into InvalidStartupParamsException,
        // while a null priority stays null.
        val priority = command.priority?.let { Priority.valueOf(it) }
        // The assignee string, when present, is wrapped as a User. A null assignee leaves the
        // field null.
        val nextTaskAssignee = command.nextTaskAssignee?.let { User(it) }
        // The validator sees the fully built params. Any IllegalArgumentException it throws is
        // converted by the same wrapper as the priority parsing.
        StartupParams(commentAndAttachments, priority, dueDate, description, nextTaskAssignee).also {
            validate(it)
        }
    }

    /**
     * Keeps the original exception as the cause. A null message becomes an empty string.
     */
    private fun handleStartupParamValidationError(func: () -> StartupParams): StartupParams =
            try {
                func()
            } catch (e: IllegalArgumentException) {
                throw InvalidStartupParamsException(e.message ?: "", e)
            }

    /**
     * Each attachment gets a fresh random UUID string as its ID, so converting the same data twice
     * yields different IDs. An empty list gives an empty list.
     */
    private fun List<AttachmentData>.toAttachments(): List<Attachment> = map {
        Attachment(UUID.randomUUID().toString(), it.fileName, it.bytes)
    }

    /**
     * The SemQL condition and its bindings are turned into a single filter passed to the start
     * event handler; a selection's sort and limit are passed beside it.
     */
    private fun RecordSelectionData.toFilterCondition(): FilterCondition = FilterCondition.from(semqlCondition, semqlConditionBindings)

    /**
     * Sort entries keep their order, each becoming a Criterion of expression and direction. An
     * empty semqlSort gives criteria with no entries.
     */
    private fun RecordSelectionData.toSortCriteria(): SortCriteria = SortCriteria.of(semqlSort.map { SortCriteria.Criterion(it.semqlExpression, it.ascending) })
}
