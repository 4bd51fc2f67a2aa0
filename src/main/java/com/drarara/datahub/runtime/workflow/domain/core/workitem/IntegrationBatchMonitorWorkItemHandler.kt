/*
 * Polls the integration status of a load and picks the step's next move. A finished load leaves
 * the step, and a failed one records an error. Any still-active status saves a new work item of
 * the same type and configuration, due after the configured polling interval. Each execution makes
 * one status check, so the repeated saves form the polling loop, which ends only when a finished
 * or failed status is seen.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.error.ErrorContext
import com.drarara.datahub.runtime.workflow.domain.core.error.ErrorHandler
import com.drarara.datahub.runtime.workflow.domain.core.error.ErrorType
import com.drarara.datahub.runtime.workflow.util.WorkflowConfigSupport
import com.drarara.mdm.core.domain.LoadId
import com.drarara.mdm.core.domain.LoadStatus
import com.drarara.mdm.datahub.services.load.WorkflowSubmitLoadService
import com.drarara.platform.config.ConfigurationSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Date
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Handler which monitors the progress of an integration batch.
 *
 * If the integration batch is in an end status, it will make the step continue; if it failed, it creates an error;
 * otherwise it will reschedule a work item to recheck in the future.
 */
class IntegrationBatchMonitorWorkItemHandler(
    private val workflowSubmitLoadService: WorkflowSubmitLoadService,
    private val workItemRepository: WorkItemRepository,
    private val errorHandler: ErrorHandler,
    private val rootConfig: ConfigurationSource,
    private val currentDateProvider: CurrentDateProvider
) : WorkItemHandler<IntegrationBatchMonitorConfiguration> {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    override fun execute(configuration: IntegrationBatchMonitorConfiguration, stepInstance: StepInstance) {
        // The status is looked up by loadId alone; batchId only appears in the log messages.
        val batchStatus = workflowSubmitLoadService.integrationLoadStatusOfLoadId(LoadId.valueOf(configuration.loadId))

        // Used as the receiver of exhaustive, this when is an expression, so the compiler requires
        // every LoadStatus value to appear in a branch.
        when (batchStatus) {
            LoadStatus.DONE, LoadStatus.WARNING -> {
                logger.debug("Integration batch (loadId={}, batchId={}): status '{}' finished!", configuration.loadId, configuration.batchId, batchStatus)
                // Leaving hands control to the step behavior; no work item is saved, so polling
                // stops here.
                stepInstance.step.stepBehavior.leave(stepInstance)
            }
            LoadStatus.CANCELED, LoadStatus.STOPPED, LoadStatus.ERROR -> {
                logger.debug("Integration batch (loadId={}, batchId={}): failed with status '{}'", configuration.loadId, configuration.batchId, batchStatus)
                // No work item is saved here either, so a failed batch also ends polling; the
                // error context ties the error to this step and workflow instance.
                errorHandler.createError(ErrorType.FAILED_INTEGRATION_BATCH, "Workflow Submit Integration failed with status '$batchStatus'", ErrorContext(stepInstance.stepInstanceId, stepInstance.workflowInstanceId))
            }
            LoadStatus.RUNNING, LoadStatus.PROCESSING, LoadStatus.PENDING, LoadStatus.SCHEDULED, LoadStatus.SUSPENDED -> {
                val integrationBatchPollingInterval = with(WorkflowConfigSupport) { rootConfig.getIntegrationBatchPollingInterval() }
                // The interval is in seconds and is turned into milliseconds: with an interval of
                // 30 and a current time of 1000000 ms, executeAfter is 1030000 ms.
                val executeAfter = Date(currentDateProvider.currentDate.time + integrationBatchPollingInterval * 1000)
                logger.debug("Integration batch (loadId={}, batchId={}): status '{}'. Next poll in {} ({})", configuration.loadId, configuration.batchId, batchStatus, integrationBatchPollingInterval.toDuration(DurationUnit.SECONDS), executeAfter)
                // The new item reuses this handler's type and the same configuration, so its run
                // repeats this check for the same load.
                workItemRepository.save(
                    WorkItem.create(
                        workItemRepository.nextId(),
                        stepInstance.workflowInstanceId,
                        stepInstance.stepInstanceId,
                        type,
                        configuration,
                        executeAfter
                    )
                )
            }
        }.exhaustive
    }

    override val type: WorkItemHandlerType = WorkItemHandlerType.INTEGRATION_BATCH_MONITOR
}
