/*
 * Pushes a workflow step's pending data edits out as an integration load, or leaves the step when
 * there is nothing to push. performAutomation compares the golden snapshot with the current
 * dataset. When changes exist, it opens a submit load, checks out the touched golden records under
 * that load, applies the changes into the load, queues a work item that submits it, and then
 * advances the golden snapshot. The data location context must be set on the calling thread,
 * because both performAutomation and the checkout helper read it from DataLocationContextHolder.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.EndStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.workitem.SubmitLoadConfiguration
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItem
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemHandlerType
import com.drarara.datahub.runtime.workflow.domain.core.workitem.WorkItemRepository
import com.drarara.datahub.runtime.workflow.domain.datachange.ApplyDataSetChangesService
import com.drarara.datahub.runtime.workflow.domain.datachange.DataChangeSet
import com.drarara.datahub.runtime.workflow.domain.datachange.DataSetChangesFactory
import com.drarara.datahub.runtime.workflow.domain.datachange.EntityRecordId
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.semql.StepInstanceExpressionResolver
import com.drarara.mdm.core.domain.DataAccessViewType
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.core.domain.LoadId
import com.drarara.mdm.datahub.dataaccess.ConditionalRecordIDList
import com.drarara.mdm.datahub.dataaccess.DataAccessContext
import com.drarara.mdm.datahub.dataaccess.FilterConditionFactory
import com.drarara.mdm.datahub.dataaccess.RecordID
import com.drarara.mdm.datahub.services.authoring.GoldenAuthoringCheckoutService
import com.drarara.mdm.datahub.services.load.WorkflowSubmitLoadService

/**
 * The submit-user expression is resolved anew for each step instance, while the integration job
 * name is passed unchanged into every submit work item this behavior creates.
 */
class SubmitAutomationStepBehavior(private val submitUserExpression: String,
                                   private val integrationJob: String,
                                   private val stepInstanceExpressionResolver: StepInstanceExpressionResolver,
                                   private val workItemRepository: WorkItemRepository,
                                   private val dataChangeSetFactory: DataSetChangesFactory,
                                   private val workflowSubmitLoadService: WorkflowSubmitLoadService,
                                   private val applyDataSetChangesService: ApplyDataSetChangesService,
                                   private val authoringCheckoutService: GoldenAuthoringCheckoutService,
                                   private val filterConditionFactory: FilterConditionFactory,
                                   endStepService: EndStepService) : AutomationStepBehavior(endStepService) {

    override fun performAutomation(stepInstance: StepInstance) {
        // The comparison is limited to the workflow definition's data scope, with the golden
        // snapshot as the baseline and the current dataset as the edited side.
        val dataChanges = dataChangeSetFactory.createDataChangeSet(stepInstance.goldenSnapshotDataSet,
                stepInstance.currentDataSet, stepInstance.step.workflowDefinition.dataScope)

        // With nothing to submit, the step is left at once; the change branch below never calls
        // leave, so the step stays in place after queuing its work item.
        if (!dataChanges.hasChanges()) {
            logger.debug("No changes found")
            leave(stepInstance)
        } else {
            logger.debug("Changes found {}", dataChanges)
            val dataLocationName = DataLocationContextHolder.getContext().dataLocationName
            // Checked here, before any load is created, because checkoutEntityRecords later reads
            // the same context without a null check of its own.
            require (dataLocationName != null) { "Missing data location context" }
            val submitUser = resolveSubmitUser(stepInstance)
            // Create a new submit load
            val integrationLoadId = workflowSubmitLoadService.createWorkflowSubmitLoad(dataLocationName,
                    stepInstance.step.workflowDefinition.name,
                    stepInstance.workflowInstanceId.id, stepInstance.step.name,
                    stepInstance.stepInstanceId.id, submitUser)
            // Checkout and the data apply both target the load just created: records are checked
            // out under integrationLoadId and the changes are then written to
            // DataSetHandle(integrationLoadId).
            checkoutModifiedAndDeletedRecords(dataChanges.dataChangeSet, integrationLoadId, submitUser)
            applyDataSetChangesService.applyChanges(dataChanges, DataSetHandle(integrationLoadId))
            // Workitem for submitting the integration load
            val submitLoadConfiguration = SubmitLoadConfiguration(integrationLoadId.longValue(), submitUser, integrationJob)
            workItemRepository.save(WorkItem.create(workItemRepository.nextId(), 
                    stepInstance.workflowInstanceId, stepInstance.stepInstanceId, 
                    WorkItemHandlerType.SUBMIT_INTEGRATION_LOAD, submitLoadConfiguration))
            // Moving the snapshot to the submitted dataset makes the next comparison start from
            // what was just sent rather than from the older baseline.
            stepInstance.changeGoldenSnapshotDataSet(stepInstance.currentDataSet)
            logger.debug("Created {} work item with {}", WorkItemHandlerType.SUBMIT_INTEGRATION_LOAD, submitLoadConfiguration)
        }
    }

    private fun checkoutModifiedAndDeletedRecords(dataChangeSet: DataChangeSet, integrationLoadId: LoadId, submitUser: String) {
        // Reduces modified records to their ids per entity, giving the same shape as
        // softDeletedRecords so the two maps can be merged.
        val modifiedRecordIds = dataChangeSet.modifiedRecords.mapValues { (_, records ) ->
            records.map { it.recordId }.toSet()
        }

        // Example: soft-deleted {A: {1}} and modified {A: {2}, B: {3}} merge into {A: {1, 2}, B:
        // {3}}, so each entity gets one checkout call and an id present in both maps is requested
        // once.
        val recordIdsMap = (dataChangeSet.softDeletedRecords and modifiedRecordIds)
        for ((entityName, recordIds) in recordIdsMap) {
            checkoutEntityRecords(entityName, recordIds, integrationLoadId, submitUser)
        }

    }

    /**
     * Merges two id maps by taking the union of the sets for each entity, without changing either
     * input; keys keep the order of the left map, and keys found only in the right map are
     * appended at the end.
     */
    private infix fun Map<EntityName, Set<EntityRecordId>>.and(other: Map<EntityName, Set<EntityRecordId>>): Map<EntityName, Set<EntityRecordId>> {
        val result = LinkedHashMap(this)
        for ((key, value) in other) {
            result[key] = value + result.getOrDefault(key, emptySet<EntityRecordId>())
        }
        return result
    }

    private fun checkoutEntityRecords(entityName: EntityName, entityRecordIds: Set<EntityRecordId>, createdIntegrationLoadId: LoadId, submitUser: String) {
        // Builds a golden-data (GD view) access context for this entity from the thread's data
        // location, which performAutomation has already checked is not null.
        val dataLocationName = DataLocationContextHolder.getContext().dataLocationName.let { DataLocationName.valueOf(it) }
        val dataAccessContext = DataAccessContext.getContext(dataLocationName, entityName, DataAccessViewType.GD)
        val recordIds = entityRecordIds.map {
            // Each record id's attribute map is rekeyed by the attribute's logical name before it
            // is turned into a RecordID.
            RecordID.create(it.value.map { (attribute, value) -> attribute.logicalAttributeName to value}.toMap())
        }
        val recordIDList = ConditionalRecordIDList.create(
                filterConditionFactory.getFindByIdsFilterCondition(recordIds, dataAccessContext))
        // The checkout result gives counts of checked-out and ignored records, which the log line
        // reports next to the number of ids requested for this entity.
        val checkoutResult = authoringCheckoutService.checkoutRecords(dataAccessContext,
                createdIntegrationLoadId, recordIDList, submitUser)
        logger.debug("Entity '" + entityName + "': checked out "
                + checkoutResult.checkedoutRecordCount + " record(s) with loadId '" + createdIntegrationLoadId.longValue()
                + "' (" + entityRecordIds.size
                + " requested, " + checkoutResult.ignoredRecordCount + " ignored)")

    }

    /**
     * The expression is evaluated against the step instance and its result converted to a string;
     * that string is used as the submitting user for the load, for the checkout and in the work
     * item.
     */
    private fun resolveSubmitUser(stepInstance: StepInstance) =
            stepInstanceExpressionResolver.resolveExpression(submitUserExpression, stepInstance).toString()

}
