/*
 * Runs one acquired WorkItem through the work queue application service under an internal admin
 * security context. An exception escaping the service is logged as an error, then the WorkItem is
 * unlocked with retries paced by the executor's unlock back-off, sleeping on this same thread
 * between attempts. Whatever happens, the finally block releases the execution slot that the
 * acquisition thread took before submitting this runnable, and clears the security context.
 */
package com.drarara.datahub.runtime.workflow.adapter.workitemsexec

import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemId
import com.drarara.datahub.runtime.workflow.service.workqueue.WorkItemExecutionResult
import com.drarara.datahub.runtime.workflow.service.workqueue.command.ExecuteWorkItemCommand
import com.drarara.datahub.runtime.workflow.service.workqueue.command.UnlockWorkItemCommand
import com.drarara.mdm.infra.security.SecurityContextHolder
import com.drarara.mdm.infra.security.UserAuth
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.util.backoff.BackOffExecution

class ExecuteWorkItemRunnable(
    private val workItemId: WorkItemId,
    private val workItemsExecutor: WorkItemsExecutor,
) : Runnable {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    override fun run() {
        try {
            SecurityContextHolder.setContextWithUserAuth(UserAuth.drararaAdmin("\$\$internal\$\$"))
            val result =
                workItemsExecutor.workQueueApplicationService
                    .executeWorkItem(
                        ExecuteWorkItemCommand(workItemsExecutor.dataLocationName, workItemId),
                    )

            // A Failure result is not treated as an error here: it is only logged at debug and no
            // unlock is attempted.
            if (result is WorkItemExecutionResult.Failure) {
                logger.debug(
                    "Exception while executing WorkItem '{}' on Data Location '{}': {}",
                    workItemId,
                    workItemsExecutor.dataLocationName,
                    result.cause.message,
                )
            }
        } catch (e: Exception) {
            logger.error(
                "Unexpected error during execution of WorkItem '${workItemId}' on Data Location '${workItemsExecutor.dataLocationName}'",
                e,
            )
            // start() gives a fresh back-off execution, so each failed WorkItem gets its own
            // sequence of retry intervals.
            val execution = workItemsExecutor.unlockBackOff.start()
            unlockWorkItem(workItemId, execution)
            // The finally block still runs after this return, but only once every unlock attempt
            // is over, so the execution slot stays held during the back-off sleeps.
            return
        } finally {
            workItemsExecutor.releaseExecutionSlot()
            SecurityContextHolder.clearContext()
        }
    }

    private fun unlockWorkItem(
        workItemId: WorkItemId,
        execution: BackOffExecution,
    ) {
        // Each failed attempt recurses with the same execution, so the back-off decides how many
        // attempts are made; STOP ends the chain.
        val waitInterval = execution.nextBackOff()
        if (waitInterval != BackOffExecution.STOP) {
            logger.info(
                "An unlock attempt of WorkItem '$workItemId' on Data Location '${workItemsExecutor.dataLocationName}' will occur in $waitInterval ms",
            )
            Thread.sleep(waitInterval)

            try {
                workItemsExecutor.workQueueApplicationService.unlockWorkItem(
                    UnlockWorkItemCommand(
                        workItemId,
                        workItemsExecutor.dataLocationName,
                    ),
                )
                logger.info(
                    "The unlock attempt of WorkItem '$workItemId' on Data Location '${workItemsExecutor.dataLocationName}' has succeeded",
                )
            } catch (t: Throwable) {
                logger.info(
                    "The unlock attempt of WorkItem '$workItemId' on Data Location '${workItemsExecutor.dataLocationName}' has failed",
                    t,
                )
                unlockWorkItem(workItemId, execution)
            }
        } else {
            logger.error(
                "No more attempts to unlock WorkItem '$workItemId' on Data Location '${workItemsExecutor.dataLocationName}'",
            )
        }
    }
}
