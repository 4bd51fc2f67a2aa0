// Stand-in for the platform's entity views in SemQL: the SA4L, SAFULL, GD and GX views of each entity of a
// logical model (as a SemQL model with its SQL mapping on the SA_/GD_/GX_ tables), and the SQL of a
// select on them, translated by the SemQL stand-in.
package com.drarara.mdm.datahub.dataaccess

import com.drarara.commons.sql.meta.DBMeta
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.mdm.core.domain.DataAccessViewType
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.datahub.services.query.datamgr.SqlObject
import com.drarara.mdm.datahub.sqlgen.toSemQlDialect
import com.drarara.mdm.runtime.model.common.IColumnAttribute
import com.drarara.mdm.runtime.model.common.LogicalDataType
import com.drarara.mdm.runtime.model.common.TypedData
import com.drarara.mdm.runtime.model.factory.HostBuiltInColumnAttribute
import com.drarara.mdm.runtime.model.factory.HostEntityTables
import com.drarara.mdm.runtime.model.factory.HostFunctionProviderFactory
import com.drarara.mdm.runtime.model.logical.IEntity
import com.drarara.mdm.runtime.model.logical.IModel
import com.drarara.mdm.runtime.model.physical.TableType
import com.drarara.platform.language.semql.model.model.RelationshipNavigationDirection
import com.drarara.platform.language.semql.model.model.ScalarDataType
import com.drarara.platform.language.semql.model.model.SemQLAttribute
import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName
import com.drarara.platform.language.semql.model.model.SemQLModel
import com.drarara.platform.language.semql.model.model.SemQLRelationship
import com.drarara.platform.language.semql.model.model.SemQLRelationship.RelSide
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.model.sqlgen.OrderByCriterion
import com.drarara.platform.language.semql.model.sqlgen.SelectExpression
import com.drarara.platform.language.semql.model.sqlgen.SelectExpressionList
import com.drarara.platform.language.semql.model.sqlgen.SemQLModelSemQLParser
import com.drarara.platform.language.semql.model.sqlgen.SemQLSelect
import com.drarara.platform.language.semql.model.sqlgen.WhereCondition
import com.drarara.platform.language.semql.model.sqlgen.sql.SqlMapperSemQLModelSqlSelectFactory
import com.drarara.platform.language.semql.model.sqlmapping.EquijoinRelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.ModelSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.RelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.SingleTableViewSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.ViewSqlMapper
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource
import java.math.BigDecimal
import java.math.BigInteger
import java.sql.Types
import java.util.Collections
import java.util.WeakHashMap
import javax.sql.DataSource

/**
 * The entity views of one logical model. A view is named <Entity>.<view type>:
 * - SA4L and SAFULL read SA_<physical name> (all loads; LoadID tells the load), GD reads GD_ and GX
 *   reads GX_ (soft-deleted golden records), all under the alias S;
 * - attributes: the primary key, the built-in attributes (LoadID, BatchID, ClassName, CreationDate, ...),
 *   the plain attributes, complex attributes as groups of their sub-attributes (Address.City),
 *   FID_<foreign attribute> (plus PublisherID_/SourceID_ for fuzzy-matched targets), and CopiedFrom on
 *   the SA views;
 * - navigations: to the parent golden record through the reference's to-role name, to the child
 *   records of the same view type through its from-role name (in the same load on the SA views),
 *   GoldenRecord from the SA views and SourceAuthoringRecords from GD.
 * The record id of a row is its primary key, plus LoadID on the SA views.
 */
internal class HostEntityViews private constructor(private val model: IModel) {

    private val views = mutableListOf<SemQLView>()
    private val relationships = mutableListOf<SemQLRelationship>()
    private val viewMappers = LinkedHashMap<SemQLView.Name, ViewSqlMapper>()
    private val relationshipMappers = LinkedHashMap<SemQLRelationship.Name, RelationshipSqlMapper>()

    val semQLModel: SemQLModel
    val modelSqlMapper: ModelSqlMapper
    val parser: SemQLModelSemQLParser

    init {
        model.entities.forEach { entity -> VIEW_TYPES.forEach { addView(entity, it) } }
        semQLModel = SemQLModel(views, relationships.distinct())
        modelSqlMapper = ModelSqlMapper(semQLModel, viewMappers, relationshipMappers)
        parser = SemQLModelSemQLParser(semQLModel)
    }

    fun entity(entityName: EntityName): IEntity =
        model.getEntity(entityName) ?: throw IllegalArgumentException("The model has no entity '$entityName'")

    /** The id columns of a row, in order: the primary key attribute, then LoadID on the SA views. */
    fun idAttributeNames(entity: IEntity, viewType: DataAccessViewType): List<String> =
        listOf(entity.pkAttribute.name) + if (isSourceView(viewType)) listOf(HostEntityTables.LOAD_ID.name) else emptyList()

    /**
     * The SQL selecting, on the entity's view, the id attributes (as C0, C1) then the given
     * expressions (as C2, ...) of the rows matching the filter, ordered by the sort criteria then by id,
     * and its parameters.
     */
    fun selectSql(
        entityName: EntityName,
        viewType: DataAccessViewType,
        expressions: List<String>,
        filter: FilterCondition,
        dataSource: DataSource,
        sort: SortCriteria = SortCriteria.EMPTY_SORT_CRITERIA
    ): Pair<String, MapSqlParameterSource> {
        val entity = entity(entityName)
        requireSupported(viewType)
        val ids = idAttributeNames(entity, viewType)
        val select = SemQLSelect(
            viewName(entity.entityName, viewType),
            SelectExpressionList((ids + expressions).mapIndexed { index, semQL -> SelectExpression(semQL, "C$index") }),
            filter.condition.takeIf { it.isNotBlank() }?.let { WhereCondition(it) },
            sort.criteria.map { OrderByCriterion(it.semQL, it.ascending) } + ids.map { OrderByCriterion(it, true) }
        )
        val dialect = DBMeta.getDBType(dataSource).toSemQlDialect()
        val functionProvider = HostFunctionProviderFactory().createFunctionProvider(model, false)
        val sql = SqlMapperSemQLModelSqlSelectFactory(modelSqlMapper, parser, dialect, functionProvider).buildSqlSelectFromSemQL(select)
        return sql to parameters(filter.bindings)
    }

    /**
     * Reads the rows matching the filter: their record ids and the values of the expressions (keyed by
     * the expression text, as read with JDBC).
     */
    fun query(
        entityName: EntityName,
        viewType: DataAccessViewType,
        expressions: List<String>,
        filter: FilterCondition,
        dataSource: DataSource,
        sort: SortCriteria = SortCriteria.EMPTY_SORT_CRITERIA,
        offset: Long = 0,
        limit: Int = Int.MAX_VALUE
    ): List<Pair<RecordID, Map<String, Any?>>> {
        val entity = entity(entityName)
        val ids = idAttributeNames(entity, viewType)
        val (selectSql, parameters) = selectSql(entityName, viewType, expressions, filter, dataSource, sort)
        val sql = selectSql +
            (if (limit != Int.MAX_VALUE) "\nLIMIT $limit" else "") +
            (if (offset > 0) "\nOFFSET $offset" else "")
        return CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource).query(sql, parameters) { rs, _ ->
            val idValues = LinkedHashMap<String, Any?>()
            ids.forEachIndexed { index, name ->
                val type = if (index == 0) entity.pkAttribute.logicalType else LogicalDataType.LONG_INTEGER
                idValues[name] = idValue(rs.getObject("C$index"), type)
            }
            val values = LinkedHashMap<String, Any?>()
            expressions.forEachIndexed { index, semQL -> values[semQL] = rs.getObject("C${ids.size + index}") }
            RecordID.create(idValues) to values
        }
    }

    // -- model --------------------------------------------------------------------------------

    private fun addView(entity: IEntity, viewType: DataAccessViewType) {
        val viewName = viewName(entity.entityName, viewType)
        val attributes = mutableListOf<SemQLAttribute>()
        val mappers = LinkedHashMap<SemQLAttributeQualifiedName, SingleTableViewSqlMapper.AttributeSqlMapper>()

        fun column(name: String, type: ScalarDataType, column: String) {
            attributes += SemQLAttribute.ScalarLeafAttribute(name, type)
            mappers[SemQLAttributeQualifiedName(name)] = SingleTableViewSqlMapper.TableColumnSqlMapper(column)
        }

        fun literal(name: String, type: ScalarDataType, value: String) {
            attributes += SemQLAttribute.ScalarLeafAttribute(name, type)
            mappers[SemQLAttributeQualifiedName(name)] = SingleTableViewSqlMapper.LiteralExpression("'" + value.replace("'", "''") + "'")
        }

        fun builtIns(builtIns: List<HostBuiltInColumnAttribute>) = builtIns.forEach { column(it.name, scalarType(it), it.physicalName) }

        val pk = entity.pkAttribute
        column(pk.name, scalarType(pk), pk.physicalName)
        if (entity.isMultiPub) {
            column("Gold_" + pk.name, scalarType(pk), pk.physicalName)
        }
        val tableType = when (viewType) {
            DataAccessViewType.SA4L, DataAccessViewType.SAFULL -> {
                builtIns(HostEntityTables.saBuiltIns(entity))
                if (!entity.isMultiPub) literal(HostEntityTables.AUTHORING_TYPE.name, ScalarDataType.String(30), "DATA_ENTRY")
                column("CopiedFrom", scalarType(pk), "B_COPIEDFROM")
                TableType.SA
            }
            DataAccessViewType.GD, DataAccessViewType.GX -> {
                builtIns(HostEntityTables.gdBuiltIns(entity))
                if (!entity.isMultiPub) literal(HostEntityTables.GOLDEN_TYPE.name, ScalarDataType.String(30), "DE_BASED")
                if (viewType == DataAccessViewType.GX) builtIns(HostEntityTables.DELETE)
                if (viewType == DataAccessViewType.GX) TableType.GX else TableType.GD
            }
            else -> throw unsupported(viewType)
        }
        literal("ViewType", ScalarDataType.String(30), viewType.name)

        HostEntityTables.atomicAttributes(entity).forEach { column(it.name, scalarType(it), it.physicalName) }
        HostEntityTables.complexAttributes(entity).forEach { complex ->
            attributes += SemQLAttribute.GroupingAttribute(
                SemQLAttribute.Name(complex.name),
                complex.complexAtomicAttributes.map { SemQLAttribute.ScalarLeafAttribute(it.name, scalarType(it)) }
            )
            complex.complexAtomicAttributes.forEach {
                mappers[SemQLAttributeQualifiedName(complex.name, it.name)] = SingleTableViewSqlMapper.TableColumnSqlMapper(it.physicalName)
            }
        }

        // Parents: to the referenced golden record.
        entity.referencedRefs.forEach { reference ->
            val foreignAttribute = reference.foreignAttribute
            column("FID_" + foreignAttribute.name, scalarType(foreignAttribute.referencedPKAttribute), HostEntityTables.fkColumnName(foreignAttribute))
            if (foreignAttribute.toEntity.isFuzzyMatched) {
                column("PublisherID_" + foreignAttribute.name, ScalarDataType.String(30), HostEntityTables.fkPublisherColumnName(foreignAttribute))
                column("SourceID_" + foreignAttribute.name, ScalarDataType.String(128), HostEntityTables.fkSourceColumnName(foreignAttribute))
            }
            val relationshipName = SemQLRelationship.Name("Referenced_${entity.name}_${reference.name}_${viewType}_GD")
            attributes += SemQLAttribute.NavigateRelationshipAttribute(reference.toRoleName, relationshipName, RelationshipNavigationDirection.LEFT_TO_RIGHT)
            relationships += SemQLRelationship(
                relationshipName,
                RelSide.zeroOrMore(viewName),
                RelSide.zeroOrOne(viewName(reference.toEntity.entityName, DataAccessViewType.GD))
            )
            relationshipMappers[relationshipName] = EquijoinRelationshipSqlMapper(listOf(
                SemQLAttributeQualifiedName("FID_" + foreignAttribute.name) to SemQLAttributeQualifiedName(reference.toEntity.pkAttribute.name)
            ))
        }

        // Children: the referencing records of the same view type (and the same load on SA views).
        entity.referencingRefs.forEach { reference ->
            val childEntity = reference.fromEntity
            val relationshipName = SemQLRelationship.Name("Referencing_${entity.name}_${reference.name}_${viewType}_${viewType}")
            attributes += SemQLAttribute.NavigateRelationshipAttribute(reference.fromRoleName, relationshipName, RelationshipNavigationDirection.RIGHT_TO_LEFT)
            relationships += SemQLRelationship(
                relationshipName,
                RelSide.zeroOrMore(viewName(childEntity.entityName, viewType)),
                RelSide.zeroOrOne(viewName)
            )
            relationshipMappers[relationshipName] = EquijoinRelationshipSqlMapper(
                listOf(SemQLAttributeQualifiedName("FID_" + reference.foreignAttribute.name) to SemQLAttributeQualifiedName(pk.name)) +
                    if (isSourceView(viewType)) {
                        listOf(SemQLAttributeQualifiedName(HostEntityTables.LOAD_ID.name) to SemQLAttributeQualifiedName(HostEntityTables.LOAD_ID.name))
                    } else {
                        emptyList()
                    }
            )
        }

        // Lineage between the source authoring records and the golden record.
        when (viewType) {
            DataAccessViewType.SA4L, DataAccessViewType.SAFULL ->
                addLineage(entity, "GoldenRecord", viewType, RelationshipNavigationDirection.LEFT_TO_RIGHT, attributes)
            DataAccessViewType.GD ->
                addLineage(entity, "SourceAuthoringRecords", DataAccessViewType.SAFULL, RelationshipNavigationDirection.RIGHT_TO_LEFT, attributes)
            else -> Unit
        }

        views += SemQLView(viewName, attributes)
        viewMappers[viewName] = SingleTableViewSqlMapper(HostEntityTables.tableName(tableType, entity), ALIAS, mappers)
    }

    /** Lineage_<entity>_<source view type>_GD: many source records (left) to one golden record (right). */
    private fun addLineage(
        entity: IEntity,
        attributeName: String,
        sourceViewType: DataAccessViewType,
        direction: RelationshipNavigationDirection,
        attributes: MutableList<SemQLAttribute>
    ) {
        val relationshipName = SemQLRelationship.Name("Lineage_${entity.name}_${sourceViewType}_GD")
        attributes += SemQLAttribute.NavigateRelationshipAttribute(attributeName, relationshipName, direction)
        relationships += SemQLRelationship(
            relationshipName,
            RelSide.zeroOrMore(viewName(entity.entityName, sourceViewType)),
            RelSide.exactlyOne(viewName(entity.entityName, DataAccessViewType.GD))
        )
        val pk = SemQLAttributeQualifiedName(entity.pkAttribute.name)
        relationshipMappers[relationshipName] = EquijoinRelationshipSqlMapper(listOf(pk to pk))
    }

    companion object {
        const val ALIAS = "S"

        val VIEW_TYPES = listOf(DataAccessViewType.SA4L, DataAccessViewType.SAFULL, DataAccessViewType.GD, DataAccessViewType.GX)

        private val cache: MutableMap<IModel, HostEntityViews> = Collections.synchronizedMap(WeakHashMap())

        /** The views of the model, built once per model instance. */
        fun of(model: IModel): HostEntityViews = cache.getOrPut(model) { HostEntityViews(model) }

        fun viewName(entityName: EntityName, viewType: DataAccessViewType): SemQLView.Name = SemQLView.Name("$entityName.$viewType")

        fun isSourceView(viewType: DataAccessViewType): Boolean =
            viewType == DataAccessViewType.SA4L || viewType == DataAccessViewType.SAFULL

        fun requireSupported(viewType: DataAccessViewType) {
            if (viewType !in VIEW_TYPES) throw unsupported(viewType)
        }

        private fun unsupported(viewType: DataAccessViewType) =
            UnsupportedOperationException("View type $viewType is not supported (supported: $VIEW_TYPES)")

        /**
         * The filter bindings as SQL parameters. Strings are sent with no type, so that the database
         * reads them as the type they are compared with (a record id read back as text still matches
         * a numeric key).
         */
        fun parameters(bindings: Map<String, TypedData>): MapSqlParameterSource {
            val parameters = MapSqlParameterSource()
            bindings.forEach { (name, typedData) ->
                when (val value = typedData.value.let { if (it is SqlObject) it.physicalValue else it }) {
                    is String -> parameters.addValue(name, value, Types.OTHER)
                    else -> parameters.addValue(name, value)
                }
            }
            return parameters
        }

        /** A record id value read with JDBC, as the Java value of the id attribute's logical type. */
        fun idValue(value: Any?, logicalType: LogicalDataType): Any? {
            if (value !is Number) return value
            return when (logicalType) {
                LogicalDataType.BYTE_INTEGER, LogicalDataType.SHORT_INTEGER, LogicalDataType.INTEGER -> value.toInt()
                LogicalDataType.LONG_INTEGER -> when (value) {
                    is BigDecimal -> value.toBigIntegerExact().toLong()
                    is BigInteger -> value.toLong()
                    else -> value.toLong()
                }
                else -> value
            }
        }

        fun scalarType(attribute: IColumnAttribute): ScalarDataType = when (attribute.logicalType) {
            LogicalDataType.BINARY -> ScalarDataType.Binary
            LogicalDataType.BOOLEAN -> ScalarDataType.Boolean
            LogicalDataType.DATE -> ScalarDataType.Date
            LogicalDataType.DECIMAL -> ScalarDataType.Decimal(attribute.precision, attribute.scale)
            LogicalDataType.INTEGER -> ScalarDataType.Integer
            LogicalDataType.BYTE_INTEGER -> ScalarDataType.ByteInteger
            LogicalDataType.LONG_INTEGER -> ScalarDataType.LongInteger
            LogicalDataType.LONG_TEXT -> ScalarDataType.UnlimitedString
            LogicalDataType.SHORT_INTEGER -> ScalarDataType.ShortInteger
            LogicalDataType.STRING -> ScalarDataType.String(attribute.length)
            LogicalDataType.TIMESTAMP -> ScalarDataType.Timestamp(attribute.precision)
            LogicalDataType.UUID -> ScalarDataType.UUID
        }
    }
}
