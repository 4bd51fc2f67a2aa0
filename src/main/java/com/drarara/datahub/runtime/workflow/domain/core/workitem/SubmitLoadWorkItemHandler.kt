/*
 * Turns a submit work item into a running integration batch and hands the follow-up to the monitor
 * handler. It submits the load, builds an IntegrationBatchMonitorConfiguration from the load ID
 * and the returned batch ID, and saves a monitor work item for the same workflow and step
 * instance.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.mdm.core.domain.IntegrationJobName
import com.drarara.mdm.core.domain.LoadId
import com.drarara.mdm.datahub.services.load.WorkflowSubmitLoadService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Handler which submits a load through [WorkflowSubmitLoadService] in order to run an integration job,
 * then schedules a work item monitoring the resulting integration batch.
 */
class SubmitLoadWorkItemHandler(
    private val workflowSubmitLoadService: WorkflowSubmitLoadService,
    private val workItemRepository: WorkItemRepository
) : WorkItemHandler<SubmitLoadConfiguration> {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    override fun execute(configuration: SubmitLoadConfiguration, stepInstance: StepInstance) {
        // The stored job name string is converted with IntegrationJobName.valueOf, and the
        // returned batch ID is converted with toLong for the monitor configuration.
        val batchId = workflowSubmitLoadService.submitLoad(LoadId.valueOf(configuration.loadId), IntegrationJobName.valueOf(configuration.integrationJob), configuration.submitUser)

        val integrationBatchMonitorConfiguration = IntegrationBatchMonitorConfiguration(configuration.loadId, batchId.toLong())
        // No executeAfter is passed here, unlike in the monitor's own reschedule.
        workItemRepository.save(
            WorkItem.create(
                workItemRepository.nextId(),
                stepInstance.workflowInstanceId,
                stepInstance.stepInstanceId,
                WorkItemHandlerType.INTEGRATION_BATCH_MONITOR,
                integrationBatchMonitorConfiguration
            )
        )
        logger.debug("Submit Automation: created {} work item with {}", WorkItemHandlerType.INTEGRATION_BATCH_MONITOR, integrationBatchMonitorConfiguration)
    }

    override val type: WorkItemHandlerType = WorkItemHandlerType.SUBMIT_INTEGRATION_LOAD
}
