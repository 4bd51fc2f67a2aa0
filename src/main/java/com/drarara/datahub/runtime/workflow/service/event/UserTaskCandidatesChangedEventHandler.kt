/*
 * Sends a candidate notification to the users who became candidates of a user task. The recipients
 * are the new candidate set minus the old one, so users who stay candidates or are removed are not
 * notified again. The task is loaded and the message sent inside a read-only transaction provided
 * by the shared support base class.
 */
package com.drarara.datahub.runtime.workflow.service.event

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTaskCandidatesChangedEvent
import com.drarara.datahub.runtime.workflow.domain.event.DomainEventSubscriber
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationMessage
import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationType
import com.drarara.datahub.runtime.workflow.domain.users.notification.WorkflowNotificationService
import org.springframework.transaction.PlatformTransactionManager

class UserTaskCandidatesChangedEventHandler(
  platformTransactionManager: PlatformTransactionManager,
  workflowNotificationService: WorkflowNotificationService,
  stepInstanceRepository: StepInstanceRepository,
  authorizationHandler: AuthorizationHandler,
) : UserTaskNotificationSupport(platformTransactionManager, workflowNotificationService, stepInstanceRepository, authorizationHandler), DomainEventSubscriber<UserTaskCandidatesChangedEvent> {

  override val subscribedEventType = UserTaskCandidatesChangedEvent::class.java

  override fun handleEvent(event: UserTaskCandidatesChangedEvent) {
    doInTransaction(isReadOnly = true) {
      // Example: old {A, B} and new {B, C} gives {C}. If no candidate was added, the message is
      // still built and passed on with an empty recipient set. The task is looked up in every
      // case, so a missing step instance fails the call.
      notifyMessageIfEmailServerConfigured(
        NotificationMessage.UserTaskNotificationMessage(
          notificationType = NotificationType.CANDIDATE,
          userTask = getUserTask(event.stepInstanceId),
          involvedUsers = event.newCandidates - event.oldCandidates
        )
      )
    }
  }
}
