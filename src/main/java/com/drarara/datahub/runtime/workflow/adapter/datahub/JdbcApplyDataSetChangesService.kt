/*
 * Applies a set of record changes, computed between an old and a new data set, onto a separate
 * target data set. All of these data sets live in the same SA and SF tables and are told apart by
 * the B_LOADID column. applyChanges runs three phases in a fixed order: it copies the changed
 * columns of modified records from the new load, deletes soft- and hard-deleted records from the
 * target load, then inserts created and soft-deleted records copied from the new load. Each phase
 * resolves the entity's table mapping and attribute-to-column map, builds SQL text with indexed
 * named parameters and runs it through a NamedParameterJdbcTemplate. A data location context must
 * be set before any call.
 */
package com.drarara.datahub.runtime.workflow.adapter.datahub

import com.drarara.commons.sql.meta.DBMeta
import com.drarara.commons.sql.meta.DBType
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.datahub.runtime.workflow.domain.core.DataSetHandle
import com.drarara.datahub.runtime.workflow.domain.datachange.ApplyDataSetChangesService
import com.drarara.datahub.runtime.workflow.domain.datachange.DataChangeSet
import com.drarara.datahub.runtime.workflow.domain.datachange.DataSetChanges
import com.drarara.datahub.runtime.workflow.domain.datachange.EntityAttribute
import com.drarara.datahub.runtime.workflow.domain.datachange.EntityRecordId
import com.drarara.datahub.runtime.workflow.domain.datachange.EntityRecordsQueryService
import com.drarara.datahub.runtime.workflow.domain.datachange.RecordChangeSet
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.mdm.core.domain.DataAccessViewType
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.EntityName
import com.drarara.mdm.core.domain.LoadId
import com.drarara.mdm.datahub.infra.DataAccessModelProvider
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.runtime.model.dataaccess.IView
import com.drarara.mdm.runtime.model.dataaccess.sqlmapping.SqlMappingUtil
import com.drarara.mdm.runtime.model.factory.PhysicalModelFactory
import com.drarara.mdm.runtime.model.logical.IEntity
import com.drarara.mdm.runtime.model.logical.IForeignAttribute
import com.drarara.mdm.runtime.model.physical.IEntityTableMapping
import com.drarara.mdm.runtime.model.physical.IPhysicalModel
import com.drarara.mdm.runtime.model.physical.ITable
import com.drarara.mdm.runtime.model.physical.TableType
import javax.sql.DataSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.dao.DataAccessException
import org.springframework.dao.DuplicateKeyException
import org.springframework.dao.IncorrectUpdateSemanticsDataAccessException
import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate

/**
 * Keeps no state between calls apart from the logger; the template, database type, location name
 * and physical model are all recomputed through getters each time they are read.
 */
class JdbcApplyDataSetChangesService(
        private val dataSource: DataSource,
        private val entityRecordsQueryService: EntityRecordsQueryService,
        private val physicalModelFactory: PhysicalModelFactory,
        private val logicalModelProvider: DataLocationLogicalModelProvider,
        private val dataAccessModelProvider: DataAccessModelProvider
) : ApplyDataSetChangesService {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Built anew on every access instead of being stored, so each statement gets a template made
     * from the data source at that moment.
     */
    private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate
        get() = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)

    /**
     * Looked up from the data source on each access and used only to pick the SQL dialect in
     * buildUpdateStatement.
     */
    private val dbType: DBType
        get() = DBMeta.getDBType(dataSource)

    /**
     * Read from the context holder on each access, so every model and view lookup follows the
     * context in force at call time; a context with no name fails with IllegalArgumentException.
     */
    private val dataLocationName: DataLocationName
        get() = DataLocationName.valueOf(
                DataLocationContextHolder.getContext().dataLocationName
                        ?: throw IllegalArgumentException("Missing data location context")
        )

    /**
     * Rebuilt from the logical model of the current data location on every access, which happens
     * once per entity in each phase.
     */
    private val physicalModel: IPhysicalModel
        get() {
            val logicalDataLocation = logicalModelProvider.getLogicalModel(dataLocationName)
            return physicalModelFactory.createPhysicalModel(logicalDataLocation)
        }

    /**
     * Every phase reads rows from newDataSet's load and writes rows of targetDataSet's load, so
     * the target must be a separate load; oldDataSet is used only in this check.
     */
    override fun applyChanges(dataSetChanges: DataSetChanges, targetDataSet: DataSetHandle) {
        require(dataSetChanges.oldDataSet != targetDataSet) {
            "targetDataSet must be different from dataSetChanges.oldDataSet"
        }
        require(dataSetChanges.newDataSet != targetDataSet) {
            "targetDataSet must be different from dataSetChanges.newDataSet"
        }

        try {

            updateModifiedRecords(
                    dataSetChanges.dataChangeSet,
                    dataSetChanges.newDataSet.loadId,
                    targetDataSet.loadId
            )

            // Deletion runs before copying so that soft-deleted records, which the next phase
            // copies back from the new load, are first removed from the target and then replaced
            // by their new-load version.
            deleteAllDeletedRecords(dataSetChanges.dataChangeSet, targetDataSet.loadId)

            copyCreatedAndSoftDeletedRecords(dataSetChanges.dataChangeSet, dataSetChanges.newDataSet.loadId, targetDataSet.loadId)

        }catch (ex : DataAccessException){
            // A duplicate key or an unexpected row count means the target does not hold the
            // records the changes expect, for example a created record that is already there or a
            // modified record that is missing. These become IllegalArgumentException with the
            // original as cause; other data access errors propagate unchanged.
            if(ex is DuplicateKeyException || ex is JdbcUpdateAffectedIncorrectNumberOfRowsException) {
                throw IllegalArgumentException("dataSetChanges is incompatible with targetDataSet", ex)
            }else{
                throw ex
            }
        }
    }

    /**
     * For each entity, the override-authoring lookup against the new load runs once, not once per
     * record, and each record is then told whether its SF row must be updated as well.
     */
    private fun updateModifiedRecords(dataChangeSet: DataChangeSet, currentLoadId: LoadId, targetLoadId: LoadId) {

        dataChangeSet.modifiedRecords.forEach { (entityName, recordChangeSets) ->
            val entityTableMapping = physicalModel.getEntityTableMapping(entityName)
            val entity = entityTableMapping.entity

            // Only multi-pub entities can have SF rows to keep in step; other entities get an
            // empty set, so their records update SA alone.
            val recordIdsWithOverrideAuthoringType = if (entity.isMultiPub) {
                getRecordIdsWithOverrideAuthoringType(entity, currentLoadId)
            } else {
                setOf<EntityRecordId>()
            }
            recordChangeSets.forEach { recordChangeSet ->
                updateRecord(entityTableMapping, recordChangeSet, currentLoadId, targetLoadId, recordIdsWithOverrideAuthoringType.contains(recordChangeSet.recordId))
            }
        }
    }

    /**
     * Uses the union of the keys of both maps, so an entity listed in only one map is still
     * handled, and merges the ids so each entity gets one delete per table. Example: soft {A:[1]}
     * and hard {A:[2], B:[3]} delete {1,2} for A and {3} for B.
     */
    private fun deleteAllDeletedRecords(dataChangeSet: DataChangeSet, targetLoadId: LoadId) {

        (dataChangeSet.softDeletedRecords + dataChangeSet.hardDeletedRecords).keys.forEach { entityName ->
            val allDeletedRecordIds = dataChangeSet.softDeletedRecords[entityName].orEmpty() + dataChangeSet.hardDeletedRecords[entityName].orEmpty()

            if (allDeletedRecordIds.isNotEmpty()) {
                deleteRecords(entityName, allDeletedRecordIds, targetLoadId)
            }
        }
    }

    private fun copyCreatedAndSoftDeletedRecords(dataChangeSet: DataChangeSet, currentLoadId: LoadId, targetLoadId: LoadId) {

        // Soft-deleted entities are included because their records were just deleted from the
        // target and must be copied back from the new load.
        val combinedEntities = dataChangeSet.createdRecords.keys + dataChangeSet.softDeletedRecords.keys
        combinedEntities.forEach { entityName ->

            val alreadySoftDeletedRecordIds = dataChangeSet.softDeletedRecords[entityName].orEmpty()
            val createdRecordIds = dataChangeSet.createdRecords[entityName].orEmpty()
            // Example: soft {X1} and created {X2} give {X1, X2}, copied in one statement per
            // table. The append-mode flag below depends on the whole change set having no modified
            // records, not on this entity alone.
            val allCreatedRecordIds = alreadySoftDeletedRecordIds + createdRecordIds

            if (allCreatedRecordIds.isNotEmpty()) {
                // Append mode when there are no modified records
                copyRecords(entityName, allCreatedRecordIds, currentLoadId, targetLoadId, dataChangeSet.modifiedRecords.isEmpty())
            }
        }
    }

    /**
     * The SA row is always updated; the SF row is updated only when the caller found the record in
     * the override-authoring set.
     */
    private fun updateRecord(entityTableMapping: IEntityTableMapping, recordChangeSet: RecordChangeSet, currentLoadId: LoadId, targetLoadId: LoadId, recordHasOverrideAuthoringType: Boolean = false) {
        updateTableRecord(recordChangeSet, currentLoadId, targetLoadId, entityTableMapping,  TableType.SA)
        if (recordHasOverrideAuthoringType) {
            updateTableRecord(recordChangeSet, currentLoadId, targetLoadId, entityTableMapping,  TableType.SF)
        }
    }

    private fun deleteRecords(entityName: EntityName, recordIds: Set<EntityRecordId>, loadId: LoadId) {
        if (recordIds.isNotEmpty()) {
            val entityTableMapping = physicalModel.getEntityTableMapping(entityName)
            // The SF subset is looked up before anything is deleted, against the same load that is
            // about to lose these records.
            val recordIdsToDeleteFromSF = sfRecordIds(entityTableMapping, loadId, recordIds)

            // Delete in SA table
            deleteTableRecords(recordIds, loadId, entityTableMapping, TableType.SA)

            // Delete in SF table
            if (recordIdsToDeleteFromSF.isNotEmpty()) {
                deleteTableRecords(recordIdsToDeleteFromSF, loadId, entityTableMapping, TableType.SF)
            }
        }
    }

    /**
     * Returns the ids the query service reports as having override authoring type in the given
     * load, intersected with the requested ids. Example: requested {1,2,3}, reported {2,5} gives
     * {2}. Non-multi-pub entities always get an empty set.
     */
    private fun sfRecordIds(entityTableMapping: IEntityTableMapping, loadId: LoadId, recordIds: Set<EntityRecordId>): Set<EntityRecordId> {

        return if (entityTableMapping.getEntity().isMultiPub) {
            val recordIdsWithOverrideAuthoringType = getRecordIdsWithOverrideAuthoringType(entityTableMapping.getEntity(), loadId)

            recordIds.intersect(recordIdsWithOverrideAuthoringType)

        } else {
            setOf()
        }
    }

    /**
     * Issues one statement of the form delete ... where B_LOADID = :B_LOADID and (ID = :ID0 or ID
     * = :ID1 ...). The deleted count is only logged and never checked, so absent records are not
     * an error here.
     */
    private fun deleteTableRecords(recordIds: Set<EntityRecordId>, loadId: LoadId, entityTableMapping: IEntityTableMapping, tableType: TableType) {
        val entityTable = entityTableMapping.getTable(tableType)
        val entityAttributeColumnNameMap = entityAttributeColumnNameMap(entityTableMapping)

        val recordIdBindings = getBindings(recordIds, entityAttributeColumnNameMap)
        val recordIdSqlCondition = getSqlCondition(recordIds, entityAttributeColumnNameMap)
        val sqlStatement = buildDeleteStatement(entityTable, recordIdSqlCondition)
        val bindings = recordIdBindings + ("B_LOADID" to loadId.longValue())
        val deleted = doUpdate(sqlStatement, bindings)

        logger.debug("Entity '{}': deleted {} '{}' record(s) with {}={} and recordIds {}",
                entityTableMapping.entity.name, deleted, entityTable.tableName, "B_LOADID", loadId.longValue(), recordIds)
    }

    private fun copyRecords(entityName: EntityName, recordIds: Set<EntityRecordId>, fromLoadId: LoadId, toLoadId: LoadId,  appendMode:Boolean = false) {
        if (recordIds.isNotEmpty()) {

            val entityTableMapping = physicalModel.getEntityTableMapping(entityName)
            // SF ids are taken from the source load, because that is where the rows being copied
            // exist.
            val recordIdsToCopyToSF = sfRecordIds(entityTableMapping, fromLoadId, recordIds)

            // Copy into SA table
            insertRecordsFromSelect(entityTableMapping, fromLoadId, toLoadId, recordIds, TableType.SA, appendMode)
            // Copy into SF table
            if (recordIdsToCopyToSF.isNotEmpty()){
                insertRecordsFromSelect(entityTableMapping, fromLoadId, toLoadId, recordIdsToCopyToSF, TableType.SF, appendMode)
            }
        }
    }

    /**
     * Copies only the changed columns of one record from the current load's row to the target
     * load's row in the given table. Exactly one row must be affected; otherwise
     * JdbcUpdateAffectedIncorrectNumberOfRowsException is thrown, which applyChanges turns into
     * IllegalArgumentException.
     */
    private fun updateTableRecord(recordChangeSet: RecordChangeSet, currentLoadId: LoadId, targetLoadId: LoadId, entityTableMapping : IEntityTableMapping, tableType: TableType) {

        val entityTable = entityTableMapping.getTable(tableType)
        val entityAttributeColumnNameMap = entityAttributeColumnNameMap(entityTableMapping)

        // Changed column names
        val changedUserColumnNames = entityAttributeColumnNameMap
            .filterKeys { recordChangeSet.changedAttributes.containsKey(it) }
            .map { (entityAttribute, columnName) ->
                if (tableType == TableType.SF && entityAttribute.isForeignAttribute) {
                    columnName.removeSaForeignKeyPrefix() // SA and SF FK column names are different
                } else columnName
            }
            .toSet()

        val sqlStatement = buildUpdateStatement(entityTable, changedUserColumnNames, recordChangeSet.recordId, entityAttributeColumnNameMap)
        // The statements use the load ids as FROM_LOAD_ID and TO_LOAD_ID, and the id columns as
        // parameters with index 0, matching the conditions built by buildUpdateStatement.
        val loadIdBinding = mapOf(FROM_LOAD_ID to currentLoadId.longValue(), TO_LOAD_ID to targetLoadId.longValue())
        val recordIdBindings = getBindings(recordChangeSet.recordId, entityAttributeColumnNameMap)
        val bindings = recordIdBindings + loadIdBinding
        val updated = doUpdate(sqlStatement, bindings)

        if (updated != 1) throw JdbcUpdateAffectedIncorrectNumberOfRowsException(
            "$sqlStatement (bindings: $bindings)", 1, updated
        )

        logger.debug(
            "Entity '{}': updated '{}' record columns {} where {}={} and recordId {}",
            entityTableMapping.entity.name,
            entityTable.tableName, changedUserColumnNames.joinToString(), "B_LOADID", targetLoadId.longValue(), recordChangeSet.recordId
        )

        // Update B_UPDATOR & B_UPDDATE columns
        if (tableType == TableType.SA){
            // Audit columns are carried over only on SA, and only after the data columns have been
            // updated successfully.
            updateTableRecordAuditingFields(recordChangeSet.recordId, currentLoadId, targetLoadId, entityTableMapping, entityAttributeColumnNameMap)
        }
    }

    /**
     * Maps each attribute of the entity's SA4L view that has a table column to that column's name.
     * The key holds the attribute name and whether it is a foreign attribute, which is how record
     * id entries and changed attributes are matched to columns. The map is rebuilt on every call.
     */
    private fun entityAttributeColumnNameMap(entityTableMapping: IEntityTableMapping): Map<EntityAttribute, String> {

        val entityName = entityTableMapping.entity.entityName
        val attributes = entityView(entityName).attributes
        return attributes.filter(SqlMappingUtil::hasTableColumn).map {
            EntityAttribute(it.name, it.attribute is IForeignAttribute) to SqlMappingUtil.tableColumn(it)
        }.toMap()
    }


    /**
     * Reads B_UPDATOR and B_UPDDATE from the record's row in the current load. It writes them into
     * the target load's row only when the target's B_UPDDATE is older or null, so the target keeps
     * the later of the two audit stamps.
     */
    private fun updateTableRecordAuditingFields(recordId: EntityRecordId, currentLoadId: LoadId, targetLoadId: LoadId, entityTableMapping: IEntityTableMapping, entityAttributeColumnNameMap: Map<EntityAttribute, String>) {

        val entityTable = entityTableMapping.getTable(TableType.SA)

        val tableName = entityTable.tableName
        // queryForMap expects exactly one row; a missing or duplicated source row raises a data
        // access exception that applyChanges passes on unchanged.
        val currentAuditFieldValueMap = getAuditFieldValueMap(currentLoadId, recordId, tableName, entityAttributeColumnNameMap)
        val sqlStatement = buildUpdateAuditFieldsStatement(entityTable, recordId, entityAttributeColumnNameMap)
        val bindings =
                getBindings(recordId, entityAttributeColumnNameMap) + mapOf("B_LOADID" to targetLoadId.longValue(),
                        "B_UPDATOR" to currentAuditFieldValueMap["B_UPDATOR"],
                        "B_UPDDATE" to currentAuditFieldValueMap["B_UPDDATE"])
        val updated = doUpdate(sqlStatement, bindings)

        when (updated) {
            // Zero rows is expected when the target's B_UPDDATE is already equal to or later than
            // the source's.
            0 -> logger.debug(
                    "Entity '{}': audit fields unchanged for '{}' where {}={} and recordId {}",
                    entityTableMapping.entity.name,
                    entityTable.tableName, "B_LOADID", targetLoadId.longValue(),
                    recordId
            )
            1 -> logger.debug(
                    "Entity '{}': updated '{}' auditing fields where {}={} and recordId {}",
                    entityTableMapping.entity.name,
                    entityTable.tableName, "B_LOADID", targetLoadId.longValue(),
                    recordId
            )
            else -> throw IncorrectUpdateSemanticsDataAccessException("Updated more than 1 row: $sqlStatement (bindings: $bindings)")
        }
    }

    /**
     * Spring returns the row as a case-insensitive map, so the lookups by B_UPDATOR and B_UPDDATE
     * work whatever case the driver uses for column labels.
     */
    private fun getAuditFieldValueMap(loadId: LoadId, recordId: EntityRecordId, tableName: String, entityAttributeColumnNameMap: Map<EntityAttribute, String>): Map<String, Any?> =
            namedParameterJdbcTemplate.queryForMap(
                    """
        select B_UPDATOR, B_UPDDATE
        from $tableName
        where B_LOADID = :B_LOADID
          and ${getSqlCondition(recordId, entityAttributeColumnNameMap)}
        """.trimIndent(),
                    mapOf("B_LOADID" to loadId.longValue()) + getBindings(recordId, entityAttributeColumnNameMap)
            )

    /**
     * Builds insert into T (B_LOADID, cols) select :TO_LOAD_ID, cols from T src where B_LOADID =
     * :FROM_LOAD_ID, skipping rows already in the target load. Without append mode, the select is
     * further limited to the given ids. recordIds must not be empty, because first() is called on
     * it; both callers check for that.
     */
    private fun insertRecordsFromSelect(entityTableMapping: IEntityTableMapping, fromLoadId: LoadId, toLoadId: LoadId, recordIds: Collection<EntityRecordId>, tableType: TableType, appendMode: Boolean = false) {

        val entityTable = entityTableMapping.getTable(tableType)
        val entityAttributeColumnNameMap = entityAttributeColumnNameMap(entityTableMapping)

        val loadIdBindings = mapOf(FROM_LOAD_ID to fromLoadId.longValue(), TO_LOAD_ID to toLoadId.longValue())
        // The subquery correlates on the id columns only, not on the id values, so it works for
        // every source row as long as all ids share the same columns.
        val notExistsCondition = getNotExistsCondition(recordIds.first(), entityTable, entityAttributeColumnNameMap) // record id columns taken from the first record id

        val sqlStatement = if (appendMode) {
            buildInsertIntoSelectStatement(entityTable, notExistsCondition)

        } else {
            val recordIdSqlCondition = getSqlCondition(recordIds, entityAttributeColumnNameMap)

            buildInsertIntoSelectStatement(entityTable, notExistsCondition, recordIdSqlCondition)

        }
        val bindings = if (appendMode) {
            loadIdBindings
        } else {
            loadIdBindings + getBindings(recordIds, entityAttributeColumnNameMap)
        }
        val inserted = doUpdate(sqlStatement, bindings)


        // Only a shortfall is an error. Example: with 3 ids outside append mode, if 2 already
        // exist in the target, 1 row is inserted and the exception is thrown. In append mode,
        // every source row missing from the target is copied, so inserting more than 3 rows
        // passes.
        if (inserted < recordIds.size) throw JdbcUpdateAffectedIncorrectNumberOfRowsException(
                "$sqlStatement (bindings: $bindings)", recordIds.size, inserted
        )

        logger.debug("Entity '{}': inserted {} '{}' record(s) with {}={} and recordIds {}",
                entityTableMapping.entity.name, inserted, entityTable.tableName, "B_LOADID", toLoadId.longValue(), recordIds)
    }

    /**
     * Produces a correlated not exists on the same table. Example: an id with column ID gives not
     * exists(select 1 from T dest where dest.ID = src.ID and dest.B_LOADID = :TO_LOAD_ID).
     */
    private fun getNotExistsCondition(recordId: EntityRecordId, entityTable: ITable, entityAttributeColumnNameMap: Map<EntityAttribute, String>): String {
        val parentAlias = "src"
        val destAlias = "dest"

        val recordIdCondition = recordId.value.entries.joinToString(" and ") {
            val columnName = entityAttributeColumnNameMap[it.key]
            "$destAlias.$columnName = $parentAlias.$columnName"
        }

        return """not exists(
            |       select 1 from ${entityTable.tableName} $destAlias 
            |       where $recordIdCondition
            |       and $destAlias.B_LOADID = :$TO_LOAD_ID
            |     )
            |
            """.trimMargin()

    }


    /**
     * Returns the affected row count from the template; trace logging happens only after the
     * statement succeeds, so a failing statement is not traced here.
     */
    private fun doUpdate(sqlStatement: String, bindings: Map<String, Any?>): Int {
        val update = namedParameterJdbcTemplate.update(sqlStatement, bindings)

        if (logger.isTraceEnabled) {
            logger.trace("sqlStatement: $sqlStatement")
            logger.trace("bindings: $bindings")
        }
        return update
    }

    private fun getRecordIdsWithOverrideAuthoringType(entity: IEntity, loadId: LoadId): Set<EntityRecordId> {
        return entityRecordsQueryService.querySaEntityRecordIdsWithOverrideAuthoringType(entity, DataSetHandle(loadId))
    }

    private fun buildDeleteStatement(table: ITable, recordIdSqlCondition: String): String {

        return """
        delete 
        from ${table.tableName} 
        where B_LOADID = :B_LOADID
          and $recordIdSqlCondition
        """.trimIndent()
    }

    /**
     * Each dialect updates the target load's row of the record with the same-named columns from
     * the source load's row. Example for the default branch, with columns NAME and CITY and id
     * column ID: update T set (NAME, CITY) = (select NAME, CITY from T where B_LOADID =
     * :FROM_LOAD_ID and ID = :ID0) where B_LOADID = :TO_LOAD_ID and ID = :ID0.
     */
    private fun buildUpdateStatement(table: ITable, changedUserColumnNames: Collection<String>, recordId: EntityRecordId, entityAttributeColumnNameMap: Map<EntityAttribute, String>): String =
            when (dbType) {
                DBType.SQLSERVER -> {

                    // The alias includes its dot, giving TARGET.ID = :ID0 and SRC.ID = :ID0, which
                    // bind the same parameter on both sides of the join.
                    val targetRecordIdSqlCondition = getSqlCondition(recordId, entityAttributeColumnNameMap, tableAlias = "TARGET.")
                    val sourceRecordIdSqlCondition = getSqlCondition(recordId, entityAttributeColumnNameMap, tableAlias = "SRC.")

                    val updateUserColumns = changedUserColumnNames.joinToString(separator = ", ") {
                        "TARGET.$it = SRC.$it"
                    }

                    """
            update TARGET
            set $updateUserColumns
            from ${table.tableName} SRC
            inner join ${table.tableName} TARGET
                on $targetRecordIdSqlCondition
                and TARGET.B_LOADID = :$TO_LOAD_ID
            where SRC.B_LOADID = :$FROM_LOAD_ID
              and $sourceRecordIdSqlCondition
            """.trimIndent()

                }
                DBType.SNOWFLAKE -> {
                    // The same unqualified id condition is used both inside the SRC subquery and
                    // in the outer where, each time bound to the same parameters.
                    val recordIdSqlCondition = getSqlCondition(recordId, entityAttributeColumnNameMap)

                    val updateUserColumns = changedUserColumnNames.joinToString(separator = ", ") { "$it = SRC.$it" }
                    val selectUserColumns =  changedUserColumnNames.joinToString(separator = ", ")

                    """
            update ${table.tableName}
            set $updateUserColumns
            from ( select $selectUserColumns from ${table.tableName}
                where B_LOADID = :$FROM_LOAD_ID and $recordIdSqlCondition ) SRC
            where B_LOADID = :$TO_LOAD_ID
            and $recordIdSqlCondition
            """.trimIndent()

                }
                else -> {

                    val recordIdSqlCondition = getSqlCondition(recordId, entityAttributeColumnNameMap)

                    // The same column list serves as both the assignment target and the select
                    // list, so the columns pair up by position.
                    val updateUserColumns = changedUserColumnNames.joinToString(separator = ", ") //NB same as select

                    """
            update ${table.tableName}
            set ($updateUserColumns) =
             (select $updateUserColumns from ${table.tableName} where B_LOADID = :$FROM_LOAD_ID and $recordIdSqlCondition)
            where B_LOADID = :$TO_LOAD_ID
              and $recordIdSqlCondition
            """.trimIndent()

                }
            }

    /**
     * The B_UPDDATE guard makes this a no-op when the target's stamp is not older, which is why
     * zero updated rows is not treated as an error.
     */
    private fun buildUpdateAuditFieldsStatement(table: ITable, recordId: EntityRecordId, entityAttributeColumnNameMap: Map<EntityAttribute, String>): String {

        return """
        update ${table.tableName}
        set B_UPDATOR = :B_UPDATOR,
            B_UPDDATE = :B_UPDDATE
        where B_LOADID = :B_LOADID
          and ${getSqlCondition(recordId, entityAttributeColumnNameMap)}
          and (B_UPDDATE < :B_UPDDATE or B_UPDDATE is null)
        """.trimIndent()
    }

    /**
     * B_LOADID is set to the target load while every other column is copied unchanged. With no id
     * condition, as in append mode, the extra condition is empty, so all source-load rows absent
     * from the target are inserted.
     */
    private fun buildInsertIntoSelectStatement(table: ITable, notExistsCondition: String, recordIdSqlCondition: String? = null): String {
        val columns = getColumnsExceptLoadId(table)

        val tableName = table.tableName
        val extraCondition = if (recordIdSqlCondition != null) " and $recordIdSqlCondition" else ""
        return """
        insert into $tableName (B_LOADID, $columns)
        select :$TO_LOAD_ID, $columns
        from $tableName src
        where B_LOADID = :$FROM_LOAD_ID
          and $notExistsCondition
          $extraCondition
        """.trimIndent()
    }

    /**
     * Indexes each id by its position so the parameter names stay unique across ids. Example:
     * [{ID:7}, {ID:9}] gives {ID0:7, ID1:9}, matching the names that getSqlCondition writes for
     * the same list.
     */
    private fun getBindings(recordIds: Collection<EntityRecordId>, entityAttributeColumnNameMap: Map<EntityAttribute, String>): Map<String, Any?> {
        val bindings = mutableMapOf<String, Any?>()

        recordIds.forEachIndexed { index, item ->
            bindings.putAll(getBindings(item, entityAttributeColumnNameMap, index))
        }

        return bindings
    }

    /**
     * The parameter name is the column name followed by the index, for example ID0; it must match
     * the form used in getSqlCondition.
     */
    private fun getBindings(recordId: EntityRecordId, entityAttributeColumnNameMap: Map<EntityAttribute, String>, index: Int = 0): Map<String, Any?> {
        return recordId.value.entries.map {
            "${entityAttributeColumnNameMap[it.key]}$index" to it.value
        }.toMap()
    }

    /**
     * Example: [{ID:7}, {ID:9}] gives (ID = :ID0 or ID = :ID1). For multi-column ids, each group
     * is joined with and, which binds tighter than or. The parentheses keep the whole disjunction
     * together when it is combined with the B_LOADID condition.
     */
    private fun getSqlCondition(recordIds: Collection<EntityRecordId>, entityAttributeColumnNameMap: Map<EntityAttribute, String>): String {
        return recordIds.mapIndexed { index, item ->
            getSqlCondition(item, entityAttributeColumnNameMap, index)
        }.joinToString(separator = " or ", prefix = "(", postfix = ")")

    }

    private fun getSqlCondition(recordId: EntityRecordId, entityAttributeColumnNameMap: Map<EntityAttribute, String>, index: Int = 0, tableAlias: String = ""): String {
        return recordId.value.entries.map {
            val columnName = entityAttributeColumnNameMap[it.key]
            "$tableAlias$columnName = :$columnName$index"
        }.joinToString(" and ")
    }

    /**
     * Keeps the table's column order; the same string is used for both the insert list and the
     * select list, so the values line up.
     */
    private fun getColumnsExceptLoadId(table: ITable): String {
        return table.columns.filter { it.columnName != "B_LOADID" }
                .joinToString(separator = ", ") { it.columnName }
    }

    /**
     * Always uses the SA4L view, even when the statement targets the SF table.
     */
    private fun entityView(entityName: EntityName): IView =
            dataAccessModelProvider.getDataModel(dataLocationName)
                    .getView(entityName, DataAccessViewType.SA4L)


    /**
     * Removes at most one of the prefixes FP_, FS_ or F_. Example: FP_COUNTRY gives COUNTRY, while
     * a name without any of these prefixes is returned unchanged.
     */
    private fun String.removeSaForeignKeyPrefix() =
        if (this.startsWith("FP_")) {
            this.removePrefix("FP_")
        } else if (this.startsWith("FS_")) {
            this.removePrefix("FS_")
        } else if (this.startsWith("F_")) {
            this.removePrefix("F_")
        } else {
            this
        }

    companion object {
        /**
         * Named-parameter names for the source and target load ids in the update and insert
         * statements; delete and audit statements bind B_LOADID instead.
         */
        private const val FROM_LOAD_ID = "FROM_LOAD_ID"
        private const val TO_LOAD_ID = "TO_LOAD_ID"
        private const val SOURCE_ALIAS = "SRC"
        private const val TARGET_ALIAS = "TARGET"
    }

}
