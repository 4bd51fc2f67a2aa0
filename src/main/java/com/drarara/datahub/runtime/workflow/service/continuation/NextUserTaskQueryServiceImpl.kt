/*
 * Resolves which users may claim the user task reached from either an existing step instance or a
 * named start event of a workflow. Both public methods run their lookups in a read-only
 * transaction on the given data location. Each one locates a starting step, walks the workflow
 * model through findNextUserTaskStep, and turns the found step's user task definition into a set
 * of usernames via getCandidates. Results are logged after the transaction block returns, and they
 * are not filtered by the caller's role.
 */
package com.drarara.datahub.runtime.workflow.service.continuation

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.behavior.UserTaskStepBehavior
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.core.usertask.CandidateLookupService
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.InvalidClientRequestException
import com.drarara.datahub.runtime.workflow.service.StepInstanceNotFoundException
import com.drarara.datahub.runtime.workflow.service.WorkflowDefinitionNotFoundException
import com.drarara.datahub.runtime.workflow.service.management.StartEventNotFoundException

import java.math.BigInteger

import javax.sql.DataSource

import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.transaction.PlatformTransactionManager

/**
 * The first four constructor arguments are passed to AbstractWorkflowService. The last three are
 * the repository, lookup service and definition provider that the queries below use.
 */
class NextUserTaskQueryServiceImpl(platformTransactionManager: PlatformTransactionManager,
                                   authorizationHandler: AuthorizationHandler,
                                   blueprintContainer: BlueprintContainer,
                                   dataSource: DataSource,
                                   private val stepInstanceRepository: StepInstanceRepository,
                                   private val candidateLookupService: CandidateLookupService,
                                   private val workflowDefinitionProvider: WorkflowDefinitionProvider)
    : AbstractWorkflowService(platformTransactionManager, authorizationHandler, blueprintContainer, dataSource),
        NextUserTaskQueryService {

    override fun nextUserTaskCandidatesOfUserTaskId(dataLocationName: String, userTaskId: BigInteger, transitionName: String): Set<String> {
        val candidates = doInTransaction(dataLocationName, isReadOnly = true) {
            // Only the instance's model step is used afterwards, as the starting point of the
            // search.
            val stepInstance = stepInstanceRepository.findById(StepInstanceId(userTaskId))
                    ?: throw StepInstanceNotFoundException("Step instance not found for id '${userTaskId}'")
            // The transition name filters only the step's direct transitions, because the deeper
            // search passes no name. Take "approve" leading to a non-user-task step B and "reject"
            // leading straight to user task C, with "approve" requested. The direct check finds
            // nothing. The search then explores B's transitions first and, if they yield nothing,
            // C's outgoing transitions, so C itself is never returned.
            val nextUserTaskStep = findNextUserTaskStep(stepInstance.step, transitionName)
                    ?: throw InvalidClientRequestException("User task not found after $stepInstance")
            logger.debug("Found next user task after task with id '{}': '{}'", userTaskId, nextUserTaskStep.name)
            getCandidates(nextUserTaskStep)
        }
        logger.debug("Candidates: {}", candidates)
        return candidates
    }

    override fun nextUserTaskCandidatesOfStartEvent(dataLocationName: String, workflowName: String, startEventName: String): Set<String> {
        val candidates = doInTransaction(dataLocationName, isReadOnly = true) {
            val workflowDefinition = workflowDefinitionProvider.findByName(workflowName)
                    ?: throw WorkflowDefinitionNotFoundException("Workflow '${workflowName}' not found")
            // The start event is looked up by name among the definition's child steps. No check is
            // made here that the found step really is a start event.
            val startEventStep = workflowDefinition.getChildStep(startEventName)
                    ?: throw StartEventNotFoundException("Step '$startEventName' not found")
            // Only the first outgoing transition's name is used, so other transitions of the start
            // event are matched only through the deeper search. A start event with no outgoing
            // transition finds no user task.
            val nextUserTaskStep = findNextUserTaskStep(startEventStep, startEventStep.outgoingTransitions.firstOrNull()?.name)
                    ?: throw InvalidClientRequestException("User task not found after step '$startEventName' in workflow '$workflowName'")
            logger.debug("Found next user task after StartEvent '" + startEventName + "' in Workflow '" + workflowName + "': '" + nextUserTaskStep.name + "'")
            getCandidates(nextUserTaskStep)
        }
        logger.debug("Candidates: {}", candidates)
        return candidates
    }

    /**
     * The user task definition is looked up by the step's name in the step's own workflow
     * definition. A missing definition raises IllegalArgumentException rather than a workflow
     * exception. Collecting the usernames into a set drops duplicates.
     */
    private fun getCandidates(step: Step) =
            candidateLookupService.getNextUserTaskCandidates(step.workflowDefinition.getUserTaskDefinition(step.name)
                    ?: throw IllegalArgumentException("UserTaskDefinition not found for $step"))
                    .map { it.username }
                    .toSet()

    // Looks for a user task directly after this step, then searches depth-first, stopping at the first match.
    private fun findNextUserTaskStep(step: Step, transitionName: String? = null): Step? =
            step.outgoingTransitions.firstOrNull {
                (transitionName == null || it.name == transitionName) && it.target.stepBehavior is UserTaskStepBehavior
            }?.target ?: step.outgoingTransitions.asSequence().map { findNextUserTaskStep(it.target) }.firstOrNull { it != null }
}
