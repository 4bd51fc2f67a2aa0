/*
 * Checks out a root entity's records into a target data set, keyed by that data set's load ID. It
 * then walks the data scope's child entity references depth-first and checks out each linked child
 * record into the same data set. Both public entry points build a data access context and a
 * find-by-IDs filter from the root entity definition in the data scope, then call
 * performDataSetCheckout. That method walks children only when the root checkout reported at least
 * one record. The data location is read from DataLocationContextHolder on every use, so each call
 * must run while that context is set.
 */
package com.drarara.datahub.runtime.workflow.adapter.datahub

import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.datahub.runtime.workflow.domain.dataset.DataHubCheckoutService
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.dataaccess.ConditionalRecordIDList
import com.drarara.mdm.datahub.dataaccess.DataAccessContext
import com.drarara.mdm.datahub.dataaccess.DataQueryService
import com.drarara.mdm.datahub.dataaccess.ExpressionSet
import com.drarara.mdm.datahub.dataaccess.FilterCondition
import com.drarara.mdm.datahub.dataaccess.FilterConditionFactory
import com.drarara.mdm.datahub.dataaccess.QueryContext
import com.drarara.mdm.datahub.dataaccess.RecordID
import com.drarara.mdm.datahub.dataaccess.SortCriteria
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.datahub.services.authoring.CheckoutResult
import com.drarara.mdm.datahub.services.authoring.GoldenAuthoringCheckoutService
import com.drarara.mdm.runtime.model.logical.workflow.authoring.DataAuthoringSourceType

import org.slf4j.LoggerFactory

import java.util.HashSet

/**
 * Implementation of [DataHubCheckoutService]
 */
class DataHubCheckoutServiceImpl(

        private val authoringCheckoutService: GoldenAuthoringCheckoutService,

        private val dataQueryService: DataQueryService,

        private val filterConditionFactory: FilterConditionFactory,

        private val logicalModelProvider: DataLocationLogicalModelProvider) : DataHubCheckoutService {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Computed on every access rather than stored, so each query uses the data location that is
     * current when it runs.
     */
    private val dLocName: DataLocationName
        get() = DataLocationName.valueOf(DataLocationContextHolder.getContext().dataLocationName)

    /**
     * Checks out the given IDs unchanged, using the source type's view type, and returns only the
     * root record count; records checked out during the child walk are not added to it.
     */
    override fun checkoutAuthoredData(
            recordIds: Collection<RecordID>,
            rootEntityName: EntityName,
            sourceType: DataAuthoringSourceType,
            dataScope: DataScope,
            authoredDataSet: DataSetHandle,
            initiatorName: String): Long {
        logger.debug("Checking out Authored Data for Entity '{}' with ViewType '{}' ...", rootEntityName,
                sourceType.getViewType())
        // Throws IllegalStateException through rootEntityDefinition when the data scope has no
        // root entity of this name, before anything is checked out.
        val dataAccessContext = dataAccessContext(rootEntityName, dataScope, sourceType)
        val filterCondition = filterConditionFactory.getFindByIdsFilterCondition(recordIds,
                dataAccessContext)
        // Only the first level of references comes from the root definition; each deeper level
        // takes its references from the child's own definition.
        val toChildEntityReferences = getToChildEntityReferences(rootEntityName, dataScope)
        val conditionalRecordIDList = ConditionalRecordIDList.create(filterCondition)
        val result = performDataSetCheckout(conditionalRecordIDList,
                dataAccessContext,
                authoredDataSet,
                initiatorName,
                toChildEntityReferences, recordIds)
        return result.checkedoutRecordCount
    }

    /**
     * Works like checkoutAuthoredData but always reads the golden view type, whatever the caller's
     * source type, and strips the "LoadID" key from every requested ID first.
     */
    override fun checkoutGoldenSnapshot(
            recordIds: Collection<RecordID>,
            rootEntityName: EntityName,
            dataScope: DataScope,
            goldenSnapshotDataSet: DataSetHandle,
            initiatorName: String): Long {
        logger.debug("Checking out Golden Snapshot for Entity '{}' ...", rootEntityName)

        val goldenDataAccessContext = dataAccessContext(rootEntityName, dataScope, DataAuthoringSourceType.GOLDEN_DATA)
        val toChildEntityReferences = getToChildEntityReferences(rootEntityName, dataScope)

        // The golden lookup, the child traversal and its cycle check use IDs with the "LoadID"
        // key removed, as golden rows have none.
        val goldenFilterCondition = filterConditionFactory.getFindByIdsFilterCondition(
                recordIds.withoutLoadId(),
                dataAccessContext(rootEntityName, dataScope, DataAuthoringSourceType.GOLDEN_DATA))

        val conditionalRecordIDList = ConditionalRecordIDList.create(goldenFilterCondition)
        val result = performDataSetCheckout(conditionalRecordIDList,
                goldenDataAccessContext,
                goldenSnapshotDataSet,
                initiatorName,
                toChildEntityReferences,
                recordIds.withoutLoadId())
        return result.checkedoutRecordCount
    }

    /**
     * Builds a new list with one stripped ID per input ID, keeping duplicates and order.
     */
    private fun Collection<RecordID>.withoutLoadId(): List<RecordID> = this.map { it.withoutLoadId() }

    /**
     * Rebuilds the ID from its key map without the "LoadID" entry, e.g. {Id=42, LoadID=7} becomes
     * {Id=42}; an ID without that key is rebuilt with the same keys.
     */
    private fun RecordID.withoutLoadId(): RecordID {
        val map = this.asMap()
        val result = map.filterKeys { it != "LoadID" }
        return RecordID.create(result)
    }

    /**
     * Checks out the root records first, then walks children from every requested ID while sharing
     * one visited set, and returns the root result unchanged.
     */
    private fun performDataSetCheckout(
            conditionalRecordIDList: ConditionalRecordIDList,
            dataAccessContext: DataAccessContext,
            targetDataSet: DataSetHandle,
            initiatorName: String,
            toChildEntityReferences: Collection<DataScope.ToChildEntityReference>,
            requestedRecordIds: Collection<RecordID>): CheckoutResult {
        val result = checkoutRecords(targetDataSet,
                dataAccessContext,
                conditionalRecordIDList,
                initiatorName,
                requestedRecordIds)
        // When nothing was checked out, because no record matched or all were ignored, no child is
        // visited at all.
        if (result.checkedoutRecordCount > 0) {
            // shared across all requested records so that a child is checked out only once
            val recursionSet = HashSet<Pair<EntityName, RecordID>>()
            // Requested IDs are used as parents even if the checkout ignored some of them; a child
            // reachable from two parents is checked out once.
            for (parentRecordId in requestedRecordIds) {
                checkoutChildren(parentRecordId,
                        dataAccessContext,
                        targetDataSet,
                        recursionSet,
                        initiatorName,
                        toChildEntityReferences)
            }
        }
        return result
    }

    /**
     * Queries every matching row (offset 0, limit Integer.MAX_VALUE) and drops rows whose record
     * ID is null, so the list can be shorter than the row count.
     */
    private fun getRecordIds(
            dataAccessContext: DataAccessContext,
            filterCondition: FilterCondition): List<RecordID> {
        val queryResult = dataQueryService.queryForList(
                QueryContext.create(dataAccessContext),
                ExpressionSet.EMPTY_EXPRESSION_SET,
                filterCondition,
                SortCriteria.EMPTY_SORT_CRITERIA,
                0,
                Integer.MAX_VALUE)
        return queryResult.mapNotNull {
            it.recordID()
        }
    }

    /**
     * Delegates to the golden authoring checkout with the target data set's load ID and returns
     * its result as is; requestedRecordIds feed only the debug message's "requested" count.
     */
    private fun checkoutRecords(
            targetDataSet: DataSetHandle,
            dataAccessContext: DataAccessContext,
            recordIDList: ConditionalRecordIDList,
            initiatorName: String,
            requestedRecordIds: Collection<RecordID>): CheckoutResult {

        val result = authoringCheckoutService.checkoutRecords(
                dataAccessContext,
                targetDataSet.loadId,
                recordIDList,
                initiatorName)

        logger.debug(
                "Entity '{}' ViewType '{}': checked out {} record(s) with loadId '{}' ({} requested, {} ignored)",
                dataAccessContext.entity, dataAccessContext.viewType, result.checkedoutRecordCount,
                targetDataSet.loadId, requestedRecordIds.size, result.ignoredRecordCount)
        return result
    }

    /**
     * Marks the parent as visited, then for each child reference finds the child rows linked to
     * the parent. Each unvisited child is checked out into the same data set, then the method
     * recurses with that child's own references. The result is a depth-first walk whose visited
     * set stops cycles and repeated checkouts.
     */
    private fun checkoutChildren(
            parentRecordId: RecordID,
            parentContext: DataAccessContext,
            initialDataSet: DataSetHandle,
            recursionPath: MutableSet<Pair<EntityName, RecordID>>,
            initiatorName: String,
            toChildEntityReferences: Collection<DataScope.ToChildEntityReference>) {

        // Added before the loop, so a reference chain leading back to this parent finds it visited
        // and stops.
        recursionPath.add(parentContext.entity to parentRecordId)
        val model = logicalModelProvider.getLogicalModel(dLocName)
        // Only the record ID is interpolated; the two braces are filled by the first two arguments
        // of each debug call below, the parent entity and a view type.
        val logPrefix : String = "Entity '{}' ViewType '{}' $parentRecordId:"

        for (toChildEntityRef in toChildEntityReferences) {
            val childEntity = model.getEntity(toChildEntityRef.childEntityDefinition.entityName)
            // A child entity whose type the parent's view type does not support is skipped along
            // with its whole subtree.
            if (!parentContext.viewType.isSupportedFor(childEntity.entityType)) {
                logger.debug("$logPrefix skipped checkout for child entity '{}' (view type not supported)",
                        parentContext.entity, parentContext.viewType, childEntity.name)
                continue
            }

            // The role name on the child's side of the named reference is the expression used to
            // select the children that belong to this parent.
            val multiRecordsExpression = childEntity.getReferencedRef(toChildEntityRef.referenceName).fromRoleName

            val filterCondition = FilterCondition.and(filterConditionFactory.getMultiRecordsExpressionFilterCondition(
                    multiRecordsExpression,
                    parentContext,
                    parentRecordId))

            // The child is queried with the parent's view type, so the whole walk stays in one
            // view.
            val queryContext = QueryContext.create(DataAccessContext.getContext(dLocName,
                    toChildEntityRef.childEntityDefinition.entityName, parentContext.viewType))

            // No paging: every linked child row is loaded at once.
            val childRecordsToCheckout = dataQueryService.queryForList(
                    queryContext,
                    ExpressionSet.EMPTY_EXPRESSION_SET,
                    filterCondition,
                    SortCriteria.EMPTY_SORT_CRITERIA,
                    0,
                    Integer.MAX_VALUE)

            logger.debug("$logPrefix found {} '{}' to checkout",
                    parentContext.entity, queryContext.viewType, childRecordsToCheckout.size,
                    queryContext.entity)

            for (childToCheckout in childRecordsToCheckout) {

                val childToCheckoutRecordId = childToCheckout.recordID()
                // Matches on both entity and record ID, so the same ID under two entities counts
                // as two records; a row with a null ID never matches a visited pair.
                val alreadyCheckedOut = recursionPath.any {
                    (entity, recordId) -> entity == childToCheckout.context().entity && recordId == childToCheckoutRecordId }

                if (!alreadyCheckedOut) {
                    // The child's own context, taken from the row, is used for its filter and
                    // checkout instead of the query context built above.
                    val childToCheckoutContext = childToCheckout.context().dataAccessContext


                    logger.debug("$logPrefix checking out child entity '{}' {}",
                            parentContext.entity, queryContext.viewType, childToCheckoutContext.entity, childToCheckoutRecordId)

                    val childToCheckoutCondition = filterConditionFactory.getFindByIdsFilterCondition(
                            listOf(childToCheckoutRecordId),
                            childToCheckoutContext)

                    // Runs an extra query only to supply the requested count that checkoutRecords
                    // logs.
                    val recordIds = getRecordIds(childToCheckoutContext, childToCheckoutCondition)
                    val conditionalRecordIDList = ConditionalRecordIDList.create(childToCheckoutCondition);
                    // The result is discarded, which is why child counts never reach the value
                    // returned to callers.
                    checkoutRecords(initialDataSet,
                            childToCheckoutContext,
                            conditionalRecordIDList,
                            initiatorName, recordIds)
                    // A child with a null record ID is still checked out, but it is never marked
                    // visited and its own children are not walked.
                    childToCheckoutRecordId?.let {
                        checkoutChildren(it,
                                childToCheckoutContext,
                                initialDataSet,
                                recursionPath,
                                initiatorName,
                                toChildEntityRef.childEntityDefinition.toChildEntityReferences
                        )
                    }
                }
            }
        }
    }

    /**
     * Throws IllegalStateException when the root entity is missing from the data scope.
     */
    private fun getToChildEntityReferences(entityName: EntityName,
                                           dataScope: DataScope) = rootEntityDefinition(entityName, dataScope).toChildEntityReferences

    private fun dataAccessContext(entityName: EntityName,
                                  dataScope: DataScope,
                                  sourceType: DataAuthoringSourceType) = dataAccessContext(rootEntityDefinition(entityName, dataScope), sourceType)

    /**
     * The view type comes from the source type, so the same entity reads authored or golden rows
     * depending on the caller.
     */
    private fun dataAccessContext(entityDefinition: DataScope.EntityDefinition,
                                  sourceType: DataAuthoringSourceType): DataAccessContext {
        return DataAccessContext.getContext(
                dLocName,
                entityDefinition.entityName, sourceType.viewType
        )
    }

    /**
     * Looks up the root entity by name and fails with IllegalStateException instead of returning
     * null, so callers never handle a missing definition.
     */
    private fun rootEntityDefinition(entityName: EntityName, dataScope: DataScope) =
            (dataScope.rootEntityOfName(entityName)
                    ?: throw IllegalStateException("RootEntity '$entityName' not found in DataScope")).entityDefinition

}
