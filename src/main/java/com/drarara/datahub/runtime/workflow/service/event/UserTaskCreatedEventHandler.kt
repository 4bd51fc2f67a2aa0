/*
 * Notifies users about a newly created user task, inside a read-only transaction provided by the
 * shared support base class. If the task has an assignee, only that user gets an assignee
 * notification and the candidates are not told. Without an assignee, the candidates get a
 * candidate notification. When there is neither an assignee nor any candidate, nothing is sent and
 * the task is never loaded.
 */
package com.drarara.datahub.runtime.workflow.service.event

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTaskCreatedEvent
import com.drarara.datahub.runtime.workflow.domain.event.DomainEventSubscriber
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationMessage
import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationType
import com.drarara.datahub.runtime.workflow.domain.users.notification.WorkflowNotificationService
import org.springframework.transaction.PlatformTransactionManager

class UserTaskCreatedEventHandler(
  platformTransactionManager: PlatformTransactionManager,
  workflowNotificationService: WorkflowNotificationService,
  stepInstanceRepository: StepInstanceRepository,
  authorizationHandler: AuthorizationHandler,
) : UserTaskNotificationSupport(platformTransactionManager, workflowNotificationService, stepInstanceRepository, authorizationHandler), DomainEventSubscriber<UserTaskCreatedEvent> {

  override val subscribedEventType = UserTaskCreatedEvent::class.java

  override fun handleEvent(event: UserTaskCreatedEvent) {
    doInTransaction(isReadOnly = true) {
      // Example: assignee A with candidates {A, B} notifies only A as assignee. No assignee with
      // candidates {B, C} notifies B and C as candidates.
      if (event.assignee != null) {
        notifyMessageIfEmailServerConfigured(
          NotificationMessage.UserTaskNotificationMessage(
            notificationType = NotificationType.ASSIGNEE,
            userTask = getUserTask(event.stepInstanceId),
            involvedUsers = setOf(event.assignee)
          )
        )
      } else if (event.candidates.isNotEmpty()) {
        // Reached with no assignee, also for a single candidate who was not auto-assigned
        // because another next task assignee was requested.
        notifyMessageIfEmailServerConfigured(
          NotificationMessage.UserTaskNotificationMessage(
            notificationType = NotificationType.CANDIDATE,
            userTask = getUserTask(event.stepInstanceId),
            involvedUsers = event.candidates
          )
        )
      }
    }
  }
}
