/*
 * Translates a SemQL select into SQL against the logical model of the data location held in
 * DataLocationContextHolder, runs it, and returns rows as DataMap objects keyed by each original
 * SemQL expression. Each select expression gets a positional column alias, and the SQL is
 * generated with those aliases. WorkflowRowMapper reads the columns back by alias and converts
 * each value using a logical data type computed from the same expression. Caller bindings are
 * merged with data-location parameters, and every named parameter left in the SQL must be bound,
 * or MissingNamedParametersException is thrown before anything runs. The data location context
 * must be set before any public method is called.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.query

import com.drarara.commons.sql.SqlTypedValue
import com.drarara.commons.sql.meta.DBMeta
import com.drarara.commons.sql.meta.DBType
import com.drarara.commons.sql.pagination.DataPageJdbcHelper
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.commons.util.pagination.DataPage
import com.drarara.datahub.runtime.workflow.adapter.semql.model.WorkflowSemQLModel
import com.drarara.datahub.runtime.workflow.adapter.semql.model.WorkflowSemQLModelFactory
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.semql.MissingNamedParametersException
import com.drarara.datahub.runtime.workflow.domain.semql.SemQLQueryService
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.dataaccess.DataMap
import com.drarara.mdm.datahub.dataaccess.DefaultDataTypeResolver
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.datahub.infra.DataLocationVariablesProvider
import com.drarara.mdm.datahub.infra.jdbc.DataLocationSqlParamsHelper
import com.drarara.mdm.datahub.infra.jdbc.StoredProcedureExecutorFactory
import com.drarara.mdm.datahub.services.query.datamgr.SqlObject
import com.drarara.mdm.datahub.services.query.datamgr.impl.DataConversionUtil
import com.drarara.mdm.datahub.sqlgen.toSemQlDialect
import com.drarara.mdm.infra.security.PlatformUserRoleRepository
import com.drarara.mdm.runtime.model.common.DataTypeInfo
import com.drarara.mdm.runtime.model.common.LogicalDataType
import com.drarara.mdm.runtime.model.dataaccess.DataTypeInfoDataTypeHandler
import com.drarara.mdm.runtime.model.factory.FunctionProviderFactory
import com.drarara.mdm.runtime.model.logical.IModel
import com.drarara.platform.language.semql.model.attrprovider.SemQLModelAttributeExpression
import com.drarara.platform.language.semql.model.model.ScalarDataType
import com.drarara.platform.language.semql.model.model.SemQLAttribute
import com.drarara.platform.language.semql.model.sqlgen.SelectExpression
import com.drarara.platform.language.semql.model.sqlgen.SelectExpressionList
import com.drarara.platform.language.semql.model.sqlgen.SemQLModelSemQLParser
import com.drarara.platform.language.semql.model.sqlgen.SemQLSelect
import com.drarara.platform.language.semql.model.sqlgen.rewrite.RewriteComputedAttributeSemQLModelSqlSelectFactory
import com.drarara.platform.language.semql.model.sqlgen.rewrite.SemQLModelComputedAttributesRewriter
import com.drarara.platform.language.semql.model.sqlgen.sql.SqlMapperSemQLModelSqlSelectFactory
import com.drarara.platform.language.semql.parsing.attributes.SemQLAttributeExpression
import com.drarara.platform.language.semql.type.SemQLExpressionScalarDataTypeComputer
import java.sql.ResultSet
import java.util.Optional
import javax.sql.DataSource
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource

class WorkflowSemQLQueryService(
        private val dataSource: DataSource,
        private val functionProviderFactory: FunctionProviderFactory,
        private val logicalModelProvider: DataLocationLogicalModelProvider,
        platformUserRoleRepository: PlatformUserRoleRepository,
        dataLocationVariablesProvider: DataLocationVariablesProvider,
        private val storedProcedureExecutorFactory: StoredProcedureExecutorFactory
) : SemQLQueryService {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * The role repository and variables provider are not kept as fields; they are only passed to
     * this helper, which is built once per service.
     */
    private val dataLocationSqlParamsHelper = DataLocationSqlParamsHelper(platformUserRoleRepository, dataLocationVariablesProvider)

    /**
     * A template is built from dataSource on each call rather than held in a field.
     */
    private fun getNamedJdbcTemplate() = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)

    /**
     * Looked up from the data source on every call; query reads it once, while queryForSingleton
     * calls it twice.
     */
    private fun getDbType() = DBMeta.getDBType(dataSource)

    /**
     * Throws IllegalArgumentException with "Missing data location context" when the current
     * context carries no data location name. Every public method reaches this, through
     * getLogicalModel or mapSqlParameterSource.
     */
    private fun getDataLocationName() = DataLocationName.valueOf(
            requireNotNull(DataLocationContextHolder.getContext().dataLocationName) { "Missing data location context" })

    override fun query(
            semQLSelect: SemQLSelect,
            bindings: Map<String, Any?>,
            workflowDataScope: DataScope,
            username: String,
            resolver: DefaultDataTypeResolver?,
            offset: Long,
            limit: Int
    ): DataPage<DataMap> {
        // Read once so the model dialect and the row mapper use the same database type.
        val dbType = getDbType()
        val selectExpressions = semQLSelect.expressionList.expressions
        // Aliases must exist before SQL generation, because buildSqlSelect replaces the select
        // list with them and the row mapper reads columns by the same aliases.
        val expressionsWithAliasMap = buildAliases(selectExpressions)
        // get metamodel of the current data location
        val logicalModel = logicalModelProvider.getLogicalModel(getDataLocationName())
        val workflowSemQLModel = WorkflowSemQLModelFactory.buildWorkflowSemQLModel(logicalModel, dbType.dialect, workflowDataScope)
        val semQLParser = SemQLModelSemQLParser(workflowSemQLModel.semQLModel)
        val sqlSelect = buildSqlSelect(logicalModel, workflowSemQLModel, semQLParser, semQLSelect, expressionsWithAliasMap)
        logger.debug("WorkflowSemQLQueryService queryForDataPage generated SQL query : {}", sqlSelect)

        val dataPageQueryHelper = DataPageJdbcHelper(dataSource)
        // Built after the SQL so validation can check the generated text against the full set of
        // bound names, including those added by the data-location helper.
        val sqlParams = mapSqlParameterSource(bindings, username)
        val expressionsWithLogicalDataTypes = buildLogicalDataTypes(selectExpressions, semQLParser, semQLSelect, resolver)

        // Runs before execution so an unbound :name fails with MissingNamedParametersException
        // rather than as a database error.
        validateNamedParameters(sqlSelect, sqlParams)

        // Offset and limit are passed through unchanged; DataPageJdbcHelper does the paging
        // itself.
        return dataPageQueryHelper.queryForDataPage(
                sqlSelect,
                sqlParams,
                WorkflowRowMapper(expressionsWithAliasMap, expressionsWithLogicalDataTypes, dbType),
                offset,
                limit
        )
    }

    /**
     * Follows the same pipeline as query but without paging, returning a single mapped row.
     */
    override fun queryForSingleton(
            semQLSelect: SemQLSelect,
            bindings: Map<String, Any?>,
            workflowDataScope: DataScope,
            username: String,
            resolver: DefaultDataTypeResolver?
    ): DataMap? {
        val selectExpressions = semQLSelect.expressionList.expressions
        val expressionsWithAliasMap = buildAliases(selectExpressions)
        // get metamodel of the current data location
        val logicalModel = logicalModelProvider.getLogicalModel(getDataLocationName())
        val workflowSemQLModel = WorkflowSemQLModelFactory.buildWorkflowSemQLModel(logicalModel, getDbType().dialect, workflowDataScope)
        val semQLParser = SemQLModelSemQLParser(workflowSemQLModel.semQLModel)
        val sqlSelect = buildSqlSelect(logicalModel, workflowSemQLModel, semQLParser, semQLSelect, expressionsWithAliasMap)

        logger.debug("WorkflowSemQLQueryService queryForSingleton generated SQL query : {}", sqlSelect)

        val sqlParams = mapSqlParameterSource(bindings, username)
        val expressionsWithLogicalDataTypes = buildLogicalDataTypes(selectExpressions, semQLParser, semQLSelect, resolver)

        validateNamedParameters(sqlSelect, sqlParams)

        // Spring's queryForObject expects the generated SQL to yield exactly one row.
        return getNamedJdbcTemplate().queryForObject(
                sqlSelect,
                sqlParams,
                WorkflowRowMapper(expressionsWithAliasMap, expressionsWithLogicalDataTypes, getDbType())
        )
    }

    /**
     * No SemQL translation happens here. The procedure expression is checked for unbound named
     * parameters as raw text and then run by an executor created for the current data location.
     */
    override fun callDatabaseProcedure(
            procedureExpression: String,
            bindings: Map<String, Any?>,
            username: String
    ) {
        val sqlParams = mapSqlParameterSource(bindings, username)
        validateNamedParameters(procedureExpression, sqlParams)
        val storedProcedureExecutor = storedProcedureExecutorFactory.createStoredProcedureExecutor(getDataLocationName())
        storedProcedureExecutor.execute(procedureExpression, sqlParams)
    }

    /**
     * Converts caller bindings to typed values, then lets the helper combine them with parameters
     * derived from the data location, the username and the database type. The combined pairs
     * become the named parameters of the statement.
     */
    private fun mapSqlParameterSource(bindings: Map<String, Any?>, username: String): MapSqlParameterSource {
        val sqlTypedValuesMap = toSqlTypedValueMap(bindings)
        val allBindings = dataLocationSqlParamsHelper.sqlTypedParams(getDataLocationName(), username, Optional.empty(), sqlTypedValuesMap, getDbType())
        return SqlTypedValue.toMapSqlParameterSource(allBindings.toMap())
    }

    /**
     * Declared inner so mapRow can call the outer convertDbValue. Both maps are keyed by SemQL
     * expression text.
     */
    inner class WorkflowRowMapper(
            private val expressionsWithAliasMap: Map<String, String>,
            private val expressionsWithLogicalDataTypes: Map<String, LogicalDataType?>,
            private val dbType: DBType
    ) : RowMapper<DataMap> {
        override fun mapRow(rs: ResultSet, rowNum: Int): DataMap {
            // Keys come from buildAliases, whose map keeps select-list order, and LinkedHashMap
            // keeps that order in the row. Example: expressions [Name, Age] map to C0 and C1, so
            // the row is {Name: value of C0, Age: value of C1}. Each value is converted with its
            // logical type, or with null when none was found.
            val values = expressionsWithAliasMap.keys.asSequence().map { expression ->
                val dbValue = rs.getObject(expressionsWithAliasMap[expression])
                val logicalDataType = expressionsWithLogicalDataTypes[expression]
                expression to convertDbValue(dbValue, logicalDataType, dbType)
            }.toMap(LinkedHashMap())
            return DataMap.create(values)
        }
    }

    /**
     * Gives SemQLExpressionScalarDataTypeComputer the data type of each attribute reference inside
     * an expression, so computed expressions get a type from the attributes they use.
     */
    private val attributeExpressionDataTypeProvider = object : SemQLExpressionScalarDataTypeComputer.AttributeExpressionScalarDataTypeProvider<DataTypeInfo> {

        override fun getScalarDataType(semQLAttributeExpression: SemQLAttributeExpression): DataTypeInfo =
                when (semQLAttributeExpression) {
                    is SemQLModelAttributeExpression.ModelAttribute -> {
                        val modelAttribute = (semQLAttributeExpression).semQLAttribute
                        // A grouping attribute is accepted only when it carries a scalar value,
                        // and then its scalar value type is used. Any other attribute shape raises
                        // IllegalArgumentException naming the SemQL text.
                        when {
                            (modelAttribute is SemQLAttribute.GroupingAttribute && modelAttribute.hasScalarValue()) -> convertToDataTypeInfo(modelAttribute.scalarValueDataType!!)
                            (modelAttribute is SemQLAttribute.ScalarLeafAttribute) -> convertToDataTypeInfo(modelAttribute.scalarDataType)
                            else -> {
                                throw IllegalArgumentException("[" + semQLAttributeExpression.semQLText + "] attribute expression is of unhandled type.")
                            }
                        }
                    }
                    else -> {
                        throw IllegalArgumentException("[" + semQLAttributeExpression.semQLText + "] attribute expression is of unhandled type.")
                    }
                }

        // Maps each scalar type to its DataTypeInfo, carrying over string max length, decimal
        // precision and scale, and timestamp precision.
        private fun convertToDataTypeInfo(scalarDataType: ScalarDataType) = when (scalarDataType) {
            is ScalarDataType.String -> DataTypeInfo.stringTypeInfo(scalarDataType.maxLength)
            ScalarDataType.UnlimitedString -> DataTypeInfo.longTextTypeInfo()
            ScalarDataType.ByteInteger -> DataTypeInfo.byteTypeInfo()
            ScalarDataType.ShortInteger -> DataTypeInfo.shortTypeInfo()
            ScalarDataType.Integer -> DataTypeInfo.integerTypeInfo()
            ScalarDataType.LongInteger -> DataTypeInfo.longTypeInfo()
            is ScalarDataType.Decimal -> DataTypeInfo.decimalTypeInfo(scalarDataType.precision, scalarDataType.scale)
            ScalarDataType.Boolean -> DataTypeInfo.booleanTypeInfo()
            ScalarDataType.Date -> DataTypeInfo.dateTypeInfo()
            is ScalarDataType.Timestamp -> DataTypeInfo.timestampTypeInfo(scalarDataType.precision)
            ScalarDataType.UUID -> DataTypeInfo.uuidTypeInfo()
            ScalarDataType.Binary -> DataTypeInfo.binaryTypeInfo()
        }
    }

    /**
     * Quoted literals are removed first so text inside quotes is not read as a parameter. The
     * remaining :name tokens not preceded by another colon are checked against the bound names.
     * Example: for "a = :p1 AND b = ':x' AND c::int = :p2" with only p1 bound, ':x' is stripped
     * and ::int does not match, so the unknown set is {:p2}.
     */
    private fun validateNamedParameters(sqlSelect: String, sqlParams: MapSqlParameterSource) {
        val unknownSqlSelectParams = sqlSelect
                .replace(QUOTED_REGEX, "")
                .let { sanitizedSqlSelect ->
                    NAMED_PARAMETER_REGEX.findAll(sanitizedSqlSelect, 0)
                            .map { it.value }
                            .filter { !sqlParams.values.containsKey(it.removePrefix(":")) }
                            .toSet()
                }
        // Reported names keep their leading colon, as matched.
        if (unknownSqlSelectParams.isNotEmpty()) {
            logger.debug("WorkflowSemQLQueryService requireSqlParams - unknown parameters : {}", unknownSqlSelectParams.joinToString())
            throw MissingNamedParametersException(unknownSqlSelectParams)
        }
    }

    private fun buildSqlSelect(
            logicalModel: IModel,
            workflowSemQLModel: WorkflowSemQLModel,
            semQLParser: SemQLModelSemQLParser,
            semQLSelect: SemQLSelect,
            expressionsWithAliasMap: Map<String, String>
    ): String {
        // The dialect comes from a fresh lookup of the data source's database type, converted to
        // its SemQL dialect.
        val semQLDialect = DBMeta.getDBType(dataSource).toSemQlDialect()
        // The base factory maps model attributes to SQL through the workflow model's mapper. The
        // rewrite factory wrapped around it first replaces computed attributes using the model's
        // rewrites, then delegates.
        val modelSqlSelectFactory = SqlMapperSemQLModelSqlSelectFactory(
                workflowSemQLModel.modelSqlMapper,
                semQLParser,
                semQLDialect,
                functionProviderFactory.createFunctionProvider(logicalModel, false)
        )
        val sqlSelectFactory = RewriteComputedAttributeSemQLModelSqlSelectFactory(
                SemQLModelComputedAttributesRewriter(workflowSemQLModel.dataModelAttributesRewrites, semQLParser),
                modelSqlSelectFactory
        )
        // The builder copy keeps the rest of the select and swaps only its expression list for the
        // aliased one, so the generated columns carry the aliases the row mapper reads.
        return sqlSelectFactory.buildSqlSelectFromSemQL(semQLSelect.toBuilder()
                .expressionList(SelectExpressionList.fromExpressionsWithAliasMap(expressionsWithAliasMap))
                .build())
    }

    /**
     * Each expression is parsed against the select's view and its scalar type is computed. The
     * computed logical type wins; otherwise the resolver's default for the expression text is
     * used, otherwise null. The map is keyed by SemQL text, so a repeated expression keeps its
     * last entry.
     */
    private fun buildLogicalDataTypes(selectExpressions: List<SelectExpression>, semQLModelSemQLParser: SemQLModelSemQLParser, semQLSelect: SemQLSelect, resolver: DefaultDataTypeResolver?) =
            selectExpressions.asSequence()
                    .map { selectExpression ->
                        val semQLParsingResult = semQLModelSemQLParser.parseExpression(semQLSelect.view, selectExpression.semQL)
                        val dataTypeInfo = SemQLExpressionScalarDataTypeComputer(DataTypeInfoDataTypeHandler(), attributeExpressionDataTypeProvider).computeScalarDataType(semQLParsingResult)
                        val logicalDataType = dataTypeInfo?.logicalType ?: resolver?.getDefaultDataType(selectExpression.semQL)
                        selectExpression.semQL to logicalDataType
                    }
                    .toMap()

    /**
     * Aliases are positional: the third expression gets C2. A repeated expression keeps the alias
     * of its last occurrence, since toMap keeps the last value.
     */
    private fun buildAliases(selectExpressions: List<SelectExpression>) =
            selectExpressions.mapIndexed { index, selectExpression -> selectExpression.semQL to "C$index" }
                    .toMap()

    /**
     * Conversion is delegated to DataConversionUtil; a null logical type is passed to it as is.
     */
    private fun convertDbValue(dbValue: Any?, logicalDataType: LogicalDataType?, dbType: DBType) = DataConversionUtil.dbToLogical(dbValue, logicalDataType, dbType)

    /**
     * A SqlObject is replaced by its physicalValue when that value is non-null, and is otherwise
     * passed as itself. Every value is then wrapped as a SqlTypedValue of unknown type.
     */
    private fun toSqlTypedValueMap(bindings: Map<String, Any?>) =
            bindings.mapValues { entry ->
                val physicalValue = entry.value.let {
                    when (it) {
                        is SqlObject -> it.physicalValue ?: it
                        else -> it
                    }
                }
                SqlTypedValue.createForUnknownType(physicalValue)
            }

    /**
     * Both patterns are used only by validateNamedParameters.
     */
    companion object {
        /**
         *  Matches <br/>
         *   - tokens starting with a letter, followed by alphanumerics or underscores <br/>
         *   - prefixed by a colon <br/>
         *   - not preceded by a colon <br/>
         *   <br/>
         *  Group1 : the token without its colon
         */
        private val NAMED_PARAMETER_REGEX = Regex("(?<!:):([a-zA-Z][a-zA-Z_0-9]+)")
        /**
         * Matches single-quoted parts, removed before looking for named parameters.
         *
         * eg : doesn't interpret :mygroup inside ':mygroup.val1'
         */
        private val QUOTED_REGEX = Regex("'[^']*'")
    }
}
