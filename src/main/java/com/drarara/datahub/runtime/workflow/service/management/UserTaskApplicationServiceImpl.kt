/*
 * Carries out the state-changing operations on one user task: claim, admin assignment, start,
 * release, admin candidate refresh and completion. Every public method passes its command to
 * tryWithTransactionAndUserTask. That method runs inside doInTransaction for the command's data
 * location, loads the task by step instance id and builds a CurrentAuth for the caller. The lambda
 * then checks authorization and task state, changes the UserTask and saves its stepInstance
 * through stepInstanceRepository. A failed check throws before the save line is reached, so a
 * rejected request never attempts a save.
 */
package com.drarara.datahub.runtime.workflow.service.management

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.Attachment
import com.drarara.datahub.runtime.workflow.domain.core.CommentAndAttachments
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.usertask.CandidateLookupService
import com.drarara.datahub.runtime.workflow.domain.core.usertask.CompletionParams
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.AuthorizationException
import com.drarara.datahub.runtime.workflow.service.RequestNotAllowedException
import com.drarara.datahub.runtime.workflow.service.management.command.AbstractUserTaskCommand
import com.drarara.datahub.runtime.workflow.service.management.command.AssignCommand
import com.drarara.datahub.runtime.workflow.service.management.command.ClaimCommand
import com.drarara.datahub.runtime.workflow.service.management.command.CompleteCommand
import com.drarara.datahub.runtime.workflow.service.management.command.RefreshCandidatesCommand
import com.drarara.datahub.runtime.workflow.service.management.command.ReleaseCommand
import com.drarara.datahub.runtime.workflow.service.management.command.StartCommand
import com.drarara.datahub.runtime.workflow.service.management.data.AttachmentData
import java.util.Date
import java.util.UUID
import javax.sql.DataSource
import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.transaction.PlatformTransactionManager

/**
 * The first four parameters go to AbstractWorkflowService, which supplies the doInTransaction and
 * authorizationHandler members used below. The repository, date provider and candidate lookup are
 * used directly by this class.
 */
class UserTaskApplicationServiceImpl(//region Dependencies
        platformTransactionManager: PlatformTransactionManager,
        authorizationHandler: AuthorizationHandler,
        blueprintContainer: BlueprintContainer,
        dataSource: DataSource,
        private val stepInstanceRepository: StepInstanceRepository,
        private val currentDateProvider: CurrentDateProvider,
        private val candidateLookupService: CandidateLookupService
) : AbstractWorkflowService(platformTransactionManager, authorizationHandler, blueprintContainer, dataSource), UserTaskApplicationService {


    //region Implementation
    override fun claim(command: ClaimCommand) {
        // Claiming needs no admin right. The caller may take an unassigned, non-killed task only
        // if tryToAssign finds them assignable; a caller outside the candidates gets
        // RequestNotAllowedException.
        tryWithTransactionAndUserTask(command) { userTask: UserTask, auth: CurrentAuth ->
            if (userTask.isKilled) {
                throw RequestNotAllowedException("UserTask cannot be claimed because it is in killed state")
            }
            if (userTask.assignee != null) {
                throw RequestNotAllowedException("UserTask already assigned")
            }
            tryToAssign(userTask, auth.principal)
            stepInstanceRepository.save(userTask.stepInstance)
            logger.debug("User '{}' claimed task '{}' with id '{}'", auth.principal.username, userTask.userTaskDefinition.taskName, userTask.stepInstance.stepInstanceId.id)
        }
    }

    override fun assign(command: AssignCommand) {
        // Assignment is admin-only and targets command.username. The admin check runs before any
        // state check, so a non-admin gets AuthorizationException even for a killed or already
        // assigned task.
        tryWithTransactionAndUserTask(command) { userTask: UserTask, auth: CurrentAuth ->
            val user = User(command.username)
            if (!auth.isAdmin) {
                throw AuthorizationException("Cannot assign")
            }
            if (userTask.isKilled) {
                throw RequestNotAllowedException("UserTask in killed state")
            }
            if (userTask.assignee != null) {
                throw RequestNotAllowedException("UserTask already assigned")
            }
            // Admins cannot bypass candidacy: the target user must pass isAssignableTo, the same
            // test tryToAssign applies when users assign themselves.
            if (!userTask.isAssignableTo(user)) {
                throw RequestNotAllowedException("UserTask cannot be assigned to '" + user.username + "'")
            }
            userTask.assign(user)
            stepInstanceRepository.save(userTask.stepInstance)
            logger.debug("User '{}' assigned task '{}' with id '{}'", auth.principal.username, userTask.userTaskDefinition.taskName, userTask.stepInstance.stepInstanceId.id)
        }
    }

    override fun start(command: StartCommand) {
        // State checks run in this order: killed, then completed, then already started. The last
        // message includes the earlier startDate.
        tryWithTransactionAndUserTask(command) { userTask: UserTask, auth: CurrentAuth ->
            if (userTask.isKilled) {
                throw RequestNotAllowedException("UserTask cannot be started because it is in killed state")
            }
            if (userTask.isCompleted) {
                throw RequestNotAllowedException("UserTask cannot be started because it is in completed state")
            }
            if (userTask.isStarted) {
                throw RequestNotAllowedException(
                        "UserTask " + userTask.stepInstance.stepInstanceId + " already started on '" + userTask.startDate + "'"
                )
            }
            // An assigned task may be started only by its assignee. An unassigned task is first
            // assigned to the caller, so starting also claims the task and fails for
            // non-candidates.
            if (userTask.assignee != null) {
                if (!userTask.isAssignedTo(auth.principal)) {
                    throw RequestNotAllowedException("Only assignee can start user task")
                }
            } else {
                tryToAssign(userTask, auth.principal)
            }
            // The start date comes from the injected currentDateProvider rather than being read
            // from the clock here.
            val currentDate: Date = currentDateProvider.currentDate
            userTask.start(currentDate)
            stepInstanceRepository.save(userTask.stepInstance)
            logger.debug("User '{}' started task '{}' with id '{}'", auth.principal.username, userTask.userTaskDefinition.taskName, userTask.stepInstance.stepInstanceId.id)
        }
    }

    override fun release(command: ReleaseCommand) {
        // Authorization is checked before state. For an unassigned task, a non-admin caller fails
        // here with AuthorizationException, because a null assignee never equals the principal,
        // and never reaches the unassigned check below. An admin does reach that check and gets
        // RequestNotAllowedException.
        tryWithTransactionAndUserTask(command) { userTask: UserTask, auth: CurrentAuth ->
            if (userTask.assignee != auth.principal && !auth.isAdmin) {
                throw AuthorizationException("Release non authorized")
            }
            if (userTask.isKilled) {
                throw RequestNotAllowedException("UserTask cannot be released because it is in killed state")
            }
            if (userTask.isCompleted) {
                throw RequestNotAllowedException("UserTask cannot be released because it is in completed state")
            }
            if (userTask.assignee == null) {
                throw RequestNotAllowedException("UserTask cannot be released because it is unassigned")
            }
            // This definition flag is checked for admins too, so a definition that disallows
            // release blocks every caller.
            if (!userTask.userTaskDefinition.assigneeCanReleaseTask) {
                throw RequestNotAllowedException("UserTask does not allow release by assignee")
            }
            // A started task is stopped first and then unassigned, and both changes go out in the
            // single save below.
            if (userTask.isStarted) {
                userTask.stop()
                logger.debug("User '" + auth.principal.username + "' stops started task")
            }
            userTask.unassign()
            stepInstanceRepository.save(userTask.stepInstance)
            logger.debug("User '{}' released task '{}' with id '{}'", auth.principal.username, userTask.userTaskDefinition.taskName, userTask.stepInstance.stepInstanceId.id)
        }
    }

    override fun refreshCandidates(command: RefreshCandidatesCommand) {
        // Only admins may refresh, and only on a task that is not killed, not completed and not
        // assigned. The candidate set is replaced with whatever CandidateLookupService returns for
        // this step instance and definition.
        tryWithTransactionAndUserTask(command) { userTask: UserTask, auth: CurrentAuth ->
            if (!auth.isAdmin) {
                throw AuthorizationException("Candidates refresh not authorized")
            }
            if (userTask.isKilled) {
                throw RequestNotAllowedException("UserTask cannot have its candidates refreshed because it is in killed state")
            }
            if (userTask.isCompleted) {
                throw RequestNotAllowedException("UserTask cannot have its candidates refreshed because it is in completed state")
            }
            if (userTask.assignee != null) {
                throw RequestNotAllowedException("UserTask cannot have its candidates refreshed because it is assigned")
            }
            userTask.changeCandidates(candidateLookupService.getCurrentUserTaskCandidates(userTask.stepInstance, userTask.userTaskDefinition))
            stepInstanceRepository.save(userTask.stepInstance)
            logger.debug("User '{}' refreshed candidates of task '{}' with id '{}'", auth.principal.username, userTask.userTaskDefinition.taskName, userTask.stepInstance.stepInstanceId.id)
        }
    }

    override fun complete(command: CompleteCommand) {
        // The caller must be the assignee of a started task that is neither killed nor completed.
        // Checks then go from state to transition permission to component to input, and each
        // throws before the task is changed.
        tryWithTransactionAndUserTask(command) { userTask: UserTask, auth: CurrentAuth ->
            if (userTask.isKilled) {
                throw RequestNotAllowedException("UserTask cannot be completed because it is in killed state")
            }
            if (userTask.isCompleted) {
                throw RequestNotAllowedException("UserTask already completed")
            }
            if (!userTask.isAssignedTo(auth.principal)) {
                throw RequestNotAllowedException("UserTask not assigned to current user")
            }
            if (!userTask.isStarted) {
                throw RequestNotAllowedException("UserTask not started")
            }

            // Retrieve transition handler
            val userTaskTransitionHandler = userTask.userTaskDefinition.getUserTaskTransitionHandler(command.transition)
                    ?: throw  UserTaskTransitionNotFoundException("Transition not found with name '" + command.transition + "'")

            // Check completion permission
            if (!userTaskTransitionHandler.hasCompleteUserTaskPermission(userTask)) {
                throw AuthorizationException(
                        "User does not have permission to complete user task '" + userTask.userTaskDefinition.taskName + "' with transition '" + command.transition + "'"
                )
            }

            // Check that interaction component can be completed
            val interactionComponentHandler = userTask.userTaskDefinition.interactionComponentHandler
            // Whether the interaction component is completable is decided by the definition's
            // handler and does not depend on the chosen transition.
            if (!interactionComponentHandler.hasCompletableInteractionComponent(userTask)) {
                throw RequestNotAllowedException("UserTask interaction component is not completable")
            }

            // Validate CompletionParams
            val completionParamsValidationRule = userTaskTransitionHandler.completionParamsValidationRule
            // The params are built once, and the same instance is both validated and passed to
            // execute. This matters because the attachment ids generated during conversion are
            // random, so only the validated ones are executed.
            val completionParams = command.toCompletionParams()

            val paramsValidationResult = completionParamsValidationRule.validate(completionParams)
            // Any error message fails the call, and all messages are joined with newlines into one
            // exception. For example, two errors produce a two-line text after the transition
            // name.
            if (paramsValidationResult.errorMessages.isNotEmpty()) {
                throw InvalidCompletionParamsException(
                        "Completion params are not valid for transition '" + command.transition + "': " + paramsValidationResult.errorMessages.joinToString (separator = "\n")
                )
            }

            // Complete user task
            userTaskTransitionHandler.execute(userTask, completionParams)
            // The save comes after execute, so whatever the transition handler changed on the step
            // instance is stored.
            stepInstanceRepository.save(userTask.stepInstance)
            logger.debug("User '{}' completed task '{}' with id '{}'", auth.principal.username, userTask.userTaskDefinition.taskName, userTask.stepInstance.stepInstanceId.id)
        }
    }
    //endregion

    //region Private utility methods
    private fun <R> tryWithTransactionAndUserTask(userTaskCommand: AbstractUserTaskCommand, func: (UserTask, CurrentAuth) -> R): R {
        // Returns whatever func returns. The transaction for the command's dataLocationName is
        // opened before the task is loaded, so the lookup, the checks and the save all run within
        // the same doInTransaction block.
        return doInTransaction(userTaskCommand.dataLocationName) {
            val userTask = getUserTask(userTaskCommand.stepInstanceId)
            val workflowDefinition = userTask.stepInstance.step.workflowDefinition
            // Admin rights are resolved for the workflow definition name of the loaded task, which
            // is why CurrentAuth is built only after loading. A user who is admin of one workflow
            // is therefore not admin for the tasks of another.
            func(userTask, CurrentAuth(
                    principal = authorizationHandler.currentAuthenticatedUser(),
                    isAdmin = authorizationHandler.hasWorkflowAdminPermission(workflowDefinition.name)
            ))
        }
    }

    /**
     * A missing step instance and a step instance without a user task both end in
     * UserTaskNotFoundException, with the id in the message.
     */
    private fun getUserTask(stepInstanceId: StepInstanceId): UserTask {
        val stepInstance = stepInstanceRepository.findById(stepInstanceId)
        return stepInstance?.userTask
                ?: throw UserTaskNotFoundException("UserTask not found with id '" + stepInstanceId + "'")
    }

    /**
     * Claim and start share this check for assigning the caller. On refusal, the message lists the
     * task's current candidates.
     */
    private fun tryToAssign(userTask: UserTask, user: User) {
        if (!userTask.isAssignableTo(user)) {
            throw RequestNotAllowedException("User not in candidate list: ${userTask.candidates}")
        }
        userTask.assign(user)
    }

    /**
     * Maps the command into CompletionParams by position: the priority name through
     * Priority.valueOf, then due date, description, the comment with converted attachments, and
     * the next assignee. A null priority or nextTaskAssignee stays null instead of being
     * converted.
     */
    private fun CompleteCommand.toCompletionParams(): CompletionParams {
        val commentAndAttachments = CommentAndAttachments(comment = comment, attachments = this.attachments.toAttachments())
        return CompletionParams(
                this.priority?.let { Priority.valueOf(it) },
                this.dueDate,
                description,
                commentAndAttachments,
                nextTaskAssignee?.let { User(it) }
        )
    }

    /**
     * Gives each attachment a fresh random UUID string as its id, so converting the same data
     * twice yields different ids. An empty list yields an empty list.
     */
    private fun List<AttachmentData>.toAttachments(): List<Attachment> {
        return map { attachmentData -> Attachment(UUID.randomUUID().toString(), attachmentData.fileName, attachmentData.bytes) }
    }
    //endregion

    class CurrentAuth(val principal: User, val isAdmin: Boolean)

}
