// Part of the host stand-in: reads a data location's logical model from its JSON file (Jackson) into the
// model stand-in classes (see example-model.json for the shape).
package com.drarara.datahub.host

import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.core.domain.EntityType
import com.drarara.mdm.runtime.model.labels.RuntimeLabelProvider
import com.drarara.mdm.runtime.model.logical.Application
import com.drarara.mdm.runtime.model.logical.AtomicAttribute
import com.drarara.mdm.runtime.model.logical.DisplayCard
import com.drarara.mdm.runtime.model.logical.Entity
import com.drarara.mdm.runtime.model.logical.ForeignAttribute
import com.drarara.mdm.runtime.model.logical.FunctionArgument
import com.drarara.mdm.runtime.model.logical.IEntity
import com.drarara.mdm.runtime.model.logical.IFunctionArgument
import com.drarara.mdm.runtime.model.logical.IModel
import com.drarara.mdm.runtime.model.logical.IReference
import com.drarara.mdm.runtime.model.logical.ImageSourceType
import com.drarara.mdm.runtime.model.logical.Model
import com.drarara.mdm.runtime.model.logical.ModelPrivGrant
import com.drarara.mdm.runtime.model.logical.PropertyValueInterpreter
import com.drarara.mdm.runtime.model.logical.Reference
import com.drarara.mdm.runtime.model.logical.SqlFunction
import com.drarara.mdm.runtime.model.logical.workflow.ParallelBlock
import com.drarara.mdm.runtime.model.logical.workflow.Step
import com.drarara.mdm.runtime.model.logical.workflow.StartupContextDefinition
import com.drarara.mdm.runtime.model.logical.workflow.authoring.DataAuthoringWorkflow
import com.drarara.mdm.runtime.model.logical.workflow.authoring.DataScope
import com.drarara.mdm.runtime.model.logical.workflow.authoring.EntityDefinition
import com.drarara.mdm.runtime.model.logical.workflow.authoring.RecordCardinality
import com.drarara.mdm.runtime.model.logical.workflow.authoring.RootEntity
import com.drarara.mdm.runtime.model.logical.workflow.authoring.SemQLCondition
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectReader
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.KotlinFeature
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.InputStream
import java.net.URL

/**
 * The model JSON:
 * - `entities`: each with `name`, `physicalName`, `entityType` (BASIC, ID_MATCHED, FUZZY_MATCHED),
 *   `enableDelete`, `historizeGolden`, `historizeMaster`, `pkAttribute` (an attribute name),
 *   `attributes` (atomic attributes: `name`, `physicalName`, `physicalType`, `logicalType`, `length`,
 *   `precision`, `scale`), `references` (`name`, `toEntity`, `fromRoleName`, `toRoleName`,
 *   `toRolePhysicalName`, optional `foreignAttributeName`), `displayCards` and `defaultDisplayCard`;
 * - `applications`, `modelPrivGrants` (`roleName`, `isDataAdmin`), `sqlFunctions` (`name`,
 *   `functionArguments`), `labels` (element name, or "name@language", to label);
 * - `workflows`: data authoring workflows, as the stand-in classes' constructor parameters. Steps and
 *   startup contexts name their kind in `type` (see [ModelJsonMixins]); a user task's transitions are
 *   `"type": "userTaskTransition"`.
 *
 * Model elements are named where the classes refer to each other: an entity by its name, a reference
 * or display card by "Entity.name" (or its name alone when no other entity uses it), a condition by
 * its SemQL text, and a root entity of the workflow's data scope (in a user task or an e-mail
 * parameter) by its SemQL alias or entity name.
 */
class LogicalModelJsonReader {

    class ModelDocument(
        val entities: List<EntityDocument> = emptyList(),
        val applications: List<Application> = emptyList(),
        val modelPrivGrants: List<ModelPrivGrant> = emptyList(),
        val sqlFunctions: List<SqlFunction> = emptyList(),
        val labels: Map<String, String> = emptyMap(),
        val workflows: List<JsonNode> = emptyList()
    )

    class EntityDocument(
        val name: String,
        val physicalName: String,
        val entityType: EntityType = EntityType.BASIC,
        val enableDelete: Boolean = true,
        val historizeGolden: Boolean = false,
        val historizeMaster: Boolean = false,
        val pkAttribute: String,
        val attributes: List<AtomicAttribute>,
        val references: List<ReferenceDocument> = emptyList(),
        val displayCards: List<DisplayCardDocument> = emptyList(),
        val defaultDisplayCard: String? = null
    )

    class ReferenceDocument(
        val name: String,
        val toEntity: String,
        val fromRoleName: String,
        val toRoleName: String,
        val toRolePhysicalName: String,
        /** Defaults to the reference name. */
        val foreignAttributeName: String? = null
    )

    class DisplayCardDocument(
        val name: String,
        val primaryTextExpression: String,
        val secondaryTextExpression: String? = null,
        val primaryImageValue: String? = null,
        val primaryImageValueInterpreter: PropertyValueInterpreter? = null,
        val primaryImageSourceType: ImageSourceType = ImageSourceType.URL,
        val primaryImageMode: DisplayCard.ImageMode? = null,
        val primaryImageAlign: DisplayCard.ImageAlign? = null
    )

    class RootEntityDocument(
        val cardinality: RecordCardinality,
        val semQLAlias: String,
        val entityDefinition: EntityDefinition,
        val displayCard: DisplayCard
    )

    class DataScopeDocument(val rootEntities: List<RootEntityDocument>)

    private val mapper: ObjectMapper = ObjectMapper()
        .registerModule(KotlinModule.Builder().enable(KotlinFeature.NullToEmptyCollection).build())
        .registerModule(
            SimpleModule("LogicalModelJson")
                .addAbstractTypeMapping(IFunctionArgument::class.java, FunctionArgument::class.java)
                .addDeserializer(EntityName::class.java, EntityNameDeserializer())
                .addDeserializer(SemQLCondition::class.java, SemQLConditionDeserializer())
                .addDeserializer(IEntity::class.java, EntityDeserializer())
                .addDeserializer(IReference::class.java, ReferenceDeserializer())
                .addDeserializer(DisplayCard::class.java, DisplayCardDeserializer())
                .addDeserializer(RootEntity::class.java, RootEntityDeserializer())
                .addDeserializer(DataScope::class.java, DataScopeDeserializer())
                .setMixInAnnotation(Step::class.java, ModelJsonMixins.StepMixin::class.java)
                .setMixInAnnotation(Step.Transition::class.java, ModelJsonMixins.TransitionMixin::class.java)
                .setMixInAnnotation(ParallelBlock::class.java, ModelJsonMixins.ParallelBlockMixin::class.java)
                .setMixInAnnotation(ParallelBlock.Branch::class.java, ModelJsonMixins.BranchMixin::class.java)
                .setMixInAnnotation(StartupContextDefinition::class.java, ModelJsonMixins.StartupContextDefinitionMixin::class.java)
        )

    fun read(url: URL): IModel =
        try {
            url.openStream().use { read(it) }
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid model file $url: ${e.message}", e)
        }

    fun read(input: InputStream): IModel {
        val document = mapper.readValue(input, ModelDocument::class.java)
        val entities = buildEntities(document.entities)
        val reader = mapper.reader().withAttribute(ENTITIES, entities)
        val workflows = document.workflows.map { readWorkflow(reader, it) }
        return Model(
            entities.values,
            workflows,
            document.applications,
            document.modelPrivGrants,
            document.sqlFunctions,
            RuntimeLabelProvider(document.labels)
        )
    }

    /** The data scope first, so that steps can name its root entities; then the whole workflow. */
    private fun readWorkflow(reader: ObjectReader, node: JsonNode): DataAuthoringWorkflow {
        val name = node.path("name").asText()
        try {
            val dataScopeNode = node.get("dataScope") ?: throw IllegalArgumentException("no dataScope")
            val dataScope = reader.forType(DataScope::class.java).readValue<DataScope>(dataScopeNode)
            return reader.withAttribute(DATA_SCOPE, dataScope).forType(DataAuthoringWorkflow::class.java).readValue(node)
        } catch (e: Exception) {
            throw IllegalArgumentException("workflow '$name': ${e.message}", e)
        }
    }

    /** Entities, then their display cards and references, which point back at them. */
    private fun buildEntities(documents: List<EntityDocument>): Map<String, Entity> {
        val entities = LinkedHashMap<String, Entity>()
        for (document in documents) {
            val pk = document.attributes.firstOrNull { it.name == document.pkAttribute }
                ?: throw IllegalArgumentException("Entity '${document.name}': no primary key attribute '${document.pkAttribute}'")
            val type = document.entityType
            entities[document.name] = Entity(
                EntityName.valueOf(document.name), document.physicalName, type,
                type in EntityType.MULTI_PUBS, type == EntityType.FUZZY_MATCHED, type == EntityType.ID_MATCHED, type == EntityType.BASIC,
                document.enableDelete, document.historizeGolden, document.historizeMaster,
                pk, document.attributes
            )
        }
        for (document in documents) {
            val entity = entities.getValue(document.name)
            for (card in document.displayCards) {
                entity.addDisplayCard(
                    DisplayCard(
                        card.name, entity, card.primaryTextExpression, card.secondaryTextExpression, card.primaryImageValue,
                        card.primaryImageValueInterpreter, card.primaryImageSourceType, card.primaryImageMode, card.primaryImageAlign
                    )
                )
            }
            document.defaultDisplayCard?.let {
                entity.setDefaultDisplayCard(
                    entity.getDisplayCard(it) ?: throw IllegalArgumentException("Entity '${document.name}': no display card '$it'")
                )
            }
            for (ref in document.references) {
                val toEntity = entities[ref.toEntity]
                    ?: throw IllegalArgumentException("Reference '${ref.name}' of '${document.name}': no entity '${ref.toEntity}'")
                val foreignAttribute = ForeignAttribute(ref.foreignAttributeName ?: ref.name, ref.toRolePhysicalName, toEntity.pkAttribute, toEntity)
                val reference = Reference(ref.name, entity, toEntity, ref.fromRoleName, ref.toRoleName, foreignAttribute)
                entity.addReferencedRef(reference)
                toEntity.addReferencingRef(reference)
            }
        }
        return entities
    }

    private class EntityNameDeserializer : JsonDeserializer<EntityName>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): EntityName = EntityName.valueOf(p.valueAsString)
    }

    private class SemQLConditionDeserializer : JsonDeserializer<SemQLCondition>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): SemQLCondition {
            val node = p.readValueAsTree<JsonNode>()
            return SemQLCondition(if (node.isTextual) node.asText() else node.path("value").asText())
        }
    }

    private class EntityDeserializer : JsonDeserializer<IEntity>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): IEntity = entity(ctxt, p.valueAsString)
    }

    private class ReferenceDeserializer : JsonDeserializer<IReference>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): IReference =
            qualified(ctxt, p.valueAsString, "reference") { entity -> entity.referencedRefs.associateBy { it.name } }
    }

    private class DisplayCardDeserializer : JsonDeserializer<DisplayCard>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DisplayCard =
            qualified(ctxt, p.valueAsString, "display card") { entity -> (entity as Entity).displayCards }
    }

    private class RootEntityDeserializer : JsonDeserializer<RootEntity>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): RootEntity {
            val node = p.readValueAsTree<JsonNode>()
            if (node.isTextual) {
                val scope = ctxt.getAttribute(DATA_SCOPE) as DataScope?
                    ?: throw IllegalArgumentException("root entity '${node.asText()}' named outside a workflow")
                return scope.rootEntities.firstOrNull { it.semQLAlias == node.asText() }
                    ?: scope.rootEntities.firstOrNull { it.entityDefinition.entity.name == node.asText() }
                    ?: throw IllegalArgumentException("no root entity '${node.asText()}' in the data scope")
            }
            val document = ctxt.readTreeAsValue(node, RootEntityDocument::class.java)
            return RootEntity(document.cardinality, document.semQLAlias, document.entityDefinition, document.displayCard)
        }
    }

    /** Inside a workflow, the data scope read first (the same root entity instances). */
    private class DataScopeDeserializer : JsonDeserializer<DataScope>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DataScope {
            (ctxt.getAttribute(DATA_SCOPE) as DataScope?)?.let {
                p.skipChildren()
                return it
            }
            val rootEntities = ctxt.readValue(p, DataScopeDocument::class.java).rootEntities
                .map { RootEntity(it.cardinality, it.semQLAlias, it.entityDefinition, it.displayCard) }
            return DataScope(rootEntities)
        }
    }

    companion object {
        private const val ENTITIES = "LogicalModelJsonReader.entities"
        private const val DATA_SCOPE = "LogicalModelJsonReader.dataScope"

        private fun entities(ctxt: DeserializationContext): Map<*, *> =
            ctxt.getAttribute(ENTITIES) as Map<*, *>? ?: throw IllegalStateException("no entities")

        private fun entity(ctxt: DeserializationContext, name: String): IEntity =
            entities(ctxt)[name] as IEntity? ?: throw IllegalArgumentException("no entity '$name'")

        /** "Entity.name", or a name that only one entity has. */
        private fun <T> qualified(ctxt: DeserializationContext, text: String, kind: String, elementsOf: (IEntity) -> Map<String, T>): T {
            if (text.contains('.')) {
                val entity = entity(ctxt, text.substringBefore('.'))
                return elementsOf(entity)[text.substringAfter('.')]
                    ?: throw IllegalArgumentException("no $kind '$text'")
            }
            val matches = entities(ctxt).values.mapNotNull { elementsOf(it as IEntity)[text] }
            return matches.singleOrNull()
                ?: throw IllegalArgumentException(if (matches.isEmpty()) "no $kind '$text'" else "$kind '$text' is ambiguous: name its entity")
        }
    }
}
