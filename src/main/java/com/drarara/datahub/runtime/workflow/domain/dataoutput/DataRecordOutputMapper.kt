/*
 * Turns data record outputs into workflow data sets. It checks each output's root entity against
 * the data scope, resolves the record IDs, and skips outputs that match nothing. Then it checks
 * the records out into fresh authored-data and golden-snapshot data sets. A single-cardinality
 * entity gets one WorkflowData per record, while basket entities share one WorkflowData.
 */
package com.drarara.datahub.runtime.workflow.domain.dataoutput

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.datahub.runtime.workflow.domain.core.definition.WorkflowData
import com.drarara.datahub.runtime.workflow.domain.dataset.DataHubCheckoutService
import com.drarara.datahub.runtime.workflow.domain.loadid.NextLoadIdService
import com.drarara.mdm.datahub.dataaccess.RecordID
import org.slf4j.LoggerFactory

class DataRecordOutputMapper(
    private val dataRecordOutputResolver: DataRecordOutputResolver,
    private val dataHubCheckoutService: DataHubCheckoutService,
    private val nextLoadIdService: NextLoadIdService
) {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Returns an empty collection when no output matches any record; throws
     * IllegalArgumentException for empty input, an unknown root entity or a disallowed cardinality
     * mix.
     */
    fun mapOutputs(dataRecordOutputs: Collection<DataRecordOutput>, dataScope: DataScope, initiatorName: String): Collection<WorkflowData> {

        if (dataRecordOutputs.isEmpty()) {
            throw IllegalArgumentException("dataRecordOutputs must not be empty")
        }
        // The entity list follows the order of dataRecordOutputs, so first() below belongs to the
        // first output.
        val dataRecordOutputEntities = dataRecordOutputs.map { dataRecordOutput ->
            dataScope.rootEntityOfName(dataRecordOutput.rootEntityName) ?: throw java.lang.IllegalArgumentException("RootEntity '${dataRecordOutput.rootEntityName}' missing from DataScope")
        }
        // Runs before resolve, so an invalid mix fails without querying any records.
        validateDataRecordOutputEntities(dataRecordOutputEntities)

        // The outputs are data classes, so equal outputs share one map entry.
        val dataRecordOutputRecordIdMap = dataRecordOutputs.associateWith {
            dataRecordOutputResolver.resolve(it)
        }

        // The message string is built even when debug logging is off.
        logger.debug("Found: " + dataRecordOutputRecordIdMap.entries.joinToString {
            "${it.value.size} ${it.key.dataRecordSourceType.viewType} ${it.key.rootEntityName} where ${it.key.dataRecordCondition.condition.trim()} (bindings: ${it.key.dataRecordCondition.bindings})"
        })

        val dataRecordOutputsHavingRecords = dataRecordOutputRecordIdMap.entries.filter { it.value.isNotEmpty() }.map { it.key }

        if (dataRecordOutputsHavingRecords.isEmpty()) {
            return listOf()
        }
        // After validation, SINGLE means exactly one output was given, so first() is that output.
        // Otherwise every entity is BASKET.
        return when (dataRecordOutputEntities.first().cardinality) {
            DataScope.RecordCardinality.SINGLE -> {
                checkoutForSingleCardinalityDataRecordOutput(dataRecordOutputRecordIdMap.getValue(dataRecordOutputsHavingRecords.first()), dataRecordOutputsHavingRecords.first(), dataScope, initiatorName)
            }
            DataScope.RecordCardinality.BASKET -> {
                listOf(checkoutForBasketCardinalityDataRecordOutputs(dataRecordOutputRecordIdMap, dataRecordOutputsHavingRecords, dataScope, initiatorName))
            }
        }
    }

    /**
     * Passes a lone output of any cardinality, or several outputs only if all are BASKET. For
     * example, SINGLE plus BASKET throws, while BASKET plus BASKET passes.
     */
    private fun validateDataRecordOutputEntities(dataRecordOutputEntities: List<DataScope.RootEntity>) {
        // check single cardinality entities
        if (dataRecordOutputEntities.size != 1 && !dataRecordOutputEntities.all { it.cardinality == DataScope.RecordCardinality.BASKET }) {
            throw IllegalArgumentException("Multiple DataRecordOutputs with one or more single cardinality root entities")
        }
    }

    /**
     * Each record is isolated in its own data sets. For example, 3 record IDs give 3 WorkflowData
     * and 6 nextLoadId calls.
     */
    private fun checkoutForSingleCardinalityDataRecordOutput(recordIds: Collection<RecordID>, dataRecordOutput: DataRecordOutput, dataScope: DataScope, initiatorName: String): Collection<WorkflowData> {
        return recordIds.map { recordId ->
            val workflowData = WorkflowData(DataSetHandle(nextLoadIdService.nextLoadId()), DataSetHandle(nextLoadIdService.nextLoadId()))
            performCheckout(dataRecordOutput, listOf(recordId), workflowData, dataScope, initiatorName)
            workflowData
        }
    }

    /**
     * All outputs check out into the same two data sets, so their records end up together in one
     * WorkflowData with two load IDs.
     */
    private fun checkoutForBasketCardinalityDataRecordOutputs(dataRecordOutputRecordIdMap: Map<DataRecordOutput, Collection<RecordID>>, dataRecordOutputs: Collection<DataRecordOutput>, dataScope: DataScope, initiatorName: String): WorkflowData {
        val workflowData = WorkflowData(DataSetHandle(nextLoadIdService.nextLoadId()), DataSetHandle(nextLoadIdService.nextLoadId()))
        dataRecordOutputs.forEach { dataRecordOutput: DataRecordOutput ->
            val recordIds = dataRecordOutputRecordIdMap.getValue(dataRecordOutput)
            performCheckout(dataRecordOutput, recordIds, workflowData, dataScope, initiatorName)
        }
        return workflowData
    }

    /**
     * Authored data is checked out first because its returned count decides whether a golden
     * snapshot is taken.
     */
    private fun performCheckout(dataRecordOutput: DataRecordOutput, recordIds: Collection<RecordID>, workflowData: WorkflowData, dataScope: DataScope, initiatorName: String) {
        val checkedOutRecordCount = dataHubCheckoutService.checkoutAuthoredData(
            recordIds = recordIds,
            rootEntityName = dataRecordOutput.rootEntityName,
            sourceType = dataRecordOutput.dataRecordSourceType,
            dataScope = dataScope,
            authoredDataSet = workflowData.authoredData,
            initiatorName = initiatorName
        )

        // If no authored records were checked out, the golden-snapshot set stays empty for these
        // records.
        if (checkedOutRecordCount > 0L) {
            dataHubCheckoutService.checkoutGoldenSnapshot(
                recordIds = recordIds,
                rootEntityName = dataRecordOutput.rootEntityName,
                dataScope = dataScope,
                goldenSnapshotDataSet = workflowData.goldenSnapshot,
                initiatorName = initiatorName
            )
        }
    }

}
