/*
 * Sends due-date and time-limit reminders for workflow instances and their user tasks, running
 * each pass inside the transaction that the base service opens for the command's data location.
 * Each pass works in the same order. It filters workflow definitions by their notification
 * settings and loads the matching overdue instances or unfinished user tasks. It then sends
 * messages through the notification service and stamps a last-reminder date on every instance or
 * task that produced at least one message. Because later runs skip anything already stamped, each
 * instance or task gets at most one reminder of each kind. Recipients are the definition's admin
 * role members, the task's assignee or candidates, or users of a configured role.
 */
package com.drarara.datahub.runtime.workflow.service.reminders

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstance
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.definition.UserTaskDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.domain.users.UserService
import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationMessage
import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationRecipientType
import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationType
import com.drarara.datahub.runtime.workflow.domain.users.notification.WorkflowNotificationService
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import javax.sql.DataSource
import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.transaction.PlatformTransactionManager

/**
 * The first four constructor parameters are only passed up to AbstractWorkflowService, which
 * supplies doInTransaction and the logger used here.
 */
class WorkflowReminderApplicationServiceImpl(
    platformTransactionManager: PlatformTransactionManager,
    authorizationHandler: AuthorizationHandler,
    blueprintContainer: BlueprintContainer,
    dataSource: DataSource,
    private val workflowDefinitionProvider: WorkflowDefinitionProvider,
    private val workflowInstanceRepository: WorkflowInstanceRepository,
    private val stepInstanceRepository: StepInstanceRepository,
    private val notificationService: WorkflowNotificationService,
    private val userService: UserService,
    private val currentDateProvider: CurrentDateProvider
) : AbstractWorkflowService(
    platformTransactionManager,
    authorizationHandler,
    blueprintContainer,
    dataSource
),
    WorkflowReminderApplicationService {

    /**
     * Runs two steps in one transaction: admins of overdue workflow instances are notified first,
     * then the assignee or candidates of unfinished user tasks inside those instances whose task
     * definition opts in.
     */
    override fun sendWorkflowDueDateReminders(sendRemindersCommand: SendRemindersCommand) {
        val logPrefix = getLogPrefix(sendRemindersCommand)
        // Timing starts outside the transaction, so the logged duration includes the transaction
        // work as well as the early-exit case.
        val start = System.currentTimeMillis()
        doInTransaction(sendRemindersCommand.dataLocationName) {
            // A definition is kept if it notifies admins itself or if any of its user tasks opts
            // in; one kept only for a task still has its instances loaded, but its admins are
            // never notified.
            val workflowDefinitionCandidates = workflowDefinitionProvider.findAll()
                .filter {
                    it.notificationSettings.notifyAdminOnWorkflowDueDate
                            || hasUserTaskDefinitionWithDueDateNotificationEnabled(it)
                }
            if (workflowDefinitionCandidates.isEmpty()) {
                logger.debug("{} no workflows or user tasks configured for due date reminders", logPrefix)
                // This returns from the lambda only, so the elapsed-time log below still runs.
                return@doInTransaction
            }

            logger.debug(
                "{} due date reminders configured for (or user task(s) in) workflow(s): {}",
                logPrefix,
                workflowDefinitionCandidates
                    .joinToString {
                        "[${it.name}]"
                    }
            )

            // Keyed by definition name, so a later definition with the same name replaces an
            // earlier one; definitions that only notify admins map to an empty list.
            val userTaskDefinitionCandidates = workflowDefinitionCandidates.associate {
                it.name to it
                    .userTaskDefinitions
                    .filter { ut -> ut.workflowDueDateNotificationSettings.notifyCandidatesOrAssignee }
            }
            logger.debug(
                "{} due date reminders configured for user task(s): {}",
                logPrefix,
                userTaskDefinitionCandidates.entries.joinToString(
                    separator = "\n",
                    prefix = "\n"
                ) {
                    "[${it.key}] ${
                        it.value.joinToString { ut ->
                            "'${ut.taskName}'"
                        }
                    }"
                }
            )

            val workflowInstancesPassedDueDate =
                workflowInstanceRepository.findPassedDueDateByWorkflowDefinitionNames(
                    workflowDefinitionCandidates
                )
            // Drops instances already reminded and those whose definition was kept only because of
            // its user tasks.
            val workflowInstancesToBeNotified = workflowInstancesPassedDueDate
                .filter { it.lastDueDateReminderDate == null && it.workflowDefinition.notificationSettings.notifyAdminOnWorkflowDueDate }
            logger.debug(
                "{} found {} workflow instance(s) passed due date ({} where reminder(s) must be sent)",
                logPrefix,
                workflowInstancesPassedDueDate.size,
                workflowInstancesToBeNotified.size
            )

            // Only ids that produced at least one message come back, so instances with no admin
            // users stay unstamped and are tried again on the next run.
            val workflowInstanceIdsNotified =
                notifyDueDateForWorkflows(workflowInstancesToBeNotified, logPrefix)
            workflowInstanceRepository.setLastDueDateReminderDateByIds(
                workflowInstanceIdsNotified,
                currentDateProvider.currentDate
            )

            // Uses every overdue instance, not just the ones notified above, so tasks in an
            // already reminded workflow still get their own reminder.
            val workflowInstanceIds =
                workflowInstancesPassedDueDate.map { it.id }
            // Task names are flattened across definitions, so the query can return a same-named
            // task from another definition; the filter below re-checks the definition and
            // task-name pair.
            val userTaskNames = userTaskDefinitionCandidates.values.flatten().map { it.taskName }
            val userTasksPassedDueDate = stepInstanceRepository
                .findNotEndedByWorkflowInstanceIdsAndStepNames(workflowInstanceIds, userTaskNames)
                .mapNotNull { it.userTask }
                .filter { ut ->
                    userTaskDefinitionCandidates[ut.stepInstance.step.workflowDefinition.name].orEmpty()
                        .any { it.taskName == ut.userTaskDefinition.taskName }
                }
            // A task's reminder date is tracked separately from its workflow instance's, so each
            // is sent at most once.
            val userTasksToBeNotified = userTasksPassedDueDate
                .filter { it.lastDueDateReminderDate == null }
            logger.debug(
                "{} found {} user task instance(s) in workflows passed due date ({} where reminder(s) must be sent)",
                logPrefix,
                userTasksPassedDueDate.size,
                userTasksToBeNotified.size
            )

            val userTaskIdsNotified =
                notifyWorkflowDueDateForUserTasks(userTasksToBeNotified, logPrefix)
            // The stamp reads the date provider again rather than reusing an earlier value.
            stepInstanceRepository.setUserTaskLastDueDateReminderDateByIds(
                userTaskIdsNotified,
                currentDateProvider.currentDate
            )
        }
        val elapsed = System.currentTimeMillis() - start
        logger.debug("{} sendWorkflowDueDateReminders done [{}ms]", logPrefix, elapsed)
    }

    /**
     * Notifies about unfinished user tasks whose maximum duration has run out, using the
     * recipients set in each task definition's time-limit settings.
     */
    override fun sendUserTaskTimeLimitReminders(sendRemindersCommand: SendRemindersCommand) {
        val logPrefix = getLogPrefix(sendRemindersCommand)
        val start = System.currentTimeMillis()
        doInTransaction(sendRemindersCommand.dataLocationName) {
            val workflowDefinitionsWithUserTaskCandidates = workflowDefinitionProvider.findAll()
                .filter {
                    // Only definitions with at least one task that has both a maximum duration and
                    // some recipient kind enabled are considered.
                    it.userTaskDefinitions.any { ut -> hasTimeLimitNotificationSettings(ut) }
                }
            if (workflowDefinitionsWithUserTaskCandidates.isEmpty()) {
                logger.debug("{} no user tasks configured with time limit reminders", logPrefix)
                return@doInTransaction
            }

            val workflowUserTaskCandidatesMap = workflowDefinitionsWithUserTaskCandidates
                .associate {
                    it.name to it
                        .userTaskDefinitions
                        .filter { ut -> hasTimeLimitNotificationSettings(ut) }
                        .map { ut -> ut.taskName }
                }

            logger.debug(
                "{} time limit reminders configured for user task(s): {}",
                logPrefix,
                workflowUserTaskCandidatesMap.entries.joinToString(
                    separator = "\n",
                    prefix = "\n"
                ) {
                    "[${it.key}] ${
                        it.value.joinToString {
                            "'$it'"
                        }
                    }"
                }
            )

            // Read once so every task is measured against the same instant.
            val currentDate = currentDateProvider.currentDate

            // Flattens the map into query pairs, e.g. "Order" -> ["approve", "check"] becomes
            // (Order, approve) and (Order, check).
            val workflowAndUserTaskNamePairs = workflowUserTaskCandidatesMap.entries
                .flatMap { entry ->
                    val workflowName = entry.key
                    entry.value.map { userTaskName ->
                        workflowName to userTaskName
                    }
                }
            // Step instances without a user task are dropped, and UserTask.isPassedMaxDuration
            // decides per task whether its limit is exceeded at currentDate.
            val userTasksPassedTimeLimit = stepInstanceRepository
                .findNotEndedByWorkflowNameAndStepNames(workflowAndUserTaskNamePairs)
                .mapNotNull {
                    it.userTask
                }
                .filter { ut ->
                    ut.isPassedMaxDuration(currentDate)
                }
            // Tasks already reminded about their time limit are still counted in the log but not
            // notified again.
            val userTasksToBeNotified = userTasksPassedTimeLimit
                .filter { it.lastTimeLimitReminderDate == null }
            logger.debug(
                "{} found {} user task instance(s) passed time limit ({} where reminder(s) must be sent)",
                logPrefix,
                userTasksPassedTimeLimit.size,
                userTasksToBeNotified.size
            )

            // Returns only tasks where at least one message went out; the rest remain unstamped
            // and are retried on later runs.
            val userTaskIdsNotified =
                notifyTimeLimitUserTasks(userTasksToBeNotified, logPrefix)
            stepInstanceRepository.setUserTaskTimeLimitLastReminderDateByIds(
                userTaskIdsNotified,
                currentDateProvider.currentDate
            )
        }
        val elapsed = System.currentTimeMillis() - start
        logger.debug("$logPrefix sendUserTaskTimeLimitReminders done [${elapsed}ms]")
    }

    /**
     * Checks if due date notification of candidates or assignee is enabled for at least one of the user tasks of the workflow.
     */
    private fun hasUserTaskDefinitionWithDueDateNotificationEnabled(workflowDefinition: WorkflowDefinition) =
        workflowDefinition.userTaskDefinitions
            .any { it.workflowDueDateNotificationSettings.notifyCandidatesOrAssignee }

    /**
     * True only when a maximum duration is set and at least one recipient kind is enabled;
     * maxDurationMinutes = 30 with both flags false and notifyRole null gives false.
     */
    private fun hasTimeLimitNotificationSettings(userTaskDefinition: UserTaskDefinition): Boolean =
        userTaskDefinition
            .timeLimitNotificationSettings
            .let {
                it.maxDurationMinutes != null
                        && (it.notifyCandidatesOrAssignee || it.notifyAdmin || it.notifyRole != null)
            }

    /**
     * Re-applies the not-yet-reminded filter itself and returns the ids of instances for which the
     * notification service reported at least one message.
     */
    private fun notifyDueDateForWorkflows(
        workflowInstances: Collection<WorkflowInstance>,
        logPrefix: String
    ) = workflowInstances
        .filter { it.lastDueDateReminderDate == null }
        .mapNotNull { wi ->
            val recipients = adminUsers(wi, logPrefix)
            // An empty set means the definition has no admin role or the role has no users; the
            // instance is skipped rather than failing the pass.
            if (recipients.isEmpty()) {
                logger.debug(
                    "{} Failed to send due date reminder for workflow ['{}' ({})] no admin users found",
                    logPrefix,
                    wi.workflowDefinition.name,
                    wi.id
                )
                return@mapNotNull null
            }

            // The first component of the notify result is taken as the message count. A missing
            // startupApplicationName throws here, which ends the loop for all remaining instances.
            val (messageCount) = notificationService.notify(
                NotificationMessage.WorkflowNotificationMessage(
                    NotificationType.WORKFLOW_DUE_DATE,
                    NotificationRecipientType.WORKFLOW_ADMIN,
                    recipients,
                    wi.startupApplicationName ?: throw IllegalArgumentException("startupApplicationName required"),
                    wi.id
                )
            )
            logger.debug(
                "{} Workflow instance ['{}' ({})] {} due date reminder(s) sent to workflow admins ({})",
                logPrefix,
                wi.workflowDefinition.name,
                wi.id,
                messageCount,
                recipients.joinToString { it.username }
            )

            // A zero count leaves the instance unstamped, so it is reminded again on the next run.
            return@mapNotNull if (messageCount > 0) wi.id else null
        }

    /**
     * The assignee alone is notified if set, otherwise every candidate; an empty candidate set is
     * not checked here and shows up only as a zero message count.
     */
    private fun notifyWorkflowDueDateForUserTasks(
        userTasks: Collection<UserTask>,
        logPrefix: String
    ) = userTasks
        .filter { it.lastDueDateReminderDate == null }
        .mapNotNull { ut ->
            val (messageCount) = notificationService.notify(
                NotificationMessage.UserTaskNotificationMessage(
                    NotificationType.WORKFLOW_DUE_DATE,
                    NotificationRecipientType.CANDIDATE_OR_ASSIGNEE,
                    ut.assignee?.let { setOf(it) } ?: ut.candidates,
                    ut
                )
            )
            logger.debug(
                "{} Workflow instance ['{}' ({})] - User Task ['{}' ({})] {} due date reminder(s) sent to {}",
                logPrefix,
                ut.stepInstance.step.workflowDefinition.name,
                ut.stepInstance.workflowInstanceId,
                ut.userTaskDefinition.taskName,
                ut.stepInstance.stepInstanceId,
                messageCount,
                (ut.assignee?.let { "1 assignee '${it.username}'" }
                    ?: "${ut.candidates.size} candidate(s)")
            )

            // Returns the step instance id, which is the id
            // setUserTaskLastDueDateReminderDateByIds receives.
            return@mapNotNull if (messageCount > 0) ut.stepInstance.stepInstanceId else null
        }

    /**
     * Sends every enabled kind of time-limit reminder for each task not yet reminded and returns
     * the step instance ids that produced messages.
     */
    private fun notifyTimeLimitUserTasks(userTasks: Collection<UserTask>, logPrefix: String) =
        userTasks
            .filter { it.lastTimeLimitReminderDate == null }
            .mapNotNull { ut ->
                val messageCount = sendTimeLimitNotifications(ut, logPrefix)
                // Zero means no enabled recipient kind produced a message, for example when the
                // role has no users.
                if (messageCount == 0) {
                    logger.debug(
                        "{} Failed to send time limit reminder(s) for user task ['{}' ({})] no users found for {}",
                        logPrefix,
                        ut.userTaskDefinition.taskName,
                        ut.stepInstance.stepInstanceId,
                        ut.userTaskDefinition.timeLimitNotificationSettings
                    )
                    return@mapNotNull null
                }

                logger.debug(
                    "{} Workflow instance ['{}' ({})] - User Task ['{}' ({})] {} time limit reminder(s) sent",
                    logPrefix,
                    ut.stepInstance.step.workflowDefinition.name,
                    ut.stepInstance.workflowInstanceId,
                    ut.userTaskDefinition.taskName,
                    ut.stepInstance.stepInstanceId,
                    messageCount
                )
                return@mapNotNull ut.stepInstance.stepInstanceId
            }

    /**
     * Sums the message counts from up to three independent channels; if the candidate channel
     * reports 1, the admin channel 2 and notifyRole is null, the result is 3.
     */
    private fun sendTimeLimitNotifications(
        userTask: UserTask,
        logPrefix: String
    ): Int {
        val timeLimitNotifications = userTask.userTaskDefinition.timeLimitNotificationSettings
        var totalMessageCount = 0

        // Uses the same assignee-over-candidates rule as the due-date reminder.
        if (timeLimitNotifications.notifyCandidatesOrAssignee) {
            val (messageCount) = notificationService.notify(
                NotificationMessage.UserTaskNotificationMessage(
                    NotificationType.USER_TASK_TIME_LIMIT,
                    NotificationRecipientType.CANDIDATE_OR_ASSIGNEE,
                    assigneeOrCandidates(userTask),
                    userTask
                )
            )
            totalMessageCount += messageCount
        }

        if (timeLimitNotifications.notifyAdmin) {
            // The admin role comes from the workflow instance's definition, so the instance is
            // loaded by id; if it is absent, IllegalStateException ends the whole pass.
            val workflowInstance = workflowInstanceRepository
                .findById(userTask.stepInstance.workflowInstanceId)
                ?: throw IllegalStateException("$logPrefix Workflow Instance ${userTask.stepInstance.workflowInstanceId} not found for user task '${userTask.userTaskDefinition.taskName}' (${userTask.stepInstance.stepInstanceId})")

            val (messageCount) = notificationService.notify(
                NotificationMessage.UserTaskNotificationMessage(
                    NotificationType.USER_TASK_TIME_LIMIT,
                    NotificationRecipientType.WORKFLOW_ADMIN,
                    adminUsers(workflowInstance, "$logPrefix User Task '${userTask.userTaskDefinition.taskName}' notifyAdmin -"),
                    userTask
                )
            )
            totalMessageCount += messageCount
        }

        // A configured role is notified as OTHER_ROLE with whatever users the user service returns
        // for it.
        timeLimitNotifications.notifyRole
            ?.let { role ->
                val (messageCount) = notificationService.notify(
                    NotificationMessage.UserTaskNotificationMessage(
                        NotificationType.USER_TASK_TIME_LIMIT,
                        NotificationRecipientType.OTHER_ROLE,
                        userService.usersOfRole(role),
                        userTask
                    )
                )
                totalMessageCount += messageCount
            }

        return totalMessageCount
    }

    /**
     * An assignee takes precedence; candidates are used only when no one is assigned.
     */
    private fun assigneeOrCandidates(userTask: UserTask): Set<User> =
        userTask.assignee?.let { setOf(it) } ?: userTask.candidates

    /**
     * Returns an empty set when the definition has no admin role, so callers treat that case as
     * nothing sent instead of an error.
     */
    private fun adminUsers(
        workflowInstance: WorkflowInstance,
        logPrefix: String
    ): Set<User> =
        workflowInstance
            .workflowDefinition
            .workflowAdminRole
            ?.let {
                userService.usersOfRole(it)
            }
            ?: run {
                logger.debug(
                    "{} admin role missing for workflow '{}'",
                    logPrefix,
                    workflowInstance.workflowDefinition.name
                )
                emptySet<User>()
            }

    /**
     * Prefixes every log line of a pass with the data location name so runs for different
     * locations can be told apart.
     */
    private fun getLogPrefix(sendRemindersCommand: SendRemindersCommand) =
        "DataLocation '${sendRemindersCommand.dataLocationName}':"

}
