/*
 * Starts a workflow instance bound to a single parent record. After the permission and
 * startup-parameter checks, the parent is identified either by a given key map or by a filter
 * query that must match exactly one record. That key is turned into an equality filter and used to
 * read the parent's output through the descriptor. The output is mapped over a data scope cut down
 * to the parent entity, with its child references to the root entity removed. The first mapped
 * WorkflowData and a WorkflowParentRecord are then passed to the inherited createWorkflowInstance.
 * When the filter path is used, the data location name is taken from DataLocationContextHolder.
 */
package com.drarara.datahub.runtime.workflow.domain.core.starthandler

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.datahub.runtime.workflow.domain.core.Priority
import com.drarara.datahub.runtime.workflow.domain.core.StartStepService
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowParentRecord
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataRecordOutputDescriptor
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.datahub.runtime.workflow.domain.core.definition.StartupParamsValidationRule
import com.drarara.datahub.runtime.workflow.domain.core.definition.Step
import com.drarara.datahub.runtime.workflow.domain.core.definition.labels.LabelResolutionService
import com.drarara.datahub.runtime.workflow.domain.dataoutput.DataRecordOutputMapper
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.security.AuthorizationHandler
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.dataaccess.DataAccessContext
import com.drarara.mdm.datahub.dataaccess.DataQueryService
import com.drarara.mdm.datahub.dataaccess.DataRow
import com.drarara.mdm.datahub.dataaccess.ExpressionSet
import com.drarara.mdm.datahub.dataaccess.FilterCondition
import com.drarara.mdm.datahub.dataaccess.QueryContext
import com.drarara.mdm.datahub.dataaccess.SortCriteria
import com.drarara.mdm.runtime.model.common.TypedData
import com.drarara.mdm.runtime.model.logical.workflow.authoring.DataAuthoringSourceType
import java.util.Locale

/**
 * Priority defaults to NORMAL here. The entity names, source type and reference expression fix
 * which parent entity is read and how it links to the workflow's root entity.
 */
class FromParentStartEventHandler(initialStep: Step,
                                  defaultPriority: Priority = Priority.NORMAL,
                                  workflowInstanceRepository: WorkflowInstanceRepository,
                                  stepInstanceRepository: StepInstanceRepository,
                                  currentDateProvider: CurrentDateProvider,
                                  startStepService: StartStepService,
                                  startupParamsValidationRule: StartupParamsValidationRule,
                                  authorizationHandler: AuthorizationHandler,
                                  private val labelResolutionService: LabelResolutionService,
                                  private val dataQueryService: DataQueryService,
                                  private val rootEntityName: EntityName,
                                  private val parentEntityName: EntityName,
                                  private val parentRecordSourceType: DataAuthoringSourceType,
                                  private val oneToManyRefExpression: String,
                                  private val parentDataRecordOutputDescriptor: DataRecordOutputDescriptor,
                                  private val dataRecordOutputMapper: DataRecordOutputMapper) : StartEventHandlerSupport(
    initialStep, defaultPriority, workflowInstanceRepository, stepInstanceRepository, currentDateProvider, startStepService, startupParamsValidationRule, authorizationHandler) {

    // Converts the name string held by DataLocationContextHolder into a DataLocationName for
    // building the query context.
    private fun getDataLocationName(): DataLocationName {
        return DataLocationName.valueOf(DataLocationContextHolder.getContext().dataLocationName);
    }

    // Exactly one of parentRecordId and parentRecordCondition must be non-null. Because both have
    // defaults, locale has to be passed by name whenever they are left out.
    fun handleStart(applicationName: String?,
                    startupParams: StartupParams,
                    parentRecordId: Map<String, Any>? = null,
                    parentRecordCondition: FilterCondition? = null,
                    locale: Locale): WorkflowInstanceId {

        val initiatorName = currentAuthenticatedUser().username

        if (!hasStartWorkflowInstancePermission()) {
            throw IllegalArgumentException("Current user is not authorized to start workflow.")
        }

        validateStartupParams(startupParams);

        // Works as an exclusive or. Passing both null, or both set, throws; passing only an id or
        // only a condition goes through.
        if (!(parentRecordId != null && parentRecordCondition == null || parentRecordId == null && parentRecordCondition != null)) {
            throw IllegalArgumentException("When starting from parent either parentRecordId or parentRecordIdFilterCondition must not be null")
        }
        // The check above ensures the condition is non-null whenever parentRecordId is null, so
        // the lookup query runs only in that case.
        val parentRecord = WorkflowParentRecord(
            parentEntityName.nameString(),
            parentRecordId ?: getParentRecordId(parentRecordCondition!!),
            oneToManyRefExpression)

        // Limits the descriptor's output to the one parent record by matching every column of its
        // key.
        val dataRecordOutput = parentDataRecordOutputDescriptor.outputOf(toFilterCondition(parentRecord.recordId))
        // first throws NoSuchElementException if no root entity in the workflow's scope has
        // parentEntityName. Copies of the entity and its definition are made, so the workflow
        // definition's own scope stays unchanged.
        val parentDataScope = initialStep.workflowDefinition.dataScope.rootEntities().first { it.entityDefinition.entityName == parentEntityName }
            .let { parentEntity ->
                parentEntity.copy(
                    entityDefinition = parentEntity.entityDefinition.copy(
                        toChildEntityReferences = parentEntity.entityDefinition.toChildEntityReferences.filter {
                            // Drops the parent's child references that point to rootEntityName;
                            // references to other child entities are kept.
                            it.childEntityDefinition.entityName != rootEntityName
                        }
                    )
                )
            }
            .let { DataScope(listOf(it)) }

        // An empty result means the filter matched no parent data, which is reported below as an
        // IllegalStateException.
        val workflowData = dataRecordOutputMapper.mapOutputs(listOf(dataRecordOutput), parentDataScope, initiatorName)
        // A when with a single branch, used here like an if.
        when {
            workflowData.isEmpty() -> throw IllegalStateException(
                "Workflow '${initialStep.workflowDefinition.name}'" +
                    ", StartEvent '${initialStep.name}'" +
                    ", Initiator '$initiatorName': no parent data found for workflow(s)."

            )
        }
        // The label is resolved only after the parent data has been confirmed, so a missing parent
        // fails before label lookup.
        val workflowLabel = labelResolutionService.resolve(initialStep.workflowDefinition, locale)
        logger.debug("User '{}' starting a '{}' workflow with initial step '{}' and {}...", initiatorName, initialStep.workflowDefinition.name, initialStep.name, parentRecord)
        // If the mapper returns more than one WorkflowData, only the first is used.
        val workflowInstanceId = createWorkflowInstance(
            workflowData.first(), workflowLabel, initiatorName, applicationName, startupParams = startupParams, parentRecord = parentRecord
        )
        logger.debug("User '{}' started workflow '{}' id='{}' with initial step '{}' and {}.", initiatorName, initialStep.workflowDefinition.name, workflowInstanceId, initialStep.name, parentRecord)
        return workflowInstanceId
    }

    // Queries the parent entity with no expressions and no sort, from offset 0 up to
    // Integer.MAX_VALUE rows. Rows whose recordID is null are dropped by mapNotNull before the
    // count is checked.
    private fun getParentRecordId(parentRecordCondition: FilterCondition): Map<String, Any> {
        val context = DataAccessContext.getContext(getDataLocationName(), parentEntityName, parentRecordSourceType.viewType)
        val queryContext = QueryContext.create(context)
        val parentRecordIds = dataQueryService.queryForList(queryContext, ExpressionSet.EMPTY_EXPRESSION_SET, parentRecordCondition, SortCriteria.EMPTY_SORT_CRITERIA, 0L, Integer.MAX_VALUE)
            .mapNotNull(DataRow::recordID)
        // Exactly one id is required. For example, 0 or 2 matches throw IllegalArgumentException,
        // with that count at the start of the message.
        if (parentRecordIds.size != 1) {
            throw IllegalArgumentException("${parentRecordIds.size} parent $parentEntityName records found where $parentRecordCondition (a single parent record is required)")
        }
        return parentRecordIds.single().asMap()
    }

    // Builds one named-parameter equality per key, joined with "and". For keys ID and VERSION this
    // gives "ID = :ID and VERSION = :VERSION", and the values are bound by name through the typed
    // map.
    private fun toFilterCondition(recordId: Map<String, Any>): FilterCondition {
        return recordId.keys
            .joinToString(" and ") { columnName ->
                "$columnName = :$columnName"
            }.let { filterExpression -> FilterCondition.from(filterExpression, TypedData.toTypedMap(recordId)) }
    }
}
