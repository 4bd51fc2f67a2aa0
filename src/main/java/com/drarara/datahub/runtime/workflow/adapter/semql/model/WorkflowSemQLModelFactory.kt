/*
 * Builds the SemQL model that workflow queries run against. It has nine fixed views over the
 * workflow runtime tables: instances, attachments, steps, user tasks, user task attachments,
 * assignee candidates, parallel blocks, branches and a resolver view driven by bind parameters. It
 * adds, for each entity of the logical data model, the SAFULL and GD views its builders produce.
 * buildWorkflowSemQLModel is the only entry point: it collects one WorkflowDataAccessView per
 * view, merges their views, relationships and SQL mappers into a SemQLModel and a ModelSqlMapper,
 * and computes per-view attribute rewrites through a DisplayNamesRewriter. Views and relationships
 * refer to each other only by name, so the constants at the bottom are shared by the view that
 * declares a relationship and the views that navigate it.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model

import com.drarara.commons.sql.meta.SQLDialect
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.datahub.runtime.workflow.domain.core.definition.StepType
import com.drarara.datahub.runtime.workflow.domain.semql.WorkflowSemQLViewNames
import com.drarara.mdm.core.domain.EntityType
import com.drarara.mdm.runtime.model.logical.IEntity
import com.drarara.mdm.runtime.model.logical.IModel
import com.drarara.platform.language.semql.model.model.RelationshipNavigationDirection
import com.drarara.platform.language.semql.model.model.ScalarDataType
import com.drarara.platform.language.semql.model.model.SemQLAttribute
import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName
import com.drarara.platform.language.semql.model.model.SemQLModel
import com.drarara.platform.language.semql.model.model.SemQLRelationship
import com.drarara.platform.language.semql.model.model.SemQLRelationship.RelSide
import com.drarara.platform.language.semql.model.model.SemQLRelationship.RelSide.Companion.oneOrMore
import com.drarara.platform.language.semql.model.model.SemQLRelationship.RelSide.Companion.zeroOrMore
import com.drarara.platform.language.semql.model.model.SemQLRelationship.RelSide.Companion.zeroOrOne
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.model.sqlgen.SemQLModelSemQLParser
import com.drarara.platform.language.semql.model.sqlmapping.ComputedAttributesRewrites
import com.drarara.platform.language.semql.model.sqlmapping.DirectTableSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.DualSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.EquijoinRelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.ModelSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.NextStepRelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.PreviousStepRelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.RelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.RootStepRelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.SingleTableViewSqlMapper

/**
 * Keeps no mutable state of its own: besides the private name constants, every list and map is
 * created inside a call, so buildWorkflowSemQLModel builds a fresh model each time it is given a
 * model, a dialect and a data scope.
 */
internal object WorkflowSemQLModelFactory {

    /**
     * Element views are gathered first and data-model views second, and that order carries through
     * every concatenation below. For the mapper maps it means a data-model entry replaces an
     * element entry with the same key, because Kotlin's Map plus keeps the right-hand value.
     */
    fun buildWorkflowSemQLModel(logicalModel: IModel, sqlDialect: SQLDialect, dataScope: DataScope): WorkflowSemQLModel {
        // Builds the nine workflow runtime views; only the step and user task views vary with
        // dataScope.
        val workflowElementsDataAccessView =
            this.buildWorkflowElementsAccessViews(dataScope)
        // Builds one WorkflowDataAccessView for each supported pair of entity and view type in the
        // logical model.
        val workflowDataAccessViews = this.buildWorkflowDataAccessViews(logicalModel, sqlDialect)
        // The view list is element views followed by data-model views. distinct() is applied to
        // the data-model relationships before the plus, so duplicates are removed only among
        // those; the element relationships are put in front as they are.
        val semQLModel = SemQLModel(
            workflowElementsDataAccessView.map(WorkflowDataAccessView::view) + workflowDataAccessViews.map(WorkflowDataAccessView::view),
            workflowElementsDataAccessView.flatMap(WorkflowDataAccessView::semQLRelationships) + workflowDataAccessViews.flatMap(WorkflowDataAccessView::semQLRelationships)
                .distinct()
        )
        // Each WorkflowDataAccessView holds a map from view name to its SQL mapper. Flattening the
        // entries and re-associating gives one map per side, and plus then merges them with the
        // right side winning on a shared view name. For example, a data-model view named like an
        // element view would keep the data-model mapper.
        val viewMappers = workflowElementsDataAccessView.flatMap { it.viewMappers.entries }
            .associate { it.key to it.value } +
                workflowDataAccessViews.flatMap { it.viewMappers.entries }
                    .associate { it.key to it.value }
        // Merges the relationship SQL mappers the same way, keyed by relationship name. The
        // data-set relationships that addDataSetAttributes adds reach this map through the step
        // and user task views' maps.
        val sqlMappersRelationships =
            workflowElementsDataAccessView.flatMap { it.sqlMappersRelationships.entries }
                .associate { it.key to it.value } +
                    workflowDataAccessViews.flatMap { it.sqlMappersRelationships.entries }
                        .associate { it.key to it.value }
        // ModelSqlMapper receives the merged model and both mapper maps but not the rewrites;
        // those go into WorkflowSemQLModel separately.
        val modelSqlMapper = ModelSqlMapper(
            semQLModel,
            viewMappers,
            sqlMappersRelationships
        )
        // The parser sees the complete merged model, element views included, and the display-names
        // rewriter parses through it.
        val parser = SemQLModelSemQLParser(semQLModel)
        // All three maps are keyed by view name and are taken only from the data-model views;
        // element views contribute no FDN, complex or ID attributes to the rewriter.
        val displayNamesRewriter = DisplayNamesRewriter(
            parser,
            workflowDataAccessViews.flatMap { it.fdnAttributes.entries }
                .associate { it.key to it.value },
            workflowDataAccessViews.flatMap { it.complexAttributes.entries }
                .associate { it.key to it.value },
            workflowDataAccessViews.flatMap { it.idAttributes.entries }
                .associate { it.key to it.value }
        )

        // Gives each data-model view one ComputedAttributesRewrites holding a rewritten expression
        // for each of its complex and FDN attributes.
        val rewritesByViewName = this.rewriteSemQLModelAttributes(workflowDataAccessViews, displayNamesRewriter)
        // Each element view gets an empty rewrite set, so the returned map has an entry for all
        // nine element views as well as for every data-model view. These entries sit on the right
        // of plus, so they would replace a data-model entry with the same view name.
        val dataModelAttributesRewrites = rewritesByViewName + mapOf(
            WorkflowSemQLViewNames.WORKFLOW_INSTANCE_VIEW_NAME to ComputedAttributesRewrites(emptyMap()),
                WorkflowSemQLViewNames.WORKFLOW_ATTACHMENT_VIEW_NAME to ComputedAttributesRewrites(emptyMap()),
                WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME to ComputedAttributesRewrites(emptyMap()),
                WorkflowSemQLViewNames.USER_TASK_INSTANCE_VIEW_NAME to ComputedAttributesRewrites(emptyMap()),
                WorkflowSemQLViewNames.USER_TASK_INSTANCE_ATTACHMENT_VIEW_NAME to ComputedAttributesRewrites(emptyMap()),
                WorkflowSemQLViewNames.USER_TASK_ASSIGNEE_CANDIDATE_VIEW_NAME to ComputedAttributesRewrites(emptyMap()),
                WorkflowSemQLViewNames.PARALLEL_BLOCK_INSTANCE_VIEW_NAME to ComputedAttributesRewrites(emptyMap()),
                WorkflowSemQLViewNames.BRANCH_INSTANCE_VIEW_NAME to ComputedAttributesRewrites(emptyMap()),
                WorkflowSemQLViewNames.ASSIGNEE_CANDIDATE_RESOLVER_VIEW_VIEW_NAME to ComputedAttributesRewrites(emptyMap()),
        )

        // The three parts of the result share view names as their common key: the model's views,
        // the SQL mapper's view mappers and the rewrites map.
        return WorkflowSemQLModel(
            semQLModel,
            modelSqlMapper,
            dataModelAttributesRewrites
        )
    }

    /**
     * Builds the SAFULL and GD views of the data model; each builder's populateView does the
     * actual construction. Results come entity by entity and, within an entity, in
     * WorkflowDataAccessViewType declaration order. An entity with no supported type adds nothing,
     * and a model with no entities yields an empty collection.
     */
    private fun buildWorkflowDataAccessViews(
        logicalModel: IModel,
        sqlDialect: SQLDialect
    ): Collection<WorkflowDataAccessView> {
        val entities = logicalModel.getEntities()
        // A list of zero or one builder per entity and view type lets flatMap drop unsupported
        // pairs. flatMap over a collection is eager, so all builders exist before the first
        // populateView runs.
        return entities.flatMap { entity: IEntity ->
            WorkflowDataAccessViewType.entries
                .flatMap { viewType ->
                    val viewBuilders = mutableListOf<ViewBuilder>()
                    if (viewTypeSupported(entity, viewType)) {
                        viewBuilders.add(createViewBuilder(entity, viewType, sqlDialect))
                    }

                    viewBuilders
                }
        }.map { viewBuilder: ViewBuilder -> viewBuilder.populateView() }
    }

    /**
     * Applies two filters. Only SAFULL and GD are ever built here, whatever else
     * WorkflowDataAccessViewType declares. For those two, the type itself decides from the entity
     * type and the delete and golden/master historization flags. If the type rejects a given
     * entity, no view of that type is built for it.
     */
    private fun viewTypeSupported(entity: IEntity, viewType: WorkflowDataAccessViewType): Boolean {
        if (viewType != WorkflowDataAccessViewType.SAFULL && viewType != WorkflowDataAccessViewType.GD) {
            return false
        }

        val entityType: EntityType = entity.getEntityType()
        return viewType.isSupportedFor(
            entityType,
            entity.isEnableDelete(),
            entity.isHistorizeGolden(),
            entity.isHistorizeMaster()
        )
    }

    /**
     * Maps each accepted type to its builder. The else branch can only be reached if
     * viewTypeSupported starts accepting a type with no builder here, so the two methods have to
     * change together.
     */
    private fun createViewBuilder(
        entity: IEntity,
        viewType: WorkflowDataAccessViewType,
        sqlDialect: SQLDialect
    ): ViewBuilder {
        return when (viewType) {
            WorkflowDataAccessViewType.SAFULL -> SaFullViewBuilder(entity, viewType, sqlDialect)
            WorkflowDataAccessViewType.GD -> GdViewBuilder(entity, viewType, sqlDialect)
            else -> throw AssertionError("Unhandled ViewType $viewType")
        }
    }

    /**
     * Builds one rewrite set per data-model view. getValue throws NoSuchElementException when a
     * view's complexAttributes or fdnAttributes map has no entry under the view's own name, so
     * every data-model WorkflowDataAccessView must carry an entry, possibly empty, for itself in
     * both maps. If two views share a name, associate keeps the later one.
     */
    private fun rewriteSemQLModelAttributes(
        workflowDataAccessViews: Collection<WorkflowDataAccessView>,
        displayNamesRewriter: DisplayNamesRewriter
    ): Map<SemQLView.Name, ComputedAttributesRewrites> {
        return workflowDataAccessViews
            .associate { workflowDataAccessView: WorkflowDataAccessView ->
                val viewName = workflowDataAccessView.view.name
                // Each complex attribute key is turned into its qualifiedNameAsString() text and
                // rewritten in the context of this view; the rewritten expression is stored under
                // the original key.
                val complexRewrites = workflowDataAccessView.complexAttributes.getValue(viewName).entries
                        .associate {
                            it.key to displayNamesRewriter.rewriteExpression(
                                viewName,
                                it.key.qualifiedNameAsString()
                            )
                        }
                // FDN attributes are rewritten the same way.
                val fdnRewrites = workflowDataAccessView.fdnAttributes.getValue(viewName).entries
                    .associate { it.key to displayNamesRewriter.rewriteExpression(viewName, it.key.qualifiedNameAsString()) }

                // If an attribute appears in both maps, its FDN rewrite replaces its complex
                // rewrite, because it is on the right of plus.
                viewName to ComputedAttributesRewrites(complexRewrites + fdnRewrites)
            }
    }

    /**
     * Builds a fixed list that does not depend on the logical model. The list order only sets the
     * order of views and relationships in the merged model.
     */
    private fun buildWorkflowElementsAccessViews(dataScope: DataScope): Collection<WorkflowDataAccessView> =
        listOf(
            buildWorkflowInstanceView(),
            buildWorkflowAttachmentView(),
            buildStepInstanceView(dataScope),
            buildUserTaskInstanceView(dataScope),
            buildUserTaskInstanceAttachmentView(),
            buildUserTaskAssigneeCandidateView(),
            buildParallelBlockInstanceView(),
            buildBranchInstanceView(),
            buildAssigneeCandidateResolverViewView(),
        )

    /**
     * Builds the workflow instance view, read directly from WF_WORKFLOW_INSTANCE. Its three
     * navigation attributes, StartAttachments, Steps and AllSteps, have no column; they resolve
     * through the relationship mappers declared below.
     */
    private fun buildWorkflowInstanceView(): WorkflowDataAccessView {
        val workflowInstanceSemQLView = SemQLView(
            WorkflowSemQLViewNames.WORKFLOW_INSTANCE_VIEW_NAME,
            listOf(
                SemQLAttribute.ScalarLeafAttribute(WF_INSTANCE_ID_SEMQL_ATTRIBUTE, ScalarDataType.LongInteger),
                SemQLAttribute.ScalarLeafAttribute(
                    WF_INSTANCE_INITIATOR_NAME_SEMQL_ATTRIBUTE,
                    ScalarDataType.String(128)
                ),
                SemQLAttribute.ScalarLeafAttribute(WF_INSTANCE_START_COMMENT_SEMQL_ATTRIBUTE, ScalarDataType.UnlimitedString),
                SemQLAttribute.NavigateRelationshipAttribute(
                    WF_INSTANCE_START_ATTACHMENTS_SEMQL_ATTRIBUTE, WORKFLOW_START_ATTACHMENTS_SEMQL_RELATIONSHIP,
                    RelationshipNavigationDirection.LEFT_TO_RIGHT
                ),
                SemQLAttribute.ScalarLeafAttribute(WF_INSTANCE_DESCRIPTION_SEMQL_ATTRIBUTE, ScalarDataType.UnlimitedString),
                SemQLAttribute.ScalarLeafAttribute(WF_INSTANCE_PRIORITY_SEMQL_ATTRIBUTE, ScalarDataType.String(30)),
                SemQLAttribute.ScalarLeafAttribute(WF_INSTANCE_DUE_DATE_SEMQL_ATTRIBUTE, ScalarDataType.Timestamp(6)),
                SemQLAttribute.ScalarLeafAttribute(
                    WF_INSTANCE_WF_DEFINITION_NAME_SEMQL_ATTRIBUTE,
                    ScalarDataType.String(128)
                ),
                SemQLAttribute.ScalarLeafAttribute(WF_INSTANCE_START_DATE_SEMQL_ATTRIBUTE, ScalarDataType.Timestamp(6)),
                SemQLAttribute.ScalarLeafAttribute(WF_INSTANCE_END_DATE_SEMQL_ATTRIBUTE, ScalarDataType.Timestamp(6)),
                SemQLAttribute.ScalarLeafAttribute(WF_INSTANCE_STATUS_SEMQL_ATTRIBUTE, ScalarDataType.String(30)),
                SemQLAttribute.ScalarLeafAttribute(
                    WF_INSTANCE_START_APP_NAME_SEMQL_ATTRIBUTE,
                    ScalarDataType.String(128)
                ),
                SemQLAttribute.NavigateRelationshipAttribute(
                    WF_INSTANCE_STEPS_SEMQL_ATTRIBUTE, WORKFLOW_STEPS_SEMQL_RELATIONSHIP,
                    RelationshipNavigationDirection.LEFT_TO_RIGHT
                ),
                SemQLAttribute.NavigateRelationshipAttribute(
                    WF_INSTANCE_ALL_STEPS_SEMQL_ATTRIBUTE, WORKFLOW_ALL_STEPS_SEMQL_RELATIONSHIP,
                    RelationshipNavigationDirection.LEFT_TO_RIGHT
                )
            )
        )
        // Only scalar leaves get a column, and attribute names do not always match column names.
        // For example, WorkflowDefinitionName reads WORKFLOW_DEF_NAME and StartApplicationName
        // reads START_APP_NAME.
        val viewSqlMapper = DirectTableSqlMapper(
            "WF_WORKFLOW_INSTANCE",
            mapOf(
                SemQLAttributeQualifiedName(WF_INSTANCE_ID_SEMQL_ATTRIBUTE) to "ID",
                SemQLAttributeQualifiedName(WF_INSTANCE_INITIATOR_NAME_SEMQL_ATTRIBUTE) to "INITIATOR_NAME",
                SemQLAttributeQualifiedName(WF_INSTANCE_START_COMMENT_SEMQL_ATTRIBUTE) to "START_COMMENT",
                SemQLAttributeQualifiedName(WF_INSTANCE_DESCRIPTION_SEMQL_ATTRIBUTE) to "DESCRIPTION",
                SemQLAttributeQualifiedName(WF_INSTANCE_PRIORITY_SEMQL_ATTRIBUTE) to "PRIORITY",
                SemQLAttributeQualifiedName(WF_INSTANCE_DUE_DATE_SEMQL_ATTRIBUTE) to "DUE_DATE",
                SemQLAttributeQualifiedName(WF_INSTANCE_WF_DEFINITION_NAME_SEMQL_ATTRIBUTE) to "WORKFLOW_DEF_NAME",
                SemQLAttributeQualifiedName(WF_INSTANCE_START_DATE_SEMQL_ATTRIBUTE) to "START_DATE",
                SemQLAttributeQualifiedName(WF_INSTANCE_END_DATE_SEMQL_ATTRIBUTE) to "END_DATE",
                SemQLAttributeQualifiedName(WF_INSTANCE_STATUS_SEMQL_ATTRIBUTE) to "STATUS",
                SemQLAttributeQualifiedName(WF_INSTANCE_START_APP_NAME_SEMQL_ATTRIBUTE) to "START_APP_NAME",
            )
        )
        // All three relationships start from exactly one instance. Steps and AllSteps link the
        // same two views with the same cardinalities and differ only in their SQL mapper. The step
        // view navigates back to its instance through AllSteps.
        val semQLRelationships = listOf(
            SemQLRelationship(
                WORKFLOW_START_ATTACHMENTS_SEMQL_RELATIONSHIP,
                RelSide.exactlyOne(WorkflowSemQLViewNames.WORKFLOW_INSTANCE_VIEW_NAME),
                zeroOrMore(WorkflowSemQLViewNames.WORKFLOW_ATTACHMENT_VIEW_NAME)
            ),
            SemQLRelationship(
                WORKFLOW_STEPS_SEMQL_RELATIONSHIP,
                RelSide.exactlyOne(WorkflowSemQLViewNames.WORKFLOW_INSTANCE_VIEW_NAME),
                zeroOrMore(WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME)
            ),
            SemQLRelationship(
                WORKFLOW_ALL_STEPS_SEMQL_RELATIONSHIP,
                RelSide.exactlyOne(WorkflowSemQLViewNames.WORKFLOW_INSTANCE_VIEW_NAME),
                zeroOrMore(WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME)
            )
        )
        // StartAttachments and AllSteps join the instance ID to the child's WorkflowInstanceID
        // attribute, which both child mappers read from a WORKFLOW_INSTANCE_ID column. Steps uses
        // RootStepRelationshipSqlMapper instead, so that mapper, not a key pair, decides which
        // step rows it yields.
        val sqlMappersRelationships = mapOf(
            WORKFLOW_START_ATTACHMENTS_SEMQL_RELATIONSHIP to
                    EquijoinRelationshipSqlMapper(
                        listOf(
                            SemQLAttributeQualifiedName(
                                WF_INSTANCE_ID_SEMQL_ATTRIBUTE
                            ) to SemQLAttributeQualifiedName(
                                WF_ATTACHMENT_WF_INSTANCE_ID_SEMQL_ATTRIBUTE
                            )
                        )
                    ),
            WORKFLOW_STEPS_SEMQL_RELATIONSHIP to RootStepRelationshipSqlMapper,
            WORKFLOW_ALL_STEPS_SEMQL_RELATIONSHIP to
                    EquijoinRelationshipSqlMapper(
                        listOf(
                            SemQLAttributeQualifiedName(
                                WF_INSTANCE_ID_SEMQL_ATTRIBUTE
                            ) to SemQLAttributeQualifiedName(
                                STEP_INSTANCE_WF_INSTANCE_ID_SEMQL_ATTRIBUTE
                            )
                        )
                    )
        )

        // The view mapper map has a single entry keyed by this view's name;
        // buildWorkflowSemQLModel merges it with every other view's entry.
        return WorkflowDataAccessView(
            workflowInstanceSemQLView,
            semQLRelationships,
            mapOf(workflowInstanceSemQLView.name to viewSqlMapper),
            sqlMappersRelationships
        )
    }

    /**
     * Builds the workflow-level attachments view from WF_ATTACHMENT. It declares no relationships;
     * the instance view reaches it through StartAttachments, whose join uses WorkflowInstanceID
     * here. The user task attachment view reads the same table through a different key column.
     */
    private fun buildWorkflowAttachmentView(): WorkflowDataAccessView {
        val workflowAttachmentSemQLView = SemQLView(
            WorkflowSemQLViewNames.WORKFLOW_ATTACHMENT_VIEW_NAME,
            listOf(
                SemQLAttribute.ScalarLeafAttribute(
                    WF_ATTACHMENT_FILE_NAME_SEMQL_ATTRIBUTE,
                    ScalarDataType.String(128)
                ),
                SemQLAttribute.ScalarLeafAttribute(WF_ATTACHMENT_CONTENT_SEMQL_ATTRIBUTE, ScalarDataType.Binary),
                SemQLAttribute.ScalarLeafAttribute(
                    WF_ATTACHMENT_WF_INSTANCE_ID_SEMQL_ATTRIBUTE,
                    ScalarDataType.LongInteger
                )
            )
        )
        val viewSqlMapper = DirectTableSqlMapper(
            "WF_ATTACHMENT",
            mapOf(
                SemQLAttributeQualifiedName(WF_ATTACHMENT_FILE_NAME_SEMQL_ATTRIBUTE) to "FILE_NAME",
                SemQLAttributeQualifiedName(WF_ATTACHMENT_CONTENT_SEMQL_ATTRIBUTE) to "CONTENT",
                SemQLAttributeQualifiedName(WF_ATTACHMENT_WF_INSTANCE_ID_SEMQL_ATTRIBUTE) to "WORKFLOW_INSTANCE_ID"
            )
        )

        return WorkflowDataAccessView(
            workflowAttachmentSemQLView,
            emptyList(),
            mapOf(workflowAttachmentSemQLView.name to viewSqlMapper),
            emptyMap()
        )
    }

    /**
     * Builds the step instance view over WF_STEP_INSTANCE. rootAttributes is mutable because
     * addDataSetAttributes appends the data-set ID and grouping attributes to it; the SemQLView is
     * only constructed after that call.
     */
    private fun buildStepInstanceView(dataScope: DataScope): WorkflowDataAccessView {
        // WorkflowInstance and ParentBranch navigate right to left, using the instance's AllSteps
        // and the branch's BranchSteps relationships from the step side. PreviousStep and NextStep
        // also navigate right to left, over self relationships whose right side is exactly one
        // step.
        val rootAttributes = mutableListOf<SemQLAttribute>(
            SemQLAttribute.ScalarLeafAttribute(STEP_INSTANCE_ID_SEMQL_ATTRIBUTE, ScalarDataType.LongInteger),
            SemQLAttribute.NavigateRelationshipAttribute(
                STEP_INSTANCE_WF_INSTANCE_SEMQL_ATTRIBUTE, WORKFLOW_ALL_STEPS_SEMQL_RELATIONSHIP,
                RelationshipNavigationDirection.RIGHT_TO_LEFT
            ),
            SemQLAttribute.ScalarLeafAttribute(
                STEP_INSTANCE_WF_INSTANCE_ID_SEMQL_ATTRIBUTE,
                ScalarDataType.LongInteger
            ),
            SemQLAttribute.ScalarLeafAttribute(
                STEP_INSTANCE_PARENT_STEP_ID_SEMQL_ATTRIBUTE,
                ScalarDataType.LongInteger
            ),
            SemQLAttribute.ScalarLeafAttribute(
                STEP_INSTANCE_PARENT_BRANCH_NAME_SEMQL_ATTRIBUTE,
                ScalarDataType.String(128)
            ),
            SemQLAttribute.NavigateRelationshipAttribute(
                STEP_INSTANCE_PARENT_BRANCH_SEMQL_ATTRIBUTE, BRANCH_STEPS_SEMQL_RELATIONSHIP,
                RelationshipNavigationDirection.RIGHT_TO_LEFT
            ),
            SemQLAttribute.ScalarLeafAttribute(
                STEP_INSTANCE_STEP_DEFINITION_NAME_SEMQL_ATTRIBUTE,
                ScalarDataType.String(1926)
            ),
            SemQLAttribute.ScalarLeafAttribute(
                STEP_INSTANCE_STEP_TYPE_SEMQL_ATTRIBUTE,
                ScalarDataType.String(30)
            ),
            SemQLAttribute.ScalarLeafAttribute(STEP_INSTANCE_STEP_INDEX_SEMQL_ATTRIBUTE, ScalarDataType.Integer),
            SemQLAttribute.NavigateRelationshipAttribute(
                STEP_INSTANCE_USER_TASK_INSTANCE_SEMQL_ATTRIBUTE, STEP_USER_TASK_SEMQL_RELATIONSHIP,
                RelationshipNavigationDirection.LEFT_TO_RIGHT
            ),
            SemQLAttribute.NavigateRelationshipAttribute(
                STEP_INSTANCE_PARALLEL_BLOCK_INSTANCE_SEMQL_ATTRIBUTE,
                STEP_PARALLEL_BLOCK_SEMQL_RELATIONSHIP, RelationshipNavigationDirection.LEFT_TO_RIGHT
            ),
            SemQLAttribute.ScalarLeafAttribute(
                STEP_INSTANCE_SELECTED_TRANSITION_NAME_SEMQL_ATTRIBUTE,
                ScalarDataType.String(128)
            ),
            SemQLAttribute.NavigateRelationshipAttribute(
                STEP_INSTANCE_PREVIOUS_STEP_SEMQL_ATTRIBUTE, STEP_PREVIOUS_STEP_SEMQL_RELATIONSHIP,
                RelationshipNavigationDirection.RIGHT_TO_LEFT
            ),
            SemQLAttribute.NavigateRelationshipAttribute(
                STEP_INSTANCE_NEXT_STEP_SEMQL_ATTRIBUTE, STEP_NEXT_STEP_SEMQL_RELATIONSHIP,
                RelationshipNavigationDirection.RIGHT_TO_LEFT
            )
        )
        // The column map already lists PreviousDataSetID and CurrentDataSetID, although those
        // attributes only join the view in addDataSetAttributes. They read PREV_DATASET_LOAD_ID
        // and CURR_DATASET_LOAD_ID and are the left keys of the data-set joins. StepIndex reads
        // SEQUENCE_COUNTER.
        val viewSqlMapper = DirectTableSqlMapper(
            "WF_STEP_INSTANCE",
            mapOf(
                SemQLAttributeQualifiedName(STEP_INSTANCE_ID_SEMQL_ATTRIBUTE) to "ID",
                SemQLAttributeQualifiedName(STEP_INSTANCE_WF_INSTANCE_ID_SEMQL_ATTRIBUTE) to "WORKFLOW_INSTANCE_ID",
                SemQLAttributeQualifiedName(STEP_INSTANCE_PARENT_STEP_ID_SEMQL_ATTRIBUTE) to "PARENT_STEP_INSTANCE_ID",
                SemQLAttributeQualifiedName(STEP_INSTANCE_PARENT_BRANCH_NAME_SEMQL_ATTRIBUTE) to "PARENT_BRANCH_NAME",
                SemQLAttributeQualifiedName(STEP_INSTANCE_STEP_DEFINITION_NAME_SEMQL_ATTRIBUTE) to "STEP_NAME",
                SemQLAttributeQualifiedName(STEP_INSTANCE_STEP_INDEX_SEMQL_ATTRIBUTE) to "SEQUENCE_COUNTER",
                SemQLAttributeQualifiedName(STEP_INSTANCE_STEP_TYPE_SEMQL_ATTRIBUTE) to "STEP_TYPE",
                SemQLAttributeQualifiedName(
                    STEP_INSTANCE_SELECTED_TRANSITION_NAME_SEMQL_ATTRIBUTE
                ) to "SELECTED_TRANSITION_NAME",
                SemQLAttributeQualifiedName(PREVIOUS_DATA_SET_ID_SEMQL_ATTRIBUTE) to "PREV_DATASET_LOAD_ID",
                SemQLAttributeQualifiedName(CURRENT_DATA_SET_ID_SEMQL_ATTRIBUTE) to "CURR_DATASET_LOAD_ID"
            )
        )
        // Mutable because addDataSetAttributes appends two relationships per data-scope root
        // entity. A step relates to at most one user task and at most one parallel block.
        val semQLRelationships = mutableListOf(
            SemQLRelationship(
                STEP_USER_TASK_SEMQL_RELATIONSHIP,
                RelSide.exactlyOne(WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME),
                RelSide.zeroOrOne(WorkflowSemQLViewNames.USER_TASK_INSTANCE_VIEW_NAME)
            ),
            SemQLRelationship(
                STEP_PARALLEL_BLOCK_SEMQL_RELATIONSHIP,
                RelSide.exactlyOne(WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME),
                RelSide.zeroOrOne(WorkflowSemQLViewNames.PARALLEL_BLOCK_INSTANCE_VIEW_NAME)
            ),
            SemQLRelationship(
                STEP_PREVIOUS_STEP_SEMQL_RELATIONSHIP,
                RelSide.zeroOrOne(WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME),
                RelSide.exactlyOne(WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME)
            ),
            SemQLRelationship(
                STEP_NEXT_STEP_SEMQL_RELATIONSHIP,
                RelSide.zeroOrOne(WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME),
                RelSide.exactlyOne(WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME)
            )
        )
        // The user task and parallel block views also read WF_STEP_INSTANCE, so these equijoins
        // match a step to the row with the same ID. The STEP_TYPE condition on those views keeps
        // only rows of the matching type, which is why their sides are zero or one. PreviousStep
        // and NextStep get their SQL from dedicated mappers rather than a key pair.
        val sqlMappersRelationships = mutableMapOf<SemQLRelationship.Name, RelationshipSqlMapper>(
            STEP_USER_TASK_SEMQL_RELATIONSHIP to
                    EquijoinRelationshipSqlMapper(
                        listOf(
                            SemQLAttributeQualifiedName(
                                STEP_INSTANCE_ID_SEMQL_ATTRIBUTE
                            ) to SemQLAttributeQualifiedName(
                                USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE
                            )
                        )
                    ),
            STEP_PARALLEL_BLOCK_SEMQL_RELATIONSHIP to
                    EquijoinRelationshipSqlMapper(
                        listOf(
                            SemQLAttributeQualifiedName(
                                STEP_INSTANCE_ID_SEMQL_ATTRIBUTE
                            ) to SemQLAttributeQualifiedName(
                                PARALLEL_BLOCK_INSTANCE_ID_SEMQL_ATTRIBUTE
                            )
                        )
                    ),
            STEP_PREVIOUS_STEP_SEMQL_RELATIONSHIP to
                    PreviousStepRelationshipSqlMapper,
            STEP_NEXT_STEP_SEMQL_RELATIONSHIP to
                    NextStepRelationshipSqlMapper
        )

        // Extends rootAttributes, semQLRelationships and sqlMappersRelationships in place, so it
        // must run before the view is built and before these collections are handed to
        // WorkflowDataAccessView.
        this.addDataSetAttributes(
            dataScope,
            WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME,
            semQLRelationships,
            sqlMappersRelationships,
            rootAttributes
        )
        val stepInstanceSemQLView = SemQLView(WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME, rootAttributes)

        return WorkflowDataAccessView(
            stepInstanceSemQLView,
            semQLRelationships,
            mapOf(stepInstanceSemQLView.name to viewSqlMapper),
            sqlMappersRelationships
        )
    }

    /**
     * Builds the user task view over the same WF_STEP_INSTANCE rows as the step view, restricted
     * to user task steps. Its ID is therefore the step's ID, which lets STEP_USER_TASK and the
     * attachment and candidate joins use it as the key.
     */
    private fun buildUserTaskInstanceView(dataScope: DataScope): WorkflowDataAccessView {
        val rootAttributes = mutableListOf<SemQLAttribute>(
            SemQLAttribute.ScalarLeafAttribute(
                USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE,
                ScalarDataType.LongInteger
            ),
            SemQLAttribute.NavigateRelationshipAttribute(
                USER_TASK_INSTANCE_STEP_INSTANCE_SEMQL_ATTRIBUTE, STEP_USER_TASK_SEMQL_RELATIONSHIP,
                RelationshipNavigationDirection.RIGHT_TO_LEFT
            ),
            SemQLAttribute.NavigateRelationshipAttribute(
                USER_TASK_INSTANCE_CANDIDATE_ASSIGNEES_SEMQL_ATTRIBUTE,
                USER_TASK_CANDIDATE_ASSIGNEES_SEMQL_RELATIONSHIP, RelationshipNavigationDirection.LEFT_TO_RIGHT
            ),
            SemQLAttribute.ScalarLeafAttribute(
                USER_TASK_INSTANCE_ASSIGNEE_NAME_SEMQL_ATTRIBUTE,
                ScalarDataType.String(128)
            ),
            SemQLAttribute.ScalarLeafAttribute(
                USER_TASK_INSTANCE_CREATION_DATE_SEMQL_ATTRIBUTE,
                ScalarDataType.Timestamp(6)
            ),
            SemQLAttribute.ScalarLeafAttribute(
                USER_TASK_INSTANCE_START_DATE_SEMQL_ATTRIBUTE,
                ScalarDataType.Timestamp(6)
            ),
            SemQLAttribute.ScalarLeafAttribute(
                USER_TASK_INSTANCE_END_DATE_SEMQL_ATTRIBUTE,
                ScalarDataType.Timestamp(6)
            ),
            SemQLAttribute.ScalarLeafAttribute(
                USER_TASK_INSTANCE_SELECTED_TRANSITION_NAME_SEMQL_ATTRIBUTE,
                ScalarDataType.String(128)
            ),
            SemQLAttribute.ScalarLeafAttribute(
                USER_TASK_INSTANCE_COMMENT_SEMQL_ATTRIBUTE,
                ScalarDataType.UnlimitedString
            ),
            SemQLAttribute.NavigateRelationshipAttribute(
                USER_TASK_INSTANCE_ATTACHMENTS_SEMQL_ATTRIBUTE, USER_TASK_ATTACHMENTS_SEMQL_RELATIONSHIP,
                RelationshipNavigationDirection.LEFT_TO_RIGHT
            )
        )
        // SingleTableViewSqlMapper takes the table, the alias WSI, the column map and a filter.
        // The filter places the string form of StepType.USER_TASK between quotes, so it keeps only
        // rows whose STEP_TYPE holds exactly that text. Navigation attributes get no column, and
        // the data-set ID columns are mapped ahead of addDataSetAttributes, as in the step view.
        val viewSqlMapper = SingleTableViewSqlMapper(
            "WF_STEP_INSTANCE",
            "WSI",
            mapOf(
                SemQLAttributeQualifiedName(
                    USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE
                ) to SingleTableViewSqlMapper.TableColumnSqlMapper("ID"),
                SemQLAttributeQualifiedName(
                    USER_TASK_INSTANCE_ASSIGNEE_NAME_SEMQL_ATTRIBUTE
                ) to SingleTableViewSqlMapper.TableColumnSqlMapper("USER_TASK_ASSIGNEE"),
                SemQLAttributeQualifiedName(
                    USER_TASK_INSTANCE_CREATION_DATE_SEMQL_ATTRIBUTE
                ) to SingleTableViewSqlMapper.TableColumnSqlMapper("USER_TASK_CREATE_DATE"),
                SemQLAttributeQualifiedName(
                    USER_TASK_INSTANCE_START_DATE_SEMQL_ATTRIBUTE
                ) to SingleTableViewSqlMapper.TableColumnSqlMapper("USER_TASK_START_DATE"),
                SemQLAttributeQualifiedName(
                    PREVIOUS_DATA_SET_ID_SEMQL_ATTRIBUTE
                ) to SingleTableViewSqlMapper.TableColumnSqlMapper("PREV_DATASET_LOAD_ID"),
                SemQLAttributeQualifiedName(
                    CURRENT_DATA_SET_ID_SEMQL_ATTRIBUTE
                ) to SingleTableViewSqlMapper.TableColumnSqlMapper("CURR_DATASET_LOAD_ID"),
                SemQLAttributeQualifiedName(
                    USER_TASK_INSTANCE_END_DATE_SEMQL_ATTRIBUTE
                ) to SingleTableViewSqlMapper.TableColumnSqlMapper("USER_TASK_END_DATE"),
                SemQLAttributeQualifiedName(
                    USER_TASK_INSTANCE_SELECTED_TRANSITION_NAME_SEMQL_ATTRIBUTE
                ) to SingleTableViewSqlMapper.TableColumnSqlMapper("SELECTED_TRANSITION_NAME"),
                SemQLAttributeQualifiedName(
                    USER_TASK_INSTANCE_COMMENT_SEMQL_ATTRIBUTE
                ) to SingleTableViewSqlMapper.TableColumnSqlMapper("USER_TASK_COMMENT")
            ),
            "STEP_TYPE='" + StepType.USER_TASK + "'"
        )
        // The deprecated resolver relationship joins on the user task ID, the other on the step
        // ID. Their names share a prefix and differ only in the middle view name, which keeps them
        // separate keys. USER_TASK_ASSIGNEE_CANDIDATE_RESOLVER_VIEW has the step view as its left
        // side even though it is declared here; the resolver view navigates both relationships
        // from its own side.
        val semQLRelationships = mutableListOf(
            SemQLRelationship(
                USER_TASK_CANDIDATE_ASSIGNEES_SEMQL_RELATIONSHIP,
                zeroOrMore(WorkflowSemQLViewNames.USER_TASK_INSTANCE_VIEW_NAME),
                zeroOrMore(WorkflowSemQLViewNames.USER_TASK_ASSIGNEE_CANDIDATE_VIEW_NAME)
            ),
            SemQLRelationship(
                DEPRECATED_USER_TASK_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_SEMQL_RELATIONSHIP,
                RelSide.exactlyOne(WorkflowSemQLViewNames.USER_TASK_INSTANCE_VIEW_NAME),
                zeroOrMore(WorkflowSemQLViewNames.ASSIGNEE_CANDIDATE_RESOLVER_VIEW_VIEW_NAME)
            ),
            SemQLRelationship(
                USER_TASK_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_SEMQL_RELATIONSHIP,
                RelSide.exactlyOne(WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME),
                zeroOrMore(WorkflowSemQLViewNames.ASSIGNEE_CANDIDATE_RESOLVER_VIEW_VIEW_NAME)
            ),
            SemQLRelationship(
                USER_TASK_ATTACHMENTS_SEMQL_RELATIONSHIP,
                RelSide.exactlyOne(WorkflowSemQLViewNames.USER_TASK_INSTANCE_VIEW_NAME),
                zeroOrMore(WorkflowSemQLViewNames.USER_TASK_INSTANCE_ATTACHMENT_VIEW_NAME)
            )
        )
        // Each pair joins a left-view attribute to a right-view attribute. For candidates, the
        // user task ID meets the candidate view's UserTaskInstanceID, read from STEP_INSTANCE_ID
        // of WF_USER_TASK_CANDIDATE. For both resolver joins, the right-hand attribute is mapped
        // to a bind parameter in buildAssigneeCandidateResolverViewView rather than to a column.
        val sqlMappersRelationships = mutableMapOf<SemQLRelationship.Name, RelationshipSqlMapper>(
            USER_TASK_CANDIDATE_ASSIGNEES_SEMQL_RELATIONSHIP to
                    EquijoinRelationshipSqlMapper(
                        listOf(
                            SemQLAttributeQualifiedName(
                                USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE
                            ) to SemQLAttributeQualifiedName(
                                DEPRECATED_USER_TASK_ASSIGNEE_CANDIDATE_USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE
                            )
                        )
                    ),
            DEPRECATED_USER_TASK_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_SEMQL_RELATIONSHIP to
                    EquijoinRelationshipSqlMapper(
                        listOf(
                            SemQLAttributeQualifiedName(
                                USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE
                            ) to SemQLAttributeQualifiedName(
                                DEPRECATED_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE
                            )
                        )
                    ),
            USER_TASK_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_SEMQL_RELATIONSHIP to
                    EquijoinRelationshipSqlMapper(
                        listOf(
                            SemQLAttributeQualifiedName(
                                STEP_INSTANCE_ID_SEMQL_ATTRIBUTE
                            ) to SemQLAttributeQualifiedName(
                                ASSIGNEE_CANDIDATE_RESOLVER_VIEW_STEP_INSTANCE_ID_SEMQL_ATTRIBUTE
                            )
                        )
                    ),
            USER_TASK_ATTACHMENTS_SEMQL_RELATIONSHIP to
                    EquijoinRelationshipSqlMapper(
                        listOf(
                            SemQLAttributeQualifiedName(
                                USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE
                            ) to SemQLAttributeQualifiedName(
                                USER_TASK_INSTANCE_ATTACHMENT_USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE
                            )
                        )
                    )
        )
        // Applies the same data-set extension as the step view. The generated relationship names
        // include this view's name, so they do not collide with the step view's.
        this.addDataSetAttributes(
            dataScope,
            WorkflowSemQLViewNames.USER_TASK_INSTANCE_VIEW_NAME,
            semQLRelationships,
            sqlMappersRelationships,
            rootAttributes
        )
        val userTaskInstanceSemQLView = SemQLView(WorkflowSemQLViewNames.USER_TASK_INSTANCE_VIEW_NAME, rootAttributes)

        return WorkflowDataAccessView(
            userTaskInstanceSemQLView,
            semQLRelationships,
            mapOf(userTaskInstanceSemQLView.name to viewSqlMapper),
            sqlMappersRelationships
        )
    }

    /**
     * User task attachments read WF_ATTACHMENT like workflow attachments, but are keyed by its
     * STEP_INSTANCE_ID column. The join from the user task view compares that column with the user
     * task ID, which is the step instance ID.
     */
    private fun buildUserTaskInstanceAttachmentView(): WorkflowDataAccessView {
        val userTaskInstanceAttachmentSemQLView = SemQLView(
            WorkflowSemQLViewNames.USER_TASK_INSTANCE_ATTACHMENT_VIEW_NAME,
            listOf(
                SemQLAttribute.ScalarLeafAttribute(
                    USER_TASK_INSTANCE_ATTACHMENT_FILE_NAME_SEMQL_ATTRIBUTE,
                    ScalarDataType.String(128)
                ),
                SemQLAttribute.ScalarLeafAttribute(
                    USER_TASK_INSTANCE_ATTACHMENT_CONTENT_SEMQL_ATTRIBUTE,
                    ScalarDataType.Binary
                ),
                SemQLAttribute.ScalarLeafAttribute(
                    USER_TASK_INSTANCE_ATTACHMENT_USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE,
                    ScalarDataType.LongInteger
                )
            )
        )
        val viewSqlMapper = DirectTableSqlMapper(
            "WF_ATTACHMENT",
            mapOf(
                SemQLAttributeQualifiedName(USER_TASK_INSTANCE_ATTACHMENT_FILE_NAME_SEMQL_ATTRIBUTE) to "FILE_NAME",
                SemQLAttributeQualifiedName(USER_TASK_INSTANCE_ATTACHMENT_CONTENT_SEMQL_ATTRIBUTE) to "CONTENT",
                SemQLAttributeQualifiedName(
                    USER_TASK_INSTANCE_ATTACHMENT_USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE
                ) to "STEP_INSTANCE_ID"
            )
        )

        return WorkflowDataAccessView(
            userTaskInstanceAttachmentSemQLView,
            emptyList(),
            mapOf(userTaskInstanceAttachmentSemQLView.name to viewSqlMapper),
            emptyMap()
        )
    }

    /**
     * Builds the candidate assignee view from WF_USER_TASK_CANDIDATE. The deprecated
     * UserTaskInstanceID and StepInstanceID are two names for the same STEP_INSTANCE_ID column, so
     * either returns the same value; the candidates join uses the deprecated name.
     */
    private fun buildUserTaskAssigneeCandidateView(): WorkflowDataAccessView {
        val userTaskAssigneeCandidateSemQLView = SemQLView(
            WorkflowSemQLViewNames.USER_TASK_ASSIGNEE_CANDIDATE_VIEW_NAME,
            listOf(
                SemQLAttribute.ScalarLeafAttribute(
                    DEPRECATED_USER_TASK_ASSIGNEE_CANDIDATE_USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE,
                    ScalarDataType.LongInteger
                ),
                SemQLAttribute.ScalarLeafAttribute(
                    USER_TASK_ASSIGNEE_CANDIDATE_STEP_INSTANCE_ID_SEMQL_ATTRIBUTE,
                    ScalarDataType.LongInteger
                ),
                SemQLAttribute.ScalarLeafAttribute(
                    USER_TASK_ASSIGNEE_USERNAME_SEMQL_ATTRIBUTE,
                    ScalarDataType.String(128)
                )
            )
        )
        val viewSqlMapper = DirectTableSqlMapper(
            "WF_USER_TASK_CANDIDATE",
            mapOf(
                SemQLAttributeQualifiedName(DEPRECATED_USER_TASK_ASSIGNEE_CANDIDATE_USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE) to "STEP_INSTANCE_ID",
                SemQLAttributeQualifiedName(USER_TASK_ASSIGNEE_CANDIDATE_STEP_INSTANCE_ID_SEMQL_ATTRIBUTE) to "STEP_INSTANCE_ID",
                SemQLAttributeQualifiedName(USER_TASK_ASSIGNEE_USERNAME_SEMQL_ATTRIBUTE) to "USERNAME"
            )
        )

        return WorkflowDataAccessView(
            userTaskAssigneeCandidateSemQLView,
            emptyList(),
            mapOf(userTaskAssigneeCandidateSemQLView.name to viewSqlMapper),
            emptyMap()
        )
    }

    /**
     * Builds the parallel block view: WF_STEP_INSTANCE rows whose STEP_TYPE equals the string form
     * of StepType.PARALLEL_BLOCK, with ID as the only column. StepInstance leads back to the step
     * and Branches to the branch view.
     */
    private fun buildParallelBlockInstanceView(): WorkflowDataAccessView {
        val parallelBlockInstanceSemQLView = SemQLView(
            WorkflowSemQLViewNames.PARALLEL_BLOCK_INSTANCE_VIEW_NAME,
            listOf(
                SemQLAttribute.ScalarLeafAttribute(
                    PARALLEL_BLOCK_INSTANCE_ID_SEMQL_ATTRIBUTE,
                    ScalarDataType.LongInteger
                ),
                SemQLAttribute.NavigateRelationshipAttribute(
                    PARALLEL_BLOCK_INSTANCE_STEP_INSTANCE_SEMQL_ATTRIBUTE,
                    STEP_PARALLEL_BLOCK_SEMQL_RELATIONSHIP, RelationshipNavigationDirection.RIGHT_TO_LEFT
                ),
                SemQLAttribute.NavigateRelationshipAttribute(
                    PARALLEL_BLOCK_INSTANCE_BRANCHES_SEMQL_ATTRIBUTE,
                    PARALLEL_BLOCK_BRANCHES_SEMQL_RELATIONSHIP, RelationshipNavigationDirection.LEFT_TO_RIGHT
                )
            )
        )
        val viewSqlMapper = SingleTableViewSqlMapper(
            "WF_STEP_INSTANCE",
            "WSI",
            mapOf(
                SemQLAttributeQualifiedName(
                    PARALLEL_BLOCK_INSTANCE_ID_SEMQL_ATTRIBUTE
                ) to SingleTableViewSqlMapper.TableColumnSqlMapper("ID")
            ),
            "STEP_TYPE='" + StepType.PARALLEL_BLOCK + "'"
        )
        // A parallel block has one or more branches. The join matches the block ID with the
        // branch's ParallelBlockInstanceID, which comes from PARENT_STEP_INSTANCE_ID of
        // WF_BRANCH_INSTANCE.
        val semQLRelationships = listOf(
            SemQLRelationship(
                PARALLEL_BLOCK_BRANCHES_SEMQL_RELATIONSHIP,
                RelSide.exactlyOne(WorkflowSemQLViewNames.PARALLEL_BLOCK_INSTANCE_VIEW_NAME),
                oneOrMore(WorkflowSemQLViewNames.BRANCH_INSTANCE_VIEW_NAME)
            )
        )
        val sqlMappersRelationships = mapOf(
            PARALLEL_BLOCK_BRANCHES_SEMQL_RELATIONSHIP to
                    EquijoinRelationshipSqlMapper(
                        listOf(
                            SemQLAttributeQualifiedName(
                                PARALLEL_BLOCK_INSTANCE_ID_SEMQL_ATTRIBUTE
                            ) to SemQLAttributeQualifiedName(
                                BRANCH_INSTANCE_PARALLEL_BLOCK_INSTANCE_ID_SEMQL_ATTRIBUTE
                            )
                        )
                    )
        )

        return WorkflowDataAccessView(
            parallelBlockInstanceSemQLView,
            semQLRelationships,
            mapOf(parallelBlockInstanceSemQLView.name to viewSqlMapper),
            sqlMappersRelationships
        )
    }

    /**
     * Branch instances have no ID attribute. A branch is identified by its parent parallel block
     * plus its name, and BranchSteps uses both parts.
     */
    private fun buildBranchInstanceView(): WorkflowDataAccessView {
        val branchInstanceSemQLView = SemQLView(
            WorkflowSemQLViewNames.BRANCH_INSTANCE_VIEW_NAME,
            listOf(
                SemQLAttribute.ScalarLeafAttribute(
                    BRANCH_INSTANCE_PARALLEL_BLOCK_INSTANCE_ID_SEMQL_ATTRIBUTE,
                    ScalarDataType.LongInteger
                ),
                SemQLAttribute.NavigateRelationshipAttribute(
                    BRANCH_INSTANCE_PARALLEL_BLOCK_INSTANCE_SEMQL_ATTRIBUTE,
                    PARALLEL_BLOCK_BRANCHES_SEMQL_RELATIONSHIP, RelationshipNavigationDirection.RIGHT_TO_LEFT
                ),
                SemQLAttribute.ScalarLeafAttribute(
                    BRANCH_INSTANCE_BRANCH_NAME_SEMQL_ATTRIBUTE,
                    ScalarDataType.String(128)
                ),
                SemQLAttribute.NavigateRelationshipAttribute(
                    BRANCH_INSTANCE_STEPS_SEMQL_ATTRIBUTE, BRANCH_STEPS_SEMQL_RELATIONSHIP,
                    RelationshipNavigationDirection.LEFT_TO_RIGHT
                )
            )
        )
        val viewSqlMapper = DirectTableSqlMapper(
            "WF_BRANCH_INSTANCE",
            mapOf(
                SemQLAttributeQualifiedName(BRANCH_INSTANCE_PARALLEL_BLOCK_INSTANCE_ID_SEMQL_ATTRIBUTE) to "PARENT_STEP_INSTANCE_ID",
                SemQLAttributeQualifiedName(BRANCH_INSTANCE_BRANCH_NAME_SEMQL_ATTRIBUTE) to "BRANCH_NAME"
            )
        )
        // A step relates to at most one branch, and a branch to one or more steps.
        val semQLRelationships = listOf(
            SemQLRelationship(
                BRANCH_STEPS_SEMQL_RELATIONSHIP,
                zeroOrOne(WorkflowSemQLViewNames.BRANCH_INSTANCE_VIEW_NAME),
                oneOrMore(WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME)
            )
        )
        // Both pairs must match in this two-column equijoin. For example, a branch row with
        // PARENT_STEP_INSTANCE_ID 42 and BRANCH_NAME B matches only step rows whose
        // PARENT_STEP_INSTANCE_ID is 42 and PARENT_BRANCH_NAME is B. A step under 42 in branch C
        // is not matched.
        val sqlMappersRelationships = mapOf(
            BRANCH_STEPS_SEMQL_RELATIONSHIP to
                    EquijoinRelationshipSqlMapper(
                        listOf(
                            SemQLAttributeQualifiedName(
                                BRANCH_INSTANCE_PARALLEL_BLOCK_INSTANCE_ID_SEMQL_ATTRIBUTE
                            ) to SemQLAttributeQualifiedName(
                                STEP_INSTANCE_PARENT_STEP_ID_SEMQL_ATTRIBUTE
                            ),
                            SemQLAttributeQualifiedName(
                                BRANCH_INSTANCE_BRANCH_NAME_SEMQL_ATTRIBUTE
                            ) to SemQLAttributeQualifiedName(
                                STEP_INSTANCE_PARENT_BRANCH_NAME_SEMQL_ATTRIBUTE
                            )
                        )
                    )
        )

        return WorkflowDataAccessView(
            branchInstanceSemQLView,
            semQLRelationships,
            mapOf(branchInstanceSemQLView.name to viewSqlMapper),
            sqlMappersRelationships
        )
    }

    /**
     * Builds the resolver view, which reads no table. DualSqlMapper maps its two ID attributes to
     * bind parameters, so the values it returns for them are whatever the executing code binds. It
     * declares no relationships; the two it navigates right to left are declared with the user
     * task view.
     */
    private fun buildAssigneeCandidateResolverViewView(): WorkflowDataAccessView {
        val assigneeCandidateResolverViewSemQLView = SemQLView(
            WorkflowSemQLViewNames.ASSIGNEE_CANDIDATE_RESOLVER_VIEW_VIEW_NAME,
            listOf(
                SemQLAttribute.ScalarLeafAttribute(
                    ASSIGNEE_CANDIDATE_RESOLVER_VIEW_CANDIDATE_USERNAME_SEMQL_ATTRIBUTE,
                    ScalarDataType.String(128)
                ),
                SemQLAttribute.NavigateRelationshipAttribute(
                    DEPRECATED_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_USER_TASK_INSTANCE_SEMQL_ATTRIBUTE,
                    DEPRECATED_USER_TASK_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_SEMQL_RELATIONSHIP,
                    RelationshipNavigationDirection.RIGHT_TO_LEFT
                ),
                SemQLAttribute.ScalarLeafAttribute(
                    DEPRECATED_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE,
                    ScalarDataType.LongInteger
                ),
                SemQLAttribute.NavigateRelationshipAttribute(
                    ASSIGNEE_CANDIDATE_RESOLVER_VIEW_STEP_INSTANCE_SEMQL_ATTRIBUTE,
                    USER_TASK_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_SEMQL_RELATIONSHIP,
                    RelationshipNavigationDirection.RIGHT_TO_LEFT
                ),
                SemQLAttribute.ScalarLeafAttribute(
                    ASSIGNEE_CANDIDATE_RESOLVER_VIEW_STEP_INSTANCE_ID_SEMQL_ATTRIBUTE,
                    ScalarDataType.LongInteger
                )
            )
        )
        // The string template puts a colon before each binding constant, e.g.
        // ":$STEP_INSTANCE_ID_SQL_BINDING" becomes ":V_STEP_INSTANCE_ID". Changing a constant
        // changes the parameter name that has to be supplied.
        val viewSqlMapper = DualSqlMapper(
            mapOf(
                SemQLAttributeQualifiedName(
                    DEPRECATED_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE
                ) to ":$USER_TASK_INSTANCE_ID_SQL_BINDING",
                SemQLAttributeQualifiedName(
                    ASSIGNEE_CANDIDATE_RESOLVER_VIEW_STEP_INSTANCE_ID_SEMQL_ATTRIBUTE
                ) to ":$STEP_INSTANCE_ID_SQL_BINDING"
            )
        )

        return WorkflowDataAccessView(
            assigneeCandidateResolverViewSemQLView,
            emptyList(),
            mapOf(assigneeCandidateResolverViewSemQLView.name to viewSqlMapper),
            emptyMap()
        )
    }

    /**
     * Links a view to the data-scope root entities. For each root entity it adds two relationships
     * from this view to that entity's SAFULL view, one keyed on PreviousDataSetID and one on
     * CurrentDataSetID, registers an equijoin for each, and collects a navigation attribute named
     * by the entity's alias. After the loop it appends the two ID scalars and the PreviousDataSet
     * and CurrentDataSet groupings that hold those navigation attributes.
     */
    private fun addDataSetAttributes(
        dataScope: DataScope,
        semQLViewName: SemQLView.Name,
        semQLRelationships: MutableList<SemQLRelationship>,
        sqlMappersRelationships: MutableMap<SemQLRelationship.Name, RelationshipSqlMapper>,
        rootAttributes: MutableList<SemQLAttribute>
    ) {
        // Filled inside the loop and wrapped in the groupings only afterwards, so each grouping
        // lists root entities in the order dataScope.rootEntities() returns them.
        val previousDataSetNavigateRelationshipAttributes = mutableListOf<SemQLAttribute>()
        val currentDataSetNavigateRelationshipAttributes = mutableListOf<SemQLAttribute>()

        // With no root entities the loop does nothing, but the two ID scalars and two empty
        // groupings are still appended after it.
        for (rootEntity in dataScope.rootEntities()) {
            val semQLAlias = rootEntity.semQLAlias
            // Data-set links always target the root entity's SAFULL view, never its GD view.
            val targetViewType = WorkflowDataAccessViewType.SAFULL
            // The relationship refers to the target view only by this string: the entity name, a
            // dot, and the view type's string form. It therefore has to equal the name of the
            // SAFULL view built for that entity.
            val targetViewName = rootEntity.entityDefinition.entityName + "." + targetViewType
            // Names combine the alias, this view's name and the target type, so one root entity
            // gets distinct relationships from the step view and from the user task view. Two root
            // entities with the same alias would produce equal names: both relationships would be
            // added to the list, while putAll would keep only the later mapper.
            val previousDataSetRelationshipName = SemQLRelationship.Name(
                "Reference_PreviousDataSet" + semQLAlias + "_" + semQLViewName + "_" + targetViewType
            )
            val currentDataSetRelationshipName = SemQLRelationship.Name(
                "Reference_CurrentDataSet" + semQLAlias + "_" + semQLViewName + "_" + targetViewType
            )

            // Both navigation attributes are named by the alias; they do not clash because they go
            // into different groupings.
            previousDataSetNavigateRelationshipAttributes.add(
                SemQLAttribute.NavigateRelationshipAttribute(
                    semQLAlias,
                    previousDataSetRelationshipName, RelationshipNavigationDirection.LEFT_TO_RIGHT
                )
            )
            currentDataSetNavigateRelationshipAttributes.add(
                SemQLAttribute.NavigateRelationshipAttribute(
                    semQLAlias,
                    currentDataSetRelationshipName, RelationshipNavigationDirection.LEFT_TO_RIGHT
                )
            )
            // Both relationships allow zero or one row of this view on the left. A BASKET root
            // entity allows zero or more target rows on the right; any other cardinality allows at
            // most one.
            semQLRelationships.addAll(
                listOf(
                    *arrayOf(
                        SemQLRelationship(
                            previousDataSetRelationshipName, zeroOrOne(
                                semQLViewName
                            ),
                            if (rootEntity.cardinality
                                        == DataScope.RecordCardinality.BASKET
                            ) {
                                // Only BASKET widens the right side; every other RecordCardinality
                                // value takes the zeroOrOne branch, here and in the
                                // current-data-set relationship.
                                zeroOrMore(targetViewName)
                            } else {
                                zeroOrOne(
                                    targetViewName
                                )
                            }
                        ),
                        SemQLRelationship(
                            currentDataSetRelationshipName, zeroOrOne(
                                semQLViewName
                            ),
                            if (rootEntity.cardinality
                                        == DataScope.RecordCardinality.BASKET
                            ) {
                                zeroOrMore(targetViewName)
                            } else {
                                zeroOrOne(
                                    targetViewName
                                )
                            }
                        )
                    )
                )
            )
            // Each join matches this view's data-set ID with an attribute named LoadID on the
            // target SAFULL view, so that view must expose an attribute with exactly that name.
            // For example, a step with CURR_DATASET_LOAD_ID 7 reaches, through CurrentDataSet, the
            // SAFULL rows whose LoadID is 7.
            sqlMappersRelationships.putAll(
                mapOf(
                    previousDataSetRelationshipName to
                            EquijoinRelationshipSqlMapper(
                                listOf(
                                    SemQLAttributeQualifiedName(
                                        PREVIOUS_DATA_SET_ID_SEMQL_ATTRIBUTE
                                    ) to SemQLAttributeQualifiedName(
                                        SemQLAttribute.Name(
                                            "LoadID"
                                        )
                                    )
                                )
                            ),
                    currentDataSetRelationshipName to
                            EquijoinRelationshipSqlMapper(
                                listOf(
                                    SemQLAttributeQualifiedName(
                                        CURRENT_DATA_SET_ID_SEMQL_ATTRIBUTE
                                    ) to SemQLAttributeQualifiedName(
                                        SemQLAttribute.Name(
                                            "LoadID"
                                        )
                                    )
                                )
                            )
                )
            )
        }
        // The ID scalars are added once, after the loop, for every view this is called on. Their
        // columns come from that view's own SQL mapper, not from here.
        rootAttributes.addAll(
            listOf(
                *arrayOf(
                    SemQLAttribute.ScalarLeafAttribute(
                        PREVIOUS_DATA_SET_ID_SEMQL_ATTRIBUTE,
                        ScalarDataType.LongInteger
                    ),
                    SemQLAttribute.GroupingAttribute(
                        PREVIOUS_DATA_SET_SEMQL_ATTRIBUTE,
                        previousDataSetNavigateRelationshipAttributes
                    ),
                    SemQLAttribute.ScalarLeafAttribute(
                        CURRENT_DATA_SET_ID_SEMQL_ATTRIBUTE,
                        ScalarDataType.LongInteger
                    ),
                    SemQLAttribute.GroupingAttribute(
                        CURRENT_DATA_SET_SEMQL_ATTRIBUTE,
                        currentDataSetNavigateRelationshipAttributes
                    )
                )
            )
        )
    }

    /**
     * Attribute names of the workflow instance view. A SemQLAttribute.Name only has to be unique
     * within its view, so names such as ID, StartDate, FileName and Steps reappear below under
     * separate constants for other views.
     */
    private val WF_INSTANCE_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("ID")
    private val WF_INSTANCE_INITIATOR_NAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("InitiatorName")
    private val WF_INSTANCE_START_COMMENT_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StartComment")
    private val WF_INSTANCE_START_ATTACHMENTS_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StartAttachments")
    private val WF_INSTANCE_DESCRIPTION_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("Description")
    private val WF_INSTANCE_PRIORITY_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("Priority")
    private val WF_INSTANCE_DUE_DATE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("DueDate")
    private val WF_INSTANCE_WF_DEFINITION_NAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("WorkflowDefinitionName")
    private val WF_INSTANCE_START_DATE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StartDate")
    private val WF_INSTANCE_END_DATE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("EndDate")
    private val WF_INSTANCE_STATUS_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("Status")
    private val WF_INSTANCE_START_APP_NAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StartApplicationName")
    private val WF_INSTANCE_STEPS_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("Steps")
    private val WF_INSTANCE_ALL_STEPS_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("AllSteps")
    /**
     * Attribute names of the workflow attachment view; WorkflowInstanceID is the right-hand key of
     * the StartAttachments join.
     */
    private val WF_ATTACHMENT_FILE_NAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("FileName")
    private val WF_ATTACHMENT_CONTENT_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("Content")
    private val WF_ATTACHMENT_WF_INSTANCE_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("WorkflowInstanceID")
    /**
     * Attribute names of the step view. WorkflowInstanceID is the AllSteps key, and ParentStepID
     * with ParentBranchName are the BranchSteps keys.
     */
    private val STEP_INSTANCE_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("ID")
    private val STEP_INSTANCE_WF_INSTANCE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("WorkflowInstance")
    private val STEP_INSTANCE_WF_INSTANCE_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("WorkflowInstanceID")
    private val STEP_INSTANCE_PARENT_STEP_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("ParentStepID")
    private val STEP_INSTANCE_PARENT_BRANCH_NAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("ParentBranchName")
    private val STEP_INSTANCE_PARENT_BRANCH_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("ParentBranch")
    private val STEP_INSTANCE_STEP_DEFINITION_NAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StepDefinitionName")
    private val STEP_INSTANCE_STEP_INDEX_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StepIndex")
    private val STEP_INSTANCE_STEP_TYPE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StepType")
    private val STEP_INSTANCE_USER_TASK_INSTANCE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("UserTaskInstance")
    private val STEP_INSTANCE_PARALLEL_BLOCK_INSTANCE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("ParallelBlockInstance")
    private val STEP_INSTANCE_SELECTED_TRANSITION_NAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("SelectedTransitionName")
    private val STEP_INSTANCE_PREVIOUS_STEP_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("PreviousStep")
    private val STEP_INSTANCE_NEXT_STEP_SEMQL_ATTRIBUTE = SemQLAttribute.Name("NextStep")
    /**
     * Attribute names of the user task view. Its ID reads the same WF_STEP_INSTANCE column as the
     * step ID.
     */
    private val USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("ID")
    private val USER_TASK_INSTANCE_STEP_INSTANCE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StepInstance")
    private val USER_TASK_INSTANCE_CANDIDATE_ASSIGNEES_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("CandidateAssignees")
    private val USER_TASK_INSTANCE_ASSIGNEE_NAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("AssigneeName")
    private val USER_TASK_INSTANCE_CREATION_DATE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("CreationDate")
    private val USER_TASK_INSTANCE_START_DATE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StartDate")
    private val USER_TASK_INSTANCE_END_DATE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("EndDate")
    private val USER_TASK_INSTANCE_SELECTED_TRANSITION_NAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("SelectedTransitionName")
    private val USER_TASK_INSTANCE_COMMENT_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("Comment")
    private val USER_TASK_INSTANCE_ATTACHMENTS_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("Attachments")
    /**
     * Data-set names shared by the step and user task views. The two ID names appear in both
     * views' column maps, and the two group names are filled by addDataSetAttributes.
     */
    private val CURRENT_DATA_SET_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("CurrentDataSet")
    private val CURRENT_DATA_SET_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("CurrentDataSetID")
    private val PREVIOUS_DATA_SET_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("PreviousDataSet")
    private val PREVIOUS_DATA_SET_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("PreviousDataSetID")
    /**
     * Attribute names of the user task attachment view; UserTaskInstanceID is read from
     * STEP_INSTANCE_ID.
     */
    private val USER_TASK_INSTANCE_ATTACHMENT_FILE_NAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("FileName")
    private val USER_TASK_INSTANCE_ATTACHMENT_CONTENT_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("Content")
    private val USER_TASK_INSTANCE_ATTACHMENT_USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("UserTaskInstanceID")
    /**
     * Candidate view names. This one and StepInstanceID below read the same column.
     */
    private val DEPRECATED_USER_TASK_ASSIGNEE_CANDIDATE_USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("UserTaskInstanceID")
    private val USER_TASK_ASSIGNEE_CANDIDATE_STEP_INSTANCE_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StepInstanceID")
    private val USER_TASK_ASSIGNEE_USERNAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("Username")
    /**
     * Attribute names of the parallel block view.
     */
    private val PARALLEL_BLOCK_INSTANCE_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("ID")
    private val PARALLEL_BLOCK_INSTANCE_STEP_INSTANCE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StepInstance")
    private val PARALLEL_BLOCK_INSTANCE_BRANCHES_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("Branches")
    /**
     * Attribute names of the branch view. ParallelBlockInstanceID and BranchName together identify
     * a branch.
     */
    private val BRANCH_INSTANCE_PARALLEL_BLOCK_INSTANCE_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("ParallelBlockInstanceID")
    private val BRANCH_INSTANCE_PARALLEL_BLOCK_INSTANCE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("ParallelBlockInstance")
    private val BRANCH_INSTANCE_BRANCH_NAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("BranchName")
    private val BRANCH_INSTANCE_STEPS_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("Steps")
    /**
     * Attribute names of the resolver view. The two ID names are the ones bound to parameters.
     */
    private val ASSIGNEE_CANDIDATE_RESOLVER_VIEW_CANDIDATE_USERNAME_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("Username")
    private val DEPRECATED_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_USER_TASK_INSTANCE_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("UserTaskInstanceID")
    private val DEPRECATED_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_USER_TASK_INSTANCE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("UserTaskInstance")
    private val ASSIGNEE_CANDIDATE_RESOLVER_VIEW_STEP_INSTANCE_ID_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StepInstanceID")
    private val ASSIGNEE_CANDIDATE_RESOLVER_VIEW_STEP_INSTANCE_SEMQL_ATTRIBUTE =
        SemQLAttribute.Name("StepInstance")
    /**
     * Relationship names are built from Reference_, a role, and the left and right view names
     * joined by underscores. Relationship SQL mappers are stored in maps keyed by this name, so
     * two equal names would leave only one mapper for both.
     */
    private val WORKFLOW_START_ATTACHMENTS_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_WorkflowStartAttachments_" +
                    WorkflowSemQLViewNames.WORKFLOW_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.WORKFLOW_ATTACHMENT_VIEW_NAME
        )
    private val WORKFLOW_STEPS_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_WorkflowSteps_" +
                    WorkflowSemQLViewNames.WORKFLOW_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME
        )
    private val WORKFLOW_ALL_STEPS_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_WorkflowAllSteps_" +
                    WorkflowSemQLViewNames.WORKFLOW_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME
        )
    private val STEP_USER_TASK_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_StepUserTask_" +
                    WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.USER_TASK_INSTANCE_VIEW_NAME
        )
    private val STEP_PARALLEL_BLOCK_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_StepParallelBlock_" +
                    WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.PARALLEL_BLOCK_INSTANCE_VIEW_NAME
        )
    /**
     * Self relationships of the step view, in which both view names are the same. Only the role
     * part tells PreviousStep and NextStep apart.
     */
    private val STEP_PREVIOUS_STEP_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_StepPreviousStep_" +
                    WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME
        )
    private val STEP_NEXT_STEP_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_StepNextStep_" +
                    WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME
        )
    private val USER_TASK_CANDIDATE_ASSIGNEES_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_UserTaskCandidateAssignees_" +
                    WorkflowSemQLViewNames.USER_TASK_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.USER_TASK_ASSIGNEE_CANDIDATE_VIEW_NAME
        )
    private val DEPRECATED_USER_TASK_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_UserTaskAssigneeCandidateResolverView_" +
                    WorkflowSemQLViewNames.USER_TASK_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.ASSIGNEE_CANDIDATE_RESOLVER_VIEW_VIEW_NAME
        )
    private val USER_TASK_ASSIGNEE_CANDIDATE_RESOLVER_VIEW_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_UserTaskAssigneeCandidateResolverView_" +
                    WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.ASSIGNEE_CANDIDATE_RESOLVER_VIEW_VIEW_NAME
        )
    private val USER_TASK_ATTACHMENTS_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_UserTaskAttachments_" +
                    WorkflowSemQLViewNames.WORKFLOW_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.USER_TASK_INSTANCE_ATTACHMENT_VIEW_NAME
        )
    private val PARALLEL_BLOCK_BRANCHES_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_ParallelBlockBranches_" +
                    WorkflowSemQLViewNames.PARALLEL_BLOCK_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.BRANCH_INSTANCE_VIEW_NAME
        )
    private val BRANCH_STEPS_SEMQL_RELATIONSHIP =
        SemQLRelationship.Name(
            "Reference_BranchSteps_" +
                    WorkflowSemQLViewNames.BRANCH_INSTANCE_VIEW_NAME + "_" + WorkflowSemQLViewNames.STEP_INSTANCE_VIEW_NAME
        )
    /**
     * Public names of the resolver view's bind parameters. DualSqlMapper receives them behind a
     * colon, so whoever runs the generated SQL has to bind values under these names.
     */
    const val USER_TASK_INSTANCE_ID_SQL_BINDING = "V_TASK_INSTANCE_ID"
    const val STEP_INSTANCE_ID_SQL_BINDING = "V_STEP_INSTANCE_ID"
}
