/*
 * Shared base for the user task event handlers. It runs their work in a Spring transaction, loads
 * a user task from its step instance id, and looks up the authenticated user through the
 * authorization handler. It also sends notifications, tolerating a missing email server.
 * Subclasses call doInTransaction first and do the lookups and notifications inside its lambda, so
 * the repository read runs within that transaction.
 */
package com.drarara.datahub.runtime.workflow.service.event

import com.drarara.commons.util.lang.executeNonNull
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.email.NoEmailServerConfiguredException
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.domain.users.User
import com.drarara.datahub.runtime.workflow.domain.users.notification.NotificationMessage
import com.drarara.datahub.runtime.workflow.domain.users.notification.WorkflowNotificationService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.DefaultTransactionDefinition
import org.springframework.transaction.support.TransactionTemplate

abstract class UserTaskNotificationSupport(private val platformTransactionManager: PlatformTransactionManager,
                                           private val workflowNotificationService: WorkflowNotificationService,
                                           private val stepInstanceRepository: StepInstanceRepository,
                                           private val authorizationHandler: AuthorizationHandler,
) {

  /**
   * Because this::class.java is the runtime class, log lines carry the name of the concrete
   * handler.
   */
  private val logger: Logger = LoggerFactory.getLogger(this::class.java)

  /**
   * Only NoEmailServerConfiguredException is swallowed, with a warning, so events are still
   * handled without email. Any other failure from notify propagates out of the handler.
   */
  protected fun notifyMessageIfEmailServerConfigured(userTaskNotificationMessage: NotificationMessage.UserTaskNotificationMessage) =
    try {
      workflowNotificationService.notify(userTaskNotificationMessage)
    } catch (e: NoEmailServerConfiguredException) {
      logger.warn("No User Task notifications can be sent", e)
    }

  /**
   * Throws IllegalStateException both when the step instance is missing and when it has no user
   * task.
   */
  protected fun getUserTask(stepInstanceId: StepInstanceId): UserTask =
    stepInstanceRepository.findById(stepInstanceId)?.userTask ?: throw IllegalStateException("UserTask not found for $stepInstanceId")

  /**
   * This method makes sure that the given function will be
   * executed in a transaction
   *
   * @param func Function to execute in the transaction
   * @return Value returned by the given function
   */
  protected fun <R> doInTransaction(isReadOnly: Boolean = false, func: () -> R): R {
    try {
      // A new template is built on each call. DefaultTransactionDefinition uses REQUIRED
      // propagation, so an already active transaction is joined rather than a new one started.
      val transactionTemplate = TransactionTemplate(this.platformTransactionManager, DefaultTransactionDefinition().apply {
        this.isReadOnly = isReadOnly
      })
      return transactionTemplate.executeNonNull { func() }
    } catch (e: Exception) {
      // The exception is logged and then rethrown unchanged, so callers still see the original
      // failure. Failed lookups and notification errors are both logged here.
      logger.warn("Exception while executing transaction", e)
      throw e
    }
  }

  /**
   * Get the current authenticated user through the
   * authorization handler
   */
  protected fun currentAuthenticatedUser(): User = authorizationHandler.currentAuthenticatedUser()
}
