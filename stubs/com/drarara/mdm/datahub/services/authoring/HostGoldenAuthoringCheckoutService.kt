// Stand-in for the platform's GoldenAuthoringCheckoutService: copies the records of an entity view that
// match a condition (golden records from GD_, or source authoring records from SA_) into SA_ under a load
// id, in the data location's PostgreSQL database.
package com.drarara.mdm.datahub.services.authoring

import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.mdm.core.domain.DataAccessViewType
import com.drarara.mdm.core.domain.LoadId
import com.drarara.mdm.datahub.dataaccess.ConditionalRecordIDList
import com.drarara.mdm.datahub.dataaccess.DataAccessContext
import com.drarara.mdm.datahub.dataaccess.HostEntityViews
import com.drarara.mdm.datahub.infra.DataLocationDataSourceProvider
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.runtime.model.factory.HostEntityTables
import org.slf4j.LoggerFactory
import java.sql.Timestamp

/**
 * Only the matching records of the context's entity are copied; child records are checked out by
 * their own calls. A record already in the load is left as it is and counted as ignored.
 *
 * From GD: the SA row gets the golden values, B_COPIEDFROM = the golden primary key,
 * B_ORIGINALBATCHID = the golden batch, B_CREATOR/B_CREDATE = the user and the checkout time, and
 * keeps the golden B_UPDATOR/B_UPDDATE. From SA4L/SAFULL: every column is copied as it is, the load
 * id apart. Runs in the caller's transaction when it has one on the data location's data source.
 */
class HostGoldenAuthoringCheckoutService(
    private val dataSourceProvider: DataLocationDataSourceProvider,
    private val logicalModelProvider: DataLocationLogicalModelProvider
) : GoldenAuthoringCheckoutService {

    private val logger = LoggerFactory.getLogger(javaClass)

    override fun checkoutRecords(context: DataAccessContext, loadId: LoadId, records: ConditionalRecordIDList, user: String): CheckoutResult {
        val dataSource = dataSourceProvider.getDataSource(context.dataLocation)
        val views = HostEntityViews.of(logicalModelProvider.getLogicalModel(context.dataLocation))
        val entity = views.entity(context.entity)
        val (selectSql, parameters) = views.selectSql(context.entity, context.viewType, emptyList(), records.condition, dataSource)

        val sa = HostEntityTables.saTable(entity)
        val pk = HostEntityTables.pkColumnName(entity)
        val sql = when (context.viewType) {
            DataAccessViewType.GD -> {
                val gd = HostEntityTables.gdTable(entity)
                val copied = HostEntityTables.userColumns(entity).map { it.columnName }
                val targetColumns = listOf("B_LOADID", pk, "B_COPIEDFROM", "B_CLASSNAME", "B_ORIGINALBATCHID",
                    "B_CREDATE", "B_CREATOR", "B_UPDDATE", "B_UPDATOR") + copied
                val sourceValues = listOf(":DH_LOAD_ID", "SEL.$pk", "SEL.$pk", "coalesce(SEL.B_CLASSNAME, :DH_CLASS_NAME)", "SEL.B_BATCHID",
                    ":DH_NOW", ":DH_USER", "SEL.B_UPDDATE", "SEL.B_UPDATOR") + copied.map { "SEL.$it" }
                """
                with SEL as (
                    select G.* from ${gd.tableName} G where G.$pk in (select Q.C0 from (
                $selectSql
                    ) Q)
                ), INS as (
                    insert into ${sa.tableName} (${targetColumns.joinToString(", ")})
                    select ${sourceValues.joinToString(", ")} from SEL
                    on conflict (B_LOADID, $pk) do nothing
                    returning 1
                )
                select (select count(*) from SEL) as MATCHED, (select count(*) from INS) as INSERTED
                """.trimIndent()
            }
            DataAccessViewType.SA4L, DataAccessViewType.SAFULL -> {
                val columns = sa.columns.map { it.columnName }.filter { it != HostEntityTables.LOAD_ID_COLUMN }
                """
                with SEL as (
                    select R.* from ${sa.tableName} R where (R.$pk, R.B_LOADID) in (select Q.C0, Q.C1 from (
                $selectSql
                    ) Q)
                ), INS as (
                    insert into ${sa.tableName} (B_LOADID, ${columns.joinToString(", ")})
                    select :DH_LOAD_ID, ${columns.joinToString(", ") { "SEL.$it" }} from SEL
                    on conflict (B_LOADID, $pk) do nothing
                    returning 1
                )
                select (select count(*) from SEL) as MATCHED, (select count(*) from INS) as INSERTED
                """.trimIndent()
            }
            else -> throw UnsupportedOperationException("Checkout from the ${context.viewType} view is not supported")
        }
        parameters.addValue("DH_LOAD_ID", loadId.longValue())
        parameters.addValue("DH_CLASS_NAME", entity.name)
        parameters.addValue("DH_NOW", Timestamp(System.currentTimeMillis()))
        parameters.addValue("DH_USER", user)

        val counts = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource).queryForMap(sql, parameters)
        val matched = (counts["MATCHED"] as Number).toLong()
        val inserted = (counts["INSERTED"] as Number).toLong()
        logger.debug("Checked out {} {} record(s) of {} into load {} for {} ({} already there)",
            inserted, context.viewType, context.entity, loadId, user, matched - inserted)
        return CheckoutResult(inserted, matched - inserted)
    }
}
