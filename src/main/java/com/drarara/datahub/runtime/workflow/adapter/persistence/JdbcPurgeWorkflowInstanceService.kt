/*
 * Deletes a finished workflow instance and its related data from the relational store: its step
 * instances and their auxiliary rows, its own auxiliary rows and header row, and the rows its
 * steps loaded into the entity tables. The public purge method reads the step instance rows once
 * into small in-memory records. All later deletions work from that list, so step rows can be
 * removed before the data sets they point to. User-task interaction components are destroyed
 * through the step instance repository before the step rows are deleted. The data location comes
 * from DataLocationContextHolder, which must hold a name before the call.
 */
package com.drarara.datahub.runtime.workflow.adapter.persistence

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceRepository
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstance
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceStatus
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.datahub.runtime.workflow.domain.core.definition.StepType
import com.drarara.datahub.runtime.workflow.domain.core.usertask.UserTask
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.purge.PurgeWorkflowInstanceService
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.runtime.model.factory.PhysicalModelFactory
import com.drarara.mdm.runtime.model.physical.IEntityTableMapping
import com.drarara.mdm.runtime.model.physical.TableType
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate

/**
 * Implements PurgeWorkflowInstanceService with plain SQL through NamedParameterJdbcTemplate; table
 * and column names are interpolated into the statements, and only the id values are bound as
 * parameters.
 */
class JdbcPurgeWorkflowInstanceService(
    private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate,
    private val physicalModelFactory: PhysicalModelFactory,
    private val logicalModelProvider: DataLocationLogicalModelProvider,
    private val stepInstanceRepository: StepInstanceRepository
) : PurgeWorkflowInstanceService {

    /**
     * Table and column names shared by the query in findAllStepInstancesByWorkflowInstanceId and
     * by the delete statements built in deleteTableRecordsByIds.
     */
    companion object {
        const val WF_STEP_INSTANCE = "WF_STEP_INSTANCE"

        const val ID = "ID"
        const val WORKFLOW_INSTANCE_ID = "WORKFLOW_INSTANCE_ID"
        const val STEP_NAME = "STEP_NAME"
        const val STEP_TYPE = "STEP_TYPE"
        const val PREV_DATASET_LOAD_ID = "PREV_DATASET_LOAD_ID"
        const val CURR_DATASET_LOAD_ID = "CURR_DATASET_LOAD_ID"
        const val GD_SNAPSHOT_DATASET_LOAD_ID = "GD_SNAPSHOT_DATASET_LOAD_ID"
        const val USER_TASK_COMPONENT_ID = "USER_TASK_COMPONENT_ID"
        const val WF_BRANCH_INSTANCE = "WF_BRANCH_INSTANCE"
        const val PARENT_STEP_INSTANCE_ID = "PARENT_STEP_INSTANCE_ID"
        const val WF_USER_TASK_CANDIDATE = "WF_USER_TASK_CANDIDATE"
        const val WF_ATTACHMENT = "WF_ATTACHMENT"
        const val WF_ERROR = "WF_ERROR"
        const val WF_WORK_ITEM = "WF_WORK_ITEM"
        const val WF_WORKFLOW_INSTANCE = "WF_WORKFLOW_INSTANCE"
        const val STEP_INSTANCE_ID = "STEP_INSTANCE_ID"
    }


    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Only COMPLETED or KILLED instances may be purged; any other status throws
     * IllegalArgumentException before anything is read or deleted.
     */
    override fun purgeWorkflowInstance(workflowInstance: WorkflowInstance) {
        if (workflowInstance.status != WorkflowInstanceStatus.COMPLETED &&
            workflowInstance.status != WorkflowInstanceStatus.KILLED
        ) {
            throw IllegalArgumentException("WorkflowInstance '${workflowInstance.id}' '${workflowInstance.workflowInformation.description}' status = '${workflowInstance.status}' (Purge only allowed for '${WorkflowInstanceStatus.COMPLETED}' and '${WorkflowInstanceStatus.KILLED}' statuses)")
        }
        // error() throws IllegalStateException when the context has no data location name, so
        // nothing is deleted without one.
        val dataLocationName = DataLocationContextHolder.getContext().dataLocationName
            ?: error("Missing DataLocation context")
        val logPrefix =
            "Data Location '${dataLocationName}', Workflow '${workflowInstance.workflowDefinition.name}', Instance id='${workflowInstance.id}' description='${workflowInstance.workflowInformation.description}'"
        logger.debug("$logPrefix: purging workflow instance...")

        // Get the step instances to purge
        val stepInstancesToPurge = findAllStepInstancesByWorkflowInstanceId(workflowInstance.id)
        logger.debug("$logPrefix: found ${stepInstancesToPurge.size} step instance(s) to purge")

        // Step instances go first; their WF_STEP_INSTANCE rows are deleted here, but their load
        // ids stay available in stepInstancesToPurge for the data set pass below.
        purgeStepInstances(stepInstancesToPurge, logPrefix)

        // Gathers the three data sets of each step into one set, so a data set shared by several
        // steps is deleted once; e.g. step A (current 10, previous 5, snapshot 5) and step B
        // (current 11, previous 10, snapshot 5) give load ids {10, 5, 11}.
        val dataSetsToPurge = stepInstancesToPurge.flatMap { listOf(it.currentDataSet, it.previousDataSet, it.goldenSnapshotDataSet) }.toSet()

        // Delete the auxiliary tables
        // WF_ATTACHMENT was already cleared by step instance id. This pass removes the attachments
        // linked only to the workflow instance.
        deleteTableRecordsByIds(logPrefix, WF_ATTACHMENT, WORKFLOW_INSTANCE_ID, workflowInstance.id.id)
        // Each of these deletes binds a single id, so its IN list is never empty.
        deleteTableRecordsByIds(logPrefix, WF_ERROR, WORKFLOW_INSTANCE_ID, workflowInstance.id.id)
        deleteTableRecordsByIds(logPrefix, WF_WORK_ITEM, WORKFLOW_INSTANCE_ID, workflowInstance.id.id)

        // Delete the workflow instance data
        deleteTableRecordsByIds(logPrefix, WF_WORKFLOW_INSTANCE, ID, workflowInstance.id.id)

        // Data set rows are deleted last; the definition's data scope decides which entities'
        // tables are touched.
        purgeDataSets(logPrefix, dataSetsToPurge, workflowInstance.workflowDefinition.dataScope)

        logger.debug("$logPrefix: done!")
    }

    /**
     * Destroys the interaction components of user tasks, then deletes branch, attachment,
     * candidate and step instance rows for all given steps with one statement per table. An empty
     * collection returns at once, which also keeps the IN lists below from being empty.
     */
    private fun purgeStepInstances(
        stepInstancesToPurge: Collection<StepInstanceToPurge>,
        logPrefix: String
    ) {
        if (stepInstancesToPurge.isEmpty()) {
            // No step instances to purge
            return
        }

        // Only steps with a non-blank USER_TASK_COMPONENT_ID can have an interaction component to
        // destroy.
        val stepInstancesWithInteractionComponents = stepInstancesToPurge.filter {
            !it.userTaskComponentId.isNullOrBlank()
        }
        logger.debug("$logPrefix: found ${stepInstancesWithInteractionComponents.size} interaction component(s) to purge")
        // A step whose user task cannot be loaded is skipped, and the purge carries on without
        // destroying its component.
        stepInstancesWithInteractionComponents.forEach { stepInstance ->

            findUserTaskById(stepInstance.stepInstanceId)?.let { userTask ->

                val componentRef = userTask.interactionComponentRef
                // componentRef is read before this call so the log line can report the component
                // that was destroyed.
                userTask.userTaskDefinition.interactionComponentHandler
                    .destroyInteractionComponent(userTask)

                logger.debug(
                    "{}, UserTask id={}: purged {}",
                    logPrefix,
                    stepInstance.stepInstanceId,
                    componentRef,
                )
            }
        }

        // We delete once each set of records from auxiliary tables (eg: WF_BRANCH_INSTANCE)
        // for all the impacted/concerned step instances, instead of deleting for each step
        // instance

        deleteTableRecordsByIds(
            logPrefix,
            WF_BRANCH_INSTANCE,
            PARENT_STEP_INSTANCE_ID,
            *stepInstancesToPurge.map { it.stepInstanceId.id }.toTypedArray()
        )
        deleteTableRecordsByIds(
            logPrefix,
            WF_ATTACHMENT,
            STEP_INSTANCE_ID,
            *stepInstancesToPurge.map { it.stepInstanceId.id }.toTypedArray()
        )
        deleteTableRecordsByIds(
            logPrefix,
            WF_USER_TASK_CANDIDATE,
            STEP_INSTANCE_ID,
            *stepInstancesToPurge.map { it.stepInstanceId.id }.toTypedArray()
        )

        // WF_STEP_INSTANCE is deleted after the tables keyed by step instance id.
        deleteTableRecordsByIds(
            logPrefix,
            WF_STEP_INSTANCE,
            ID,
            *stepInstancesToPurge.map { it.stepInstanceId.id }.toTypedArray()
        )
    }

    /**
     * Deletes the rows of tableName whose columnName matches one of ids and returns the affected
     * row count. NamedParameterJdbcTemplate expands the list bound to :columnName into one
     * placeholder per value, e.g. three ids give in (?, ?, ?), so callers pass at least one id. A
     * debug line is written only when rows were removed.
     */
    private fun deleteTableRecordsByIds(
        logPrefix: String,
        tableName: String,
        columnName: String,
        vararg ids: Number
    ): Int {
        return namedParameterJdbcTemplate.update(
            "delete from $tableName where $columnName in (:$columnName)",
            mapOf(columnName to ids.toList())
        ).also {
            if (it > 0) {
                logger.debug("$logPrefix: purged $it from $tableName for ${ids.size} value(s) of $columnName")
            }
        }
    }

    /**
     * Loads the full step instance through the repository to reach its user task. Any exception is
     * logged at debug level and turned into null, so one unreadable step does not stop the purge.
     */
    private fun findUserTaskById(stepInstanceId: StepInstanceId): UserTask? {
        return try {
            stepInstanceRepository.findById(stepInstanceId)?.userTask
        } catch (e: Exception) {
            logger.debug("Failed to get user task with id={}", stepInstanceId)
            null
        }
    }

    /**
     * Reads only the columns the purge needs, for every step of one instance. An unrecognised
     * STEP_TYPE maps to null instead of failing, and each DataSetHandle wraps the load id read
     * with getLong.
     */
    private fun findAllStepInstancesByWorkflowInstanceId(workflowInstanceId: WorkflowInstanceId): Collection<StepInstanceToPurge> =
        namedParameterJdbcTemplate.query(
            """select 
    $ID,
    $STEP_NAME,
    $STEP_TYPE,
    $PREV_DATASET_LOAD_ID,
    $CURR_DATASET_LOAD_ID,
    $GD_SNAPSHOT_DATASET_LOAD_ID,
    $USER_TASK_COMPONENT_ID
from $WF_STEP_INSTANCE 
where $WORKFLOW_INSTANCE_ID = :$WORKFLOW_INSTANCE_ID""",
            mapOf(WORKFLOW_INSTANCE_ID to workflowInstanceId.id)
        ) { rs, _ ->
            StepInstanceToPurge(
                stepInstanceId = StepInstanceId(rs.getBigDecimal(ID)),
                workflowInstanceId = workflowInstanceId,
                stepName = rs.getString(STEP_NAME),
                stepType = rs.getString(STEP_TYPE)?.let { stepType ->
                    StepType.entries.find { it.name == stepType }
                },
                previousDataSet = DataSetHandle(rs.getLong(PREV_DATASET_LOAD_ID)),
                currentDataSet = DataSetHandle(rs.getLong(CURR_DATASET_LOAD_ID)),
                goldenSnapshotDataSet = DataSetHandle(rs.getLong(GD_SNAPSHOT_DATASET_LOAD_ID)),
                userTaskComponentId = rs.getString(USER_TASK_COMPONENT_ID)
            )
        }

    /**
     * In-memory copy of one step instance row, so later passes can use its ids after the row
     * itself is deleted.
     */
    private data class StepInstanceToPurge(
        val stepInstanceId: StepInstanceId,
        val workflowInstanceId: WorkflowInstanceId,
        val stepName: String,
        val stepType: StepType?,
        val previousDataSet: DataSetHandle,
        val currentDataSet: DataSetHandle,
        val goldenSnapshotDataSet: DataSetHandle,
        val userTaskComponentId: String?
    )
    /**
     * Deletes the given data sets from the SA, SF and SD tables of every entity in the data scope.
     * Table names are resolved through the physical model built from the current data location's
     * logical model.
     */
    private fun purgeDataSets(
        logPrefix: String,
        dataSets: Collection<DataSetHandle>,
        dataScope: DataScope
    ) {
        val entities = dataScope.allEntityNames()
        val logicalModel = logicalModelProvider.getLogicalModel(
            DataLocationName.valueOf(
                DataLocationContextHolder.getContext().dataLocationName
            )
        )
        val physicalModel = physicalModelFactory.createPhysicalModel(logicalModel)
        logger.debug(
            "{}: purging {} datasets for entities: {}",
            logPrefix,
            dataSets.size,
            entities.joinToString { "'$it'" })
        /**
         * Every entity in the scope needs a table mapping; !! throws NullPointerException
         * otherwise, which ends the purge at that entity.
         */
        entities.forEach { entityName ->
            val entityTableMapping = physicalModel.getEntityTableMapping(entityName)!!
            deleteDataSets(entityTableMapping, logPrefix, dataSets, TableType.SA)
            deleteDataSets(entityTableMapping, logPrefix, dataSets, TableType.SF)
            deleteDataSets(entityTableMapping, logPrefix, dataSets, TableType.SD)
        }
    }

    private fun deleteDataSets(
        entityTableMapping: IEntityTableMapping,
        logPrefix: String,
        dataSetHandles: Collection<DataSetHandle>,
        tableType: TableType
    ) {
        // Table types the entity does not have are skipped, and so is an empty list of data sets
        // (an instance without step instances), which would give an empty IN list.
        if (entityTableMapping.hasTable(tableType) && dataSetHandles.isNotEmpty()) {
            val entityTable = entityTableMapping.getTable(tableType)
            // Load ids are deduplicated as longs, so handles with the same load id yield one bound
            // value.
            val loadIds = dataSetHandles.map { it.loadId.toLong() }.toSet()
            // B_LOADID is the column matched in each entity table, and it also serves as the bound
            // parameter's name.
            deleteTableRecordsByIds(
                logPrefix, entityTable.tableName,
                "B_LOADID",
                *loadIds.toTypedArray()
            )
        }
    }

}
