/*
 * Sends a user task notification when a task's assignment changes, choosing the recipients from
 * the event. If the task lost its assignee, the event's candidates get a candidate notification.
 * If the task moved to a different assignee who is not the currently authenticated user, only that
 * assignee gets an assignee notification. In every other case nothing is sent. The task is loaded
 * and the message sent inside a read-only transaction provided by the shared support base class.
 */
package com.drarara.datahub.runtime.workflow.service.event

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTaskAssignmentChangedEvent
import com.drarara.datahub.runtime.workflow.domain.event.DomainEventSubscriber
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationMessage
import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationType
import com.drarara.datahub.runtime.workflow.domain.users.notification.WorkflowNotificationService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.transaction.PlatformTransactionManager

class UserTaskAssignmentChangedEventHandler(
  platformTransactionManager: PlatformTransactionManager,
  workflowNotificationService: WorkflowNotificationService,
  stepInstanceRepository: StepInstanceRepository,
  authorizationHandler: AuthorizationHandler,
) : UserTaskNotificationSupport(platformTransactionManager, workflowNotificationService, stepInstanceRepository, authorizationHandler), DomainEventSubscriber<UserTaskAssignmentChangedEvent> {

  private val logger: Logger = LoggerFactory.getLogger(this::class.java)

  override val subscribedEventType = UserTaskAssignmentChangedEvent::class.java

  /**
   * Examples: old A, new null notifies the candidates. Old A, new B with someone else logged in
   * notifies B. Old A, new B with B logged in sends nothing, so users who take a task themselves
   * are not emailed. Old A, new A also sends nothing.
   */
  override fun handleEvent(event: UserTaskAssignmentChangedEvent) {
    // The block only reads the step instance, so read-only is enough. Loading the task inside the
    // lambda keeps the repository read within this transaction.
    doInTransaction(isReadOnly = true) {
      // A null new assignee takes precedence, so unassignment notifies the candidates whatever the
      // old assignee was.
      if (event.newAssignee == null) {
        // -------------------
        // Unassigned task case : the task has no assignee anymore, its candidates are notified
        // -------------------
        notifyMessageIfEmailServerConfigured(
          NotificationMessage.UserTaskNotificationMessage(
            notificationType = NotificationType.CANDIDATE,
            userTask = getUserTask(event.stepInstanceId),
            involvedUsers = event.candidates
          )
        )
      } else if (event.newAssignee != event.oldAssignee && !isCurrentUser(event.newAssignee)) {
        // -------------------
        // New assignee is not the current user and new assignee is different from the old one
        // -------------------
        notifyMessageIfEmailServerConfigured(
          NotificationMessage.UserTaskNotificationMessage(
            notificationType = NotificationType.ASSIGNEE,
            userTask = getUserTask(event.stepInstanceId),
            involvedUsers = setOf(event.newAssignee)
          )
        )
      }
    }
  }

  /**
   * Answers whether the new assignee is the user performing the change, so self-assignment is not
   * notified.
   */
  private fun isCurrentUser(user: User?): Boolean {
    return try {
      // A null user compared with a non-null current user gives false.
      user == currentAuthenticatedUser()
    } catch (e: IllegalStateException) {
      // Current user not found
      logger.debug(e.message)
      // When looking up the authenticated user throws IllegalStateException, the new assignee is
      // treated as someone else and still gets the assignee notification.
      false
    }
  }
}
