// Stand-in for the platform's WorkflowSubmitLoadService: records workflow submit loads in the platform
// repository, and on submit runs the integration job in the background: the load's SA_ records become
// golden (GD_) records, then a BatchCompletedEvent is posted on the platform event bus.
package com.drarara.mdm.datahub.services.load

import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.IntegrationJobName
import com.drarara.mdm.core.domain.LoadId
import com.drarara.mdm.core.domain.LoadStatus
import com.drarara.mdm.datahub.engine.integjob.event.BatchCompletedEvent
import com.drarara.mdm.datahub.infra.DataLocationDataSourceProvider
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.datahub.services.delete.DeleteType
import com.drarara.mdm.runtime.model.factory.HostEntityTables
import com.drarara.mdm.runtime.model.logical.IEntity
import com.google.common.eventbus.EventBus
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.springframework.transaction.support.TransactionTemplate
import java.math.BigInteger
import java.sql.Timestamp
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.sql.DataSource

/**
 * A load's status: RUNNING once created (open, not submitted), PENDING once submitted, PROCESSING
 * while its integration job runs, then DONE, or ERROR when the job failed.
 *
 * The integration job (any job name) runs on one background thread, in one transaction on the data
 * location's database. For every entity, the load's SA_ rows not marked deleted are inserted into GD_
 * or update the golden record with the same primary key (user columns, B_CLASSNAME, B_BATCHID,
 * B_UPDDATE/B_UPDATOR; B_CREDATE/B_CREATOR are set on insert); rows marked SOFT_DELETE move their
 * golden record to GX_, rows marked HARD_DELETE remove it; the SA_ rows get the batch id, submit date
 * and submitter. When the job is DONE, BatchCompletedEvent(data location, batch id, job name) is posted
 * on the event bus, from the background thread.
 *
 * repositoryDataSource: the platform repository's database (DH_LOAD table, sequences; created on first
 * use). loadService: gives the load ids.
 */
class HostWorkflowSubmitLoadService(
    repositoryDataSource: DataSource,
    private val loadService: LoadService,
    private val dataSourceProvider: DataLocationDataSourceProvider,
    private val logicalModelProvider: DataLocationLogicalModelProvider,
    private val platformEventBus: EventBus
) : WorkflowSubmitLoadService {

    private val logger = LoggerFactory.getLogger(javaClass)

    private val repository = HostLoadRepository(repositoryDataSource)

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "host-integration-job").apply { isDaemon = true }
    }

    override fun createWorkflowSubmitLoad(
        dataLocationName: String,
        workflowName: String,
        workflowInstanceId: BigInteger,
        stepName: String,
        stepInstanceId: BigInteger,
        submitUser: String
    ): LoadId {
        val loadId = loadService.nextLoadId()
        repository.inNewTransaction { jdbcTemplate ->
            jdbcTemplate.update(
                """
                insert into DH_LOAD (LOAD_ID, DATA_LOCATION_NAME, LOAD_TYPE, WORKFLOW_NAME, WORKFLOW_INSTANCE_ID, STEP_NAME,
                                     STEP_INSTANCE_ID, CREATOR, CREATE_DATE, STATUS)
                values (:LOAD_ID, :DATA_LOCATION_NAME, 'WORKFLOW_SUBMIT', :WORKFLOW_NAME, :WORKFLOW_INSTANCE_ID, :STEP_NAME,
                        :STEP_INSTANCE_ID, :CREATOR, :NOW, :STATUS)
                """.trimIndent(),
                mapOf(
                    "LOAD_ID" to loadId.longValue(),
                    "DATA_LOCATION_NAME" to DataLocationName.valueOf(dataLocationName).nameString(),
                    "WORKFLOW_NAME" to workflowName,
                    "WORKFLOW_INSTANCE_ID" to workflowInstanceId,
                    "STEP_NAME" to stepName,
                    "STEP_INSTANCE_ID" to stepInstanceId,
                    "CREATOR" to submitUser,
                    "NOW" to now(),
                    "STATUS" to LoadStatus.RUNNING.name
                )
            )
        }
        logger.debug("Created workflow submit load {} in data location '{}' ({} / {})", loadId, dataLocationName, workflowName, stepName)
        return loadId
    }

    /** Only a load created by [createWorkflowSubmitLoad] and not yet submitted can be submitted. */
    override fun submitLoad(loadId: LoadId, job: IntegrationJobName, submitUser: String): BigInteger {
        val batch = repository.inNewTransaction { jdbcTemplate ->
            val load = findLoad(jdbcTemplate, loadId, forUpdate = true)
            check(load.status == LoadStatus.RUNNING.name) { "Load $loadId cannot be submitted: its status is ${load.status}" }
            val batchId = jdbcTemplate.jdbcTemplate.queryForObject(
                "select nextval('${HostLoadRepository.BATCH_ID_SEQUENCE}')", Long::class.java
            )!!.toBigInteger()
            jdbcTemplate.update(
                """
                update DH_LOAD set STATUS = :STATUS, BATCH_ID = :BATCH_ID, JOB_NAME = :JOB_NAME, SUBMITTER = :SUBMITTER,
                                   SUBMIT_DATE = :NOW
                where LOAD_ID = :LOAD_ID
                """.trimIndent(),
                mapOf(
                    "STATUS" to LoadStatus.PENDING.name, "BATCH_ID" to batchId, "JOB_NAME" to job.toString(),
                    "SUBMITTER" to submitUser, "NOW" to now(), "LOAD_ID" to loadId.longValue()
                )
            )
            Batch(loadId.longValue(), load.dataLocationName, batchId, job.toString(), submitUser)
        }
        logger.debug("Submitted load {} as batch {} of job '{}'", loadId, batch.batchId, job)
        executor.execute { runIntegrationJob(batch) }
        return batch.batchId
    }

    override fun integrationLoadStatusOfLoadId(loadId: LoadId): LoadStatus =
        repository.inNewTransaction { jdbcTemplate -> LoadStatus.valueOf(findLoad(jdbcTemplate, loadId, forUpdate = false).status) }

    /**
     * Runs again the integration jobs of the submitted loads that were not done (PENDING or PROCESSING),
     * e.g. when the host starts again; the bean's init method.
     */
    fun start() {
        val batches = repository.inNewTransaction { jdbcTemplate ->
            jdbcTemplate.query(
                "select LOAD_ID, DATA_LOCATION_NAME, BATCH_ID, JOB_NAME, SUBMITTER from DH_LOAD where STATUS in ('PENDING', 'PROCESSING') order by BATCH_ID",
                emptyMap<String, Any>()
            ) { rs, _ ->
                Batch(rs.getLong("LOAD_ID"), rs.getString("DATA_LOCATION_NAME"), rs.getBigDecimal("BATCH_ID").toBigInteger(),
                    rs.getString("JOB_NAME"), rs.getString("SUBMITTER"))
            }
        }
        batches.forEach { batch -> executor.execute { runIntegrationJob(batch) } }
    }

    /** Stops the background thread after the jobs already submitted; the bean's destroy method. */
    fun stop() {
        executor.shutdown()
        executor.awaitTermination(30, TimeUnit.SECONDS)
    }

    // -- integration job ----------------------------------------------------------------------------

    private class Batch(val loadId: Long, val dataLocationName: String, val batchId: BigInteger, val jobName: String, val submitter: String)

    private class Load(val dataLocationName: String, val status: String)

    private fun findLoad(jdbcTemplate: NamedParameterJdbcTemplate, loadId: LoadId, forUpdate: Boolean): Load =
        jdbcTemplate.query(
            "select DATA_LOCATION_NAME, STATUS from DH_LOAD where LOAD_ID = :LOAD_ID" + if (forUpdate) " for update" else "",
            mapOf("LOAD_ID" to loadId.longValue())
        ) { rs, _ -> Load(rs.getString("DATA_LOCATION_NAME"), rs.getString("STATUS")) }
            .singleOrNull() ?: throw IllegalArgumentException("Unknown load $loadId")

    private fun setStatus(batch: Batch, status: LoadStatus, message: String? = null) {
        repository.inNewTransaction { jdbcTemplate ->
            jdbcTemplate.update(
                "update DH_LOAD set STATUS = :STATUS, MESSAGE = :MESSAGE, END_DATE = :END_DATE where LOAD_ID = :LOAD_ID",
                mapOf(
                    "STATUS" to status.name, "MESSAGE" to message?.take(4000),
                    "END_DATE" to if (status == LoadStatus.PROCESSING) null else now(), "LOAD_ID" to batch.loadId
                )
            )
        }
    }

    private fun runIntegrationJob(batch: Batch) {
        try {
            setStatus(batch, LoadStatus.PROCESSING)
            val dataLocationName = DataLocationName.valueOf(batch.dataLocationName)
            val dataSource = dataSourceProvider.getDataSource(dataLocationName)
            val model = logicalModelProvider.getLogicalModel(dataLocationName)
            TransactionTemplate(DataSourceTransactionManager(dataSource)).executeWithoutResult {
                val jdbcTemplate = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)
                model.entities.forEach { entity -> integrate(jdbcTemplate, entity, batch) }
            }
            setStatus(batch, LoadStatus.DONE)
            logger.debug("Batch {} of job '{}' (load {}) done", batch.batchId, batch.jobName, batch.loadId)
        } catch (e: Exception) {
            logger.error("Batch {} of job '{}' (load {}) failed", batch.batchId, batch.jobName, batch.loadId, e)
            try {
                setStatus(batch, LoadStatus.ERROR, e.toString())
            } catch (statusError: Exception) {
                logger.error("Could not record the failure of batch {}", batch.batchId, statusError)
            }
            return
        }
        platformEventBus.post(BatchCompletedEvent(batch.dataLocationName, batch.batchId, batch.jobName))
    }

    private fun integrate(jdbcTemplate: NamedParameterJdbcTemplate, entity: IEntity, batch: Batch) {
        val sa = HostEntityTables.saTable(entity).tableName
        val gd = HostEntityTables.gdTable(entity)
        val gx = HostEntityTables.gxTable(entity).tableName
        val pk = HostEntityTables.pkColumnName(entity)
        val userColumns = HostEntityTables.userColumns(entity).map { it.columnName }
        val parameters = mapOf(
            "LOAD_ID" to batch.loadId, "BATCH_ID" to batch.batchId, "SUBMITTER" to batch.submitter,
            "NOW" to now(), "CLASS_NAME" to entity.name, "HARD_DELETE" to DeleteType.HARD_DELETE.name
        )
        val loadRows = "select $pk from $sa where B_LOADID = :LOAD_ID"

        // Records created or updated: no longer deleted if they were, golden values replaced.
        jdbcTemplate.update("delete from $gx where $pk in ($loadRows and B_DELETEOPERATION is null)", parameters)
        val targetColumns = listOf(pk, "B_CLASSNAME", "B_BATCHID", "B_CREDATE", "B_CREATOR", "B_UPDDATE", "B_UPDATOR") + userColumns
        val upserted = jdbcTemplate.update(
            """
            insert into ${gd.tableName} (${targetColumns.joinToString(", ")})
            select S.$pk, coalesce(S.B_CLASSNAME, :CLASS_NAME), :BATCH_ID, :NOW, :SUBMITTER, :NOW, :SUBMITTER${userColumns.joinToString("") { ", S.$it" }}
            from $sa S
            where S.B_LOADID = :LOAD_ID and S.B_DELETEOPERATION is null
            on conflict ($pk) do update set
                ${(listOf("B_CLASSNAME", "B_BATCHID", "B_UPDDATE", "B_UPDATOR") + userColumns).joinToString(",\n    ") { "$it = excluded.$it" }}
            """.trimIndent(),
            parameters
        )

        // Records deleted: soft deletes keep the golden record in GX, hard deletes remove it.
        val gdColumns = gd.columns.map { it.columnName }
        val softDeleted = jdbcTemplate.update(
            """
            insert into $gx (${(gdColumns + HostEntityTables.DELETE.map { it.physicalName }).joinToString(", ")})
            select ${gdColumns.joinToString(", ") { if (it == "B_BATCHID") ":BATCH_ID" else "G.$it" }},
                   S.B_DELETETYPE, S.B_DELETEAUTHOR, coalesce(S.B_DELETEDATE, :NOW), S.B_DELETEOPERATION, S.B_DELETEPATH
            from ${gd.tableName} G join $sa S on S.$pk = G.$pk
            where S.B_LOADID = :LOAD_ID and S.B_DELETEOPERATION is not null
              and coalesce(S.B_DELETETYPE, '') <> :HARD_DELETE
            on conflict ($pk) do update set
                ${(gdColumns.filter { it != pk } + HostEntityTables.DELETE.map { it.physicalName }).joinToString(",\n    ") { "$it = excluded.$it" }}
            """.trimIndent(),
            parameters
        )
        jdbcTemplate.update("delete from $gx where $pk in ($loadRows and B_DELETEOPERATION is not null and B_DELETETYPE = :HARD_DELETE)", parameters)
        val deleted = jdbcTemplate.update("delete from ${gd.tableName} where $pk in ($loadRows and B_DELETEOPERATION is not null)", parameters)

        val submitted = jdbcTemplate.update(
            "update $sa set B_BATCHID = :BATCH_ID, B_SUBMITDATE = :NOW, B_SUBMITTER = :SUBMITTER where B_LOADID = :LOAD_ID",
            parameters
        )
        if (submitted > 0) {
            logger.debug("Batch {}: {} {} record(s): {} golden record(s) created or updated, {} deleted ({} soft)",
                batch.batchId, submitted, entity.name, upserted, deleted, softDeleted)
        }
    }

    private fun now() = Timestamp(System.currentTimeMillis())
}
