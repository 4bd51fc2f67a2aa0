/*
 * Deletes expired workflow instances for one data location, all within a single doInTransaction
 * call opened for that location. It walks every workflow definition from the provider and asks the
 * instance repository for that definition's expired instances. It then passes each of those
 * instances to the purge service in turn. For each definition it logs at debug level how many
 * instances were found, along with the retention policy, and, when there was work to do, how long
 * it took.
 */
package com.drarara.datahub.runtime.workflow.service.purge

import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinition
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowDefinitionProvider
import com.drarara.datahub.runtime.workflow.domain.purge.PurgeWorkflowInstanceService
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.datahub.runtime.workflow.service.AbstractWorkflowService
import com.drarara.datahub.runtime.workflow.service.purge.command.PurgeWorkflowDataCommand

import javax.sql.DataSource

import org.osgi.service.blueprint.container.BlueprintContainer
import org.springframework.transaction.PlatformTransactionManager

/**
 * Standard implementation of the [WorkflowPurgeApplicationService].
 */
class WorkflowPurgeApplicationServiceImpl(platformTransactionManager: PlatformTransactionManager,
                                          authorizationHandler: AuthorizationHandler,
                                          blueprintContainer: BlueprintContainer, dataSource: DataSource,
                                          private val workflowDefinitionProvider: WorkflowDefinitionProvider,
                                          private val workflowInstanceRepository: WorkflowInstanceRepository,
                                          private val purgeWorkflowInstanceService: PurgeWorkflowInstanceService) : AbstractWorkflowService(platformTransactionManager, authorizationHandler, blueprintContainer, dataSource), WorkflowPurgeApplicationService {

    /**
     * The loop over all definitions runs inside one doInTransaction call, not one call per
     * definition.
     */
    override fun purgeWorkflowData(purgeWorkflowDataCommand: PurgeWorkflowDataCommand) = doInTransaction(purgeWorkflowDataCommand.dataLocationName) {
        val workflowDefinitions: Iterable<WorkflowDefinition> = this.workflowDefinitionProvider.findAll()
        for (workflowDefinition in workflowDefinitions) {
            // The prefix is built once per definition so that both debug lines share it, for
            // example "Data Location 'main', Workflow 'approval'".
            val logPrefix = String.format(
                    "Data Location '%s', Workflow '%s'",
                    purgeWorkflowDataCommand.dataLocationName,
                    workflowDefinition.name
            )
            // The start time is taken before the lookup, so the elapsed time covers the
            // expired-instance query as well as the purges. A start of 1000 and an end of 1250
            // logs 250ms.
            val purgeStartTimestamp = System.currentTimeMillis()
            // The repository decides which instances count as expired for this definition. The
            // retention policy shows up here only in the log line that follows.
            val expiredWorkflowInstances = this.workflowInstanceRepository.findExpiredByWorkflowDefinition(workflowDefinition)
            logger.debug(
                    "{}: found {} expired instance(s) to purge with {}",
                    logPrefix,
                    expiredWorkflowInstances.size,
                    workflowDefinition.retentionPolicy
            )
            // A definition with no expired instances skips both the purge and the "finished" log,
            // so it produces only the count line.
            if (expiredWorkflowInstances.isEmpty()) {
                continue
            }
            // Instances are purged one at a time in list order. An exception from the purge
            // service leaves the rest of this list and all later definitions unprocessed.
            expiredWorkflowInstances.forEach { workflowInstance -> this.purgeWorkflowInstanceService.purgeWorkflowInstance(workflowInstance) }
            val elapsed = System.currentTimeMillis() - purgeStartTimestamp
            logger.debug("{}: finished in {}ms", logPrefix, elapsed)
        }
    }
}
