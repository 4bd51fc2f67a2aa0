// Stand-in for the platform's entity table layout: which SA_/SF_/SD_/GD_/GX_ tables an entity gets,
// their built-in and user columns with their PostgreSQL types, and the built-in attributes read from
// them. Shared by the host physical model factory, data-access views and data hub services.
package com.drarara.mdm.runtime.model.factory

import com.drarara.mdm.runtime.model.builtin.IBuiltInColumnAttribute
import com.drarara.mdm.runtime.model.common.DataTypeInfo
import com.drarara.mdm.runtime.model.common.IColumnAttribute
import com.drarara.mdm.runtime.model.common.LogicalDataType
import com.drarara.mdm.runtime.model.dbschema.datatype.PhysicalDataType
import com.drarara.mdm.runtime.model.logical.IAtomicAttribute
import com.drarara.mdm.runtime.model.logical.IComplexAttribute
import com.drarara.mdm.runtime.model.logical.IEntity
import com.drarara.mdm.runtime.model.logical.IForeignAttribute
import com.drarara.mdm.runtime.model.logical.ILov
import com.drarara.mdm.runtime.model.physical.IColumn
import com.drarara.mdm.runtime.model.physical.ITable
import com.drarara.mdm.runtime.model.physical.TableType

/** A physical column with its PostgreSQL type. */
internal class HostColumn(override val columnName: String, val sqlType: String, val notNull: Boolean = false) : IColumn {
    override fun toString(): String = "$columnName $sqlType"
}

/** A physical table, its columns (B_LOADID included where it has one) and its primary key columns. */
internal class HostTable(
    override val tableName: String,
    override val columns: List<HostColumn>,
    val keyColumns: List<String>
) : ITable {
    override fun toString(): String = "Table[$tableName]"
}

/** A built-in attribute of the entity views (LoadID, BatchID, ...), read from a B_ column. */
internal class HostBuiltInColumnAttribute(
    override val name: String,
    override val physicalName: String,
    override val logicalType: LogicalDataType,
    override val physicalType: PhysicalDataType,
    override val length: Int? = null,
    override val precision: Int? = null,
    override val scale: Int? = null
) : IBuiltInColumnAttribute {
    override val isMultiValued: Boolean get() = false
    override val lov: ILov? get() = null
    override val userDefinedTypeName: String? get() = null
    override val valueSeparator: String? get() = null
    override val dataTypeInfo: DataTypeInfo
        get() = DataTypeInfo(logicalType, length = length, precision = precision, scale = scale)

    override fun toString(): String = "BuiltIn[$name -> $physicalName]"
}

internal object HostEntityTables {

    const val LOAD_ID_COLUMN = "B_LOADID"

    private fun number(name: String, column: String) =
        HostBuiltInColumnAttribute(name, column, LogicalDataType.LONG_INTEGER, PhysicalDataType.NUMBER, precision = 38, scale = 0)

    private fun string(name: String, column: String, length: Int) =
        HostBuiltInColumnAttribute(name, column, LogicalDataType.STRING, PhysicalDataType.VARCHAR, length = length)

    private fun timestamp(name: String, column: String) =
        HostBuiltInColumnAttribute(name, column, LogicalDataType.TIMESTAMP, PhysicalDataType.TIMESTAMP, precision = 6)

    private fun boolean(name: String, column: String) =
        HostBuiltInColumnAttribute(name, column, LogicalDataType.BOOLEAN, PhysicalDataType.BOOLEAN)

    val LOAD_ID = number("LoadID", "B_LOADID")
    val CLASS_NAME = string("ClassName", "B_CLASSNAME", 128)
    val BATCH_ID = number("BatchID", "B_BATCHID")
    val BATCH_DATE = timestamp("BatchDate", "B_SUBMITDATE")
    val BATCH_SUBMITTER = string("BatchSubmitter", "B_SUBMITTER", 128)
    val CREATION_DATE = timestamp("CreationDate", "B_CREDATE")
    val UPDATE_DATE = timestamp("UpdateDate", "B_UPDDATE")
    val CREATOR = string("Creator", "B_CREATOR", 128)
    val UPDATOR = string("Updator", "B_UPDATOR", 128)
    val ORIGINAL_BATCH_ID = number("OriginalBatchID", "B_ORIGINALBATCHID")
    val ERROR_STATUS = string("ErrorStatus", "B_ERROR_STATUS", 30)
    val OPERATION_ID = string("OperationID", "B_OPERATIONID", 128)
    val DELETE_TYPE = string("DeleteType", "B_DELETETYPE", 30)
    val DELETE_AUTHOR = string("DeleteAuthor", "B_DELETEAUTHOR", 128)
    val DELETE_DATE = timestamp("DeleteDate", "B_DELETEDATE")
    val DELETE_OPERATION = string("DeleteOperation", "B_DELETEOPERATION", 128)
    val DELETE_PATH = string("DeletePath", "B_DELETEPATH", 4000)
    val AUTHORING_TYPE = string("AuthoringType", "B_AUTHORINGTYPE", 30)
    val GOLDEN_TYPE = string("GoldenType", "B_GOLDENTYPE", 30)
    val MASTERS_COUNT = number("MastersCount", "B_MASTERSCOUNT")
    val HAS_OVERRIDE = boolean("HasOverride", "B_HASOVERRIDE")
    val FUZZY_GOLDEN = listOf(
        boolean("IsConfirmed", "B_ISCONFIRMED"),
        number("ConfidenceScore", "B_CONFSCORE"),
        string("ConfidenceScoreType", "B_CONFSCORETYPE", 30),
        string("ConfirmationStatus", "B_CONFIRMATIONSTATUS", 30),
        boolean("HasSuggestedMerge", "B_HASSUGGMERGE"),
        number("SuggestedMergeID", "B_SUGGMERGEID"),
        number("SuggestedMergeConfidenceScore", "B_SUGGMERGECONFSCORE"),
        string("SuggestedMergeConfidenceScoreType", "B_SUGGMERGECONFSCORETYPE", 30),
        number("SuggestedMergeMastersCount", "B_SUGGMERGEMASTERSCOUNT")
    )

    val AUDITING = listOf(CREATION_DATE, UPDATE_DATE, CREATOR, UPDATOR)
    val DELETE = listOf(DELETE_TYPE, DELETE_AUTHOR, DELETE_DATE, DELETE_OPERATION, DELETE_PATH)

    /** Built-in attributes with a column in the SA table, LoadID first. */
    fun saBuiltIns(entity: IEntity): List<HostBuiltInColumnAttribute> =
        listOf(LOAD_ID, CLASS_NAME, BATCH_ID, BATCH_DATE, BATCH_SUBMITTER) + AUDITING +
            listOf(ORIGINAL_BATCH_ID, ERROR_STATUS, OPERATION_ID) + DELETE +
            (if (entity.isMultiPub) listOf(AUTHORING_TYPE) else emptyList())

    /** Built-in attributes with a column in the GD table. */
    fun gdBuiltIns(entity: IEntity): List<HostBuiltInColumnAttribute> =
        listOf(CLASS_NAME, BATCH_ID) + AUDITING +
            (if (entity.isFuzzyMatched || entity.isIdMatched) listOf(MASTERS_COUNT, ERROR_STATUS, HAS_OVERRIDE) else emptyList()) +
            (if (entity.isMultiPub) listOf(GOLDEN_TYPE) else emptyList()) +
            (if (entity.isFuzzyMatched) FUZZY_GOLDEN else emptyList())

    fun tableName(type: TableType, entity: IEntity): String = type.name + "_" + entity.physicalName

    fun pkColumnName(entity: IEntity): String = entity.pkAttribute.physicalName

    fun fkColumnName(foreignAttribute: IForeignAttribute): String = "F_" + foreignAttribute.toRolePhysicalName

    fun fkPublisherColumnName(foreignAttribute: IForeignAttribute): String = "FP_" + foreignAttribute.toRolePhysicalName

    fun fkSourceColumnName(foreignAttribute: IForeignAttribute): String = "FS_" + foreignAttribute.toRolePhysicalName

    /** The entity's foreign attributes, one per reference it holds. */
    fun foreignAttributes(entity: IEntity): List<IForeignAttribute> = entity.referencedRefs.map { it.foreignAttribute }

    /** Plain user attributes other than the primary key. */
    fun atomicAttributes(entity: IEntity): List<IAtomicAttribute> =
        entity.attributes.filterIsInstance<IAtomicAttribute>().filter { it.physicalName != entity.pkAttribute.physicalName }

    fun complexAttributes(entity: IEntity): List<IComplexAttribute> = entity.attributes.filterIsInstance<IComplexAttribute>()

    /**
     * The user data columns of the SA and GD tables, after the primary key: plain attributes, the
     * sub-attributes of complex attributes, then F_<role> per reference (with FP_/FS_ when the
     * referenced entity is fuzzy matched).
     */
    fun userColumns(entity: IEntity): List<HostColumn> =
        atomicAttributes(entity).map { HostColumn(it.physicalName, sqlType(it)) } +
            complexAttributes(entity).flatMap { complex -> complex.complexAtomicAttributes.map { HostColumn(it.physicalName, sqlType(it)) } } +
            foreignAttributes(entity).flatMap { foreignAttribute ->
                listOf(HostColumn(fkColumnName(foreignAttribute), sqlType(foreignAttribute.referencedPKAttribute))) +
                    if (foreignAttribute.toEntity.isFuzzyMatched) {
                        listOf(
                            HostColumn(fkPublisherColumnName(foreignAttribute), "varchar(30)"),
                            HostColumn(fkSourceColumnName(foreignAttribute), "varchar(128)")
                        )
                    } else {
                        emptyList()
                    }
            }

    private fun pkColumn(entity: IEntity) = HostColumn(pkColumnName(entity), sqlType(entity.pkAttribute), notNull = true)

    private fun loadIdColumn() = HostColumn(LOAD_ID_COLUMN, sqlType(LOAD_ID), notNull = true)

    private fun builtInColumns(builtIns: List<HostBuiltInColumnAttribute>) =
        builtIns.filter { it != LOAD_ID }.map { HostColumn(it.physicalName, sqlType(it)) }

    /** SA: one copy of each record per load, unique on (B_LOADID, pk). */
    fun saTable(entity: IEntity): HostTable = HostTable(
        tableName(TableType.SA, entity),
        listOf(loadIdColumn(), pkColumn(entity)) + builtInColumns(saBuiltIns(entity)) +
            HostColumn("B_COPIEDFROM", sqlType(entity.pkAttribute)) + userColumns(entity),
        listOf(LOAD_ID_COLUMN, pkColumnName(entity))
    )

    /** SF (multi-publisher entities): like SA, with the foreign key columns named without F_/FP_/FS_. */
    fun sfTable(entity: IEntity): HostTable = HostTable(
        tableName(TableType.SF, entity),
        listOf(loadIdColumn(), pkColumn(entity)) + builtInColumns(listOf(CLASS_NAME) + AUDITING) +
            userColumns(entity).filterNot { it.columnName.startsWith("FP_") || it.columnName.startsWith("FS_") }
                .map { if (it.columnName.startsWith("F_")) HostColumn(it.columnName.removePrefix("F_"), it.sqlType) else it },
        listOf(LOAD_ID_COLUMN, pkColumnName(entity))
    )

    /** SD: the deleted source records of a load. */
    fun sdTable(entity: IEntity): HostTable = HostTable(
        tableName(TableType.SD, entity),
        listOf(loadIdColumn(), pkColumn(entity)) + builtInColumns(listOf(CLASS_NAME) + DELETE),
        listOf(LOAD_ID_COLUMN, pkColumnName(entity))
    )

    /** GD: the golden records, one per primary key. */
    fun gdTable(entity: IEntity): HostTable = HostTable(
        tableName(TableType.GD, entity),
        listOf(pkColumn(entity)) + builtInColumns(gdBuiltIns(entity)) + userColumns(entity),
        listOf(pkColumnName(entity))
    )

    /** GX: the soft-deleted golden records, with the GD columns and the delete columns. */
    fun gxTable(entity: IEntity): HostTable = HostTable(
        tableName(TableType.GX, entity),
        gdTable(entity).columns + builtInColumns(DELETE),
        listOf(pkColumnName(entity))
    )

    fun tables(entity: IEntity): Map<TableType, HostTable> {
        val tables = linkedMapOf(TableType.SA to saTable(entity))
        if (entity.isMultiPub) {
            tables[TableType.SF] = sfTable(entity)
        }
        tables[TableType.SD] = sdTable(entity)
        tables[TableType.GD] = gdTable(entity)
        tables[TableType.GX] = gxTable(entity)
        return tables
    }

    /** The PostgreSQL type of an attribute's column, from its physical type and sizes. */
    fun sqlType(attribute: IColumnAttribute): String = when (attribute.physicalType) {
        PhysicalDataType.NUMBER -> when {
            attribute.precision != null -> "numeric(${attribute.precision},${attribute.scale ?: 0})"
            else -> when (attribute.logicalType) {
                LogicalDataType.BYTE_INTEGER -> "numeric(3,0)"
                LogicalDataType.SHORT_INTEGER -> "numeric(5,0)"
                LogicalDataType.INTEGER -> "numeric(10,0)"
                LogicalDataType.LONG_INTEGER -> "numeric(19,0)"
                else -> "numeric"
            }
        }
        PhysicalDataType.VARCHAR -> attribute.length?.let { "varchar($it)" } ?: "varchar"
        PhysicalDataType.CLOB -> "text"
        PhysicalDataType.BLOB -> "bytea"
        PhysicalDataType.DATE -> "date"
        PhysicalDataType.TIMESTAMP -> "timestamp(${minOf(attribute.precision ?: 6, 6)})"
        PhysicalDataType.BOOLEAN -> "boolean"
        PhysicalDataType.UUID -> "uuid"
    }
}
