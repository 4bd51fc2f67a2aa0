/*
 * Builds a summary of the records loaded into a workflow data set, rendered through the root
 * entity's Display Card. The summarizer first finds the Display Card named by the workflow data
 * scope in the logical model of the current DataLocation. It then runs one SemQL select over that
 * entity's SAFULL view, filtered by the data set's load ID. Each returned row becomes a
 * RecordDisplayCard. summarize trims that list to a preview and keeps the full count.
 */
package com.drarara.datahub.runtime.workflow.domain.dataset.summary

import com.drarara.datahub.runtime.workflow.adapter.semql.model.WorkflowDataAccessViewType
import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.semql.MissingNamedParametersException
import com.drarara.datahub.runtime.workflow.domain.semql.SemQLQueryService
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.datahub.services.query.datamgr.impl.LongBinary
import com.drarara.mdm.runtime.model.logical.DisplayCard
import com.drarara.mdm.runtime.model.logical.IEntity
import com.drarara.mdm.runtime.model.logical.IModel
import com.drarara.mdm.runtime.model.logical.ImageSourceType
import com.drarara.mdm.runtime.model.logical.PropertyValueInterpreter
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.model.sqlgen.SelectExpressionList
import com.drarara.platform.language.semql.model.sqlgen.SemQLSelect
import java.util.UUID
import kotlin.math.min
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Resolves the Display Cards (see [RecordDisplayCard]) to be shown in a task summary / human story.
 *
 * This function:
 * 1. Identifies the Display Card to use from the workflow data scope and the logical model.
 * 2. Leverages SemQL querying support to retrieve the properties of interest (to render/display the card).
 *
 */
class RootEntityRecordSummarizer(
   private val logicalModelProvider: DataLocationLogicalModelProvider,
   private val semQLQueryService: SemQLQueryService
) {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * The preview holds the first previewMaxSize cards, while recordCount counts every card. For
     * example, with 7 cards and previewMaxSize 3, the preview holds 3 cards and recordCount is 7.
     * If the query reports missing named parameters, the result is an empty preview with a count
     * of 0.
     */
    fun summarize(
        rootEntityName: EntityName, dataSetHandle: DataSetHandle, dataScope: DataScope, previewMaxSize: Int,
    ): RootEntityRecordSummary {

            val allRecordDisplayCards =
                this.resolveDisplayCardsForStepInstanceCurrentDataset(
                    dataSetHandle,
                    dataScope,
                    rootEntityName
                )

        // subList returns a view backed by the full card list rather than a new list.
        return RootEntityRecordSummary(
            rootEntityName = rootEntityName,
            preview = allRecordDisplayCards.subList(0, min(previewMaxSize, allRecordDisplayCards.size)),
            recordCount = allRecordDisplayCards.size
        )
    }

    /**
     * Retrieves a list of [RecordDisplayCard]s for the records loaded in the given data set.
     */
    private fun resolveDisplayCardsForStepInstanceCurrentDataset(
        dataSetHandle: DataSetHandle,
        dataScope: DataScope, rootEntityName: EntityName,
    ): List<RecordDisplayCard> {


        val displayCard = this.lookupDisplayCard(dataScope, rootEntityName)

        // The select always has exactly three columns, in this order: primary text, secondary text
        // and image.
        val selectColumns = this.getUnaliasedExpressions(displayCard)
        val selectExpressionList = SelectExpressionList.fromUnaliasedExpressions(selectColumns)


        // The view name joins the Display Card's entity name and SAFULL with a dot. The filter
        // keeps only rows whose LoadID equals the handle's load ID.
        val semQLSelect = SemQLSelect.Builder()
            .view(
                SemQLView.Name("${displayCard.entity.name}.${WorkflowDataAccessViewType.SAFULL}")
            )
            .expressionList(selectExpressionList)
            .whereCondition("LoadID = ${dataSetHandle.loadId}")
            .build()

        val recordsDisplayCardsPage = try {
            // Offset 0 and limit Int.MAX_VALUE fetch every matching row as a single page.
            this.semQLQueryService.query(
                semQLSelect = semQLSelect,
                bindings = emptyMap(),
                dataScope,
                offset = 0L,
                limit = Int.MAX_VALUE,
            )
        } catch (e: MissingNamedParametersException) {
            // Returning an empty list here means summarize reports zero records, even when the
            // data set holds rows.
            logger.warn("Failed to resolve Display Cards for dataset '${dataSetHandle}'")
            logger.warn("Entity '$rootEntityName': Display card '${displayCard.name}' definition (or related display card) contains unsupported SemQL variable(s): ${e.parameters.joinToString()}")
            return listOf()
        }

        return recordsDisplayCardsPage.elements.map { dataMap ->
            var primaryImageUrl: String? = null
            var primaryImageContent: ByteArray? = null
            // Each row is read by using the same expression text that was selected as the key into
            // the row map.
            displayCard.primaryImageValue?.let { primaryImageValueExpression ->
                val primaryImageValue: Any? =
                    when (displayCard.primaryImageValueInterpreter) {
                        PropertyValueInterpreter.SEMQL -> dataMap.get(primaryImageValueExpression)
                        // For a literal, or when no interpreter is set, the expression text itself
                        // is the image value and is never queried.
                        PropertyValueInterpreter.LITERAL, null -> primaryImageValueExpression
                    }

                // A URL source keeps only a String value, and any other source keeps only
                // LongBinary bytes. A value of another type leaves the image null.
                if (displayCard.primaryImageSourceType == ImageSourceType.URL) {
                    primaryImageUrl = primaryImageValue as? String
                } else {
                    val primaryImageAsBinary = primaryImageValue as? LongBinary
                    primaryImageContent = primaryImageAsBinary?.bytes
                }
            }

            // This ID is a fresh random UUID on every call, not the record's own ID.
            val resolvedRecordId = UUID.randomUUID().toString()
            val primaryText: String? =
                displayCard.primaryTextExpression?.let { dataMap.get(it) as? String }
            val secondaryText: String? =
                displayCard.secondaryTextExpression?.let { dataMap.get(it) as? String }

            RecordDisplayCard(
                resolvedRecordId, primaryText, secondaryText, primaryImageUrl, primaryImageContent,
                displayCard.primaryImageMode?.let { RecordDisplayCard.ImageMode.valueOf(it.name) }
                    ?: RecordDisplayCard.ImageMode.FIT,
                displayCard.primaryImageAlign?.let { RecordDisplayCard.ImageAlign.valueOf(it.name) }
                    ?: RecordDisplayCard.ImageAlign.MIDDLE_CENTER,
            )
        }

    }

    /**
     * Needs a DataLocation context to be set before the call. Each failed lookup throws
     * IllegalStateException through error(). The display card name comes from the scope's root
     * entity metadata, not from the model.
     */
    private fun lookupDisplayCard(dataScope: DataScope, entityName: EntityName): DisplayCard {

        val dataLocationName = DataLocationContextHolder.getContext().dataLocationName
            ?: error("Missing DataLocation context")

        // Resolve the model from DataLocation
        val logicalModel: IModel = logicalModelProvider.getLogicalModel(DataLocationName.valueOf(dataLocationName))

        val entityWorkflowMetadata = dataScope.rootEntityOfName(entityName)
            ?: error("Missing entity '$entityName' workflow data scope")

        val entity: IEntity = logicalModel.getEntity(entityName)
            ?: error("Missing entity '${entityWorkflowMetadata.entityDefinition.entityName}' from logical model")

        // Retrieve the Display Card...
        val displayCard: DisplayCard = entity.getDisplayCard(entityWorkflowMetadata.displayCardName)
            ?: error("Missing display card '${entityWorkflowMetadata.displayCardName}' from entity '$entityName'")

        return displayCard
    }

    /**
     * A literal image value is replaced by an empty literal, so the query never sees it.
     */
    private fun getUnaliasedExpressions(displayCard: DisplayCard): Collection<String> {

        // The image value is only selected when it is a SemQL expression
        val primaryImageSemQLExpression: String? =
            if (displayCard.primaryImageValueInterpreter == PropertyValueInterpreter.SEMQL) {
                displayCard.primaryImageValue
            } else null

        return listOf(
            this.orEmptyLiteral(displayCard.primaryTextExpression),
            this.orEmptyLiteral(displayCard.secondaryTextExpression),
            this.orEmptyLiteral(primaryImageSemQLExpression)
        )
    }
    /**
     * Null or blank input becomes the SemQL empty string literal. For example, "   " becomes "''",
     * which keeps each of the three column positions filled.
     */
    private fun orEmptyLiteral(string: String?): String {
        return if (string != null && string.isNotBlank()) string else "''"
    }
}
