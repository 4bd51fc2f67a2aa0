/*
 * Bridges batch-completed events from a Guava EventBus to the workflow service. Each
 * BatchCompletedEvent becomes a SignalBatchCompletedCommand with the event's data location name,
 * batch id and job name. The signal runs under an admin UserAuth set in SecurityContextHolder.
 */
package com.drarara.datahub.runtime.workflow.adapter.eventbus

import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe
import com.drarara.datahub.runtime.workflow.service.management.WorkflowInstanceApplicationService
import com.drarara.datahub.runtime.workflow.service.management.command.SignalBatchCompletedCommand
import com.drarara.mdm.datahub.engine.integjob.event.BatchCompletedEvent
import com.drarara.mdm.infra.security.SecurityContextHolder
import com.drarara.mdm.infra.security.UserAuth

class BatchCompletedHandler(
        platformEventBus: EventBus,
        val workflowInstanceApplicationService: WorkflowInstanceApplicationService,
) {
    init {
        // Registering in init makes the handler live once it is constructed; the bus finds
        // handleBatchCompleted by its @Subscribe annotation.
        platformEventBus.register(this)
    }

    @Subscribe
    fun handleBatchCompleted(batchCompletedEvent: BatchCompletedEvent) {
        val auth = UserAuth.drararaAdmin("\$\$internal\$\$")
        runAs(auth) {
            workflowInstanceApplicationService.signalBatchCompleted(
                    SignalBatchCompletedCommand(
                            batchCompletedEvent.getDataLocationName(),
                            batchCompletedEvent.getBatchId(),
                            batchCompletedEvent.getJobName()
                    )
            )
        }
    }

    private fun runAs(userAuth: UserAuth, func: () -> Unit) {
        try {
            SecurityContextHolder.setContextWithUserAuth(userAuth)
            func.invoke()
        } finally {
            // Clearing in finally removes the admin identity from the security context even when
            // the signal throws.
            SecurityContextHolder.clearContext()
        }
    }
}
