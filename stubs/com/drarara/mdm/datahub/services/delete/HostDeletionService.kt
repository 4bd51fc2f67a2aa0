// Stand-in for the platform's DeletionService: marks the records a delete scope selects in its load (SA_
// rows) as deleted, soft or hard; the golden records are deleted when the load is submitted.
package com.drarara.mdm.datahub.services.delete

import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.mdm.core.domain.DataAccessViewType
import com.drarara.mdm.datahub.dataaccess.HostEntityViews
import com.drarara.mdm.datahub.infra.DataLocationDataSourceProvider
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.runtime.model.factory.HostEntityTables
import com.drarara.mdm.runtime.model.physical.TableType
import org.slf4j.LoggerFactory
import java.sql.Timestamp
import java.util.UUID

/**
 * The selection is SemQL on the entity's SA4L view. Among the rows of the scope's load it selects,
 * those not yet marked get B_DELETETYPE (the delete type name), B_DELETEAUTHOR, B_DELETEDATE, a new
 * B_DELETEOPERATION and B_DELETEPATH (the entity name). When the load is submitted, a soft delete moves
 * the golden record to GX_ (restorable) and a hard delete removes it. Runs in the caller's transaction
 * when it has one on the data location's data source.
 */
class HostDeletionService(
    private val dataSourceProvider: DataLocationDataSourceProvider,
    private val logicalModelProvider: DataLocationLogicalModelProvider
) : DeletionService {

    private val logger = LoggerFactory.getLogger(javaClass)

    override fun markForDeletion(scope: DeleteScope, type: DeleteType, author: String) {
        if (scope.recordType != DeleteScope.RecordType.GOLDEN) {
            throw UnsupportedOperationException("Only golden records can be deleted (not ${scope.recordType})")
        }
        val dataSource = dataSourceProvider.getDataSource(scope.dataLocation)
        val views = HostEntityViews.of(logicalModelProvider.getLogicalModel(scope.dataLocation))
        val entity = views.entity(scope.entity)
        val (selectSql, parameters) = views.selectSql(scope.entity, DataAccessViewType.SA4L, emptyList(), scope.selection, dataSource)

        val pk = HostEntityTables.pkColumnName(entity)
        val sql = """
            update ${HostEntityTables.tableName(TableType.SA, entity)}
            set B_DELETETYPE = :DH_DELETE_TYPE, B_DELETEAUTHOR = :DH_DELETE_AUTHOR, B_DELETEDATE = :DH_DELETE_DATE,
                B_DELETEOPERATION = :DH_DELETE_OPERATION, B_DELETEPATH = :DH_DELETE_PATH
            where B_LOADID = :DH_LOAD_ID
              and B_DELETEOPERATION is null
              and ($pk, B_LOADID) in (select Q.C0, Q.C1 from (
            $selectSql
              ) Q)
            """.trimIndent()
        val operation = UUID.randomUUID().toString()
        parameters.addValue("DH_DELETE_TYPE", type.name)
        parameters.addValue("DH_DELETE_AUTHOR", author)
        parameters.addValue("DH_DELETE_DATE", Timestamp(System.currentTimeMillis()))
        parameters.addValue("DH_DELETE_OPERATION", operation)
        parameters.addValue("DH_DELETE_PATH", entity.name)
        parameters.addValue("DH_LOAD_ID", scope.loadId.longValue())
        val marked = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource).update(sql, parameters)
        logger.debug("Marked {} {} record(s) of load {} for {} by {} (operation {}) where {}",
            marked, scope.entity, scope.loadId, type, author, operation, scope.selection)
    }
}
