// Stand-in for the platform's LoadService: hands out load ids (data sets) from a sequence of the platform
// repository's PostgreSQL database, kept above every load id already used in a data location.
package com.drarara.mdm.datahub.services.load

import com.drarara.mdm.core.domain.LoadId
import com.drarara.mdm.runtime.model.factory.HostEntityTables
import com.drarara.mdm.runtime.model.logical.IModel
import com.drarara.mdm.runtime.model.physical.TableType
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.JdbcTemplate
import javax.sql.DataSource

/**
 * repositoryDataSource: the platform repository's database, which holds the DH_SEQ_LOAD_ID sequence
 * (created on first use). All data locations share it, so a load id is never handed out twice.
 */
class HostLoadService(repositoryDataSource: DataSource) : LoadService {

    private val logger = LoggerFactory.getLogger(javaClass)

    private val repository = HostLoadRepository(repositoryDataSource)

    override fun nextLoadId(): LoadId = repository.inNewTransaction { jdbcTemplate ->
        LoadId.valueOf(
            jdbcTemplate.jdbcTemplate.queryForObject("select nextval('${HostLoadRepository.LOAD_ID_SEQUENCE}')", Long::class.java)!!
        )
    }

    /**
     * Moves the load id sequence past every load id already used in a data location (the B_LOADID of
     * the model's SA_/SF_/SD_ tables and the data set load ids of WF_STEP_INSTANCE), and the batch id
     * sequence past every batch id used there (B_BATCHID of the SA_/GD_/GX_ tables), for the tables
     * that exist. The host calls it when it prepares a data location whose tables may hold data.
     */
    fun reserveLoadIdsUsedIn(dataLocationDataSource: DataSource, model: IModel) {
        val jdbcTemplate = JdbcTemplate(dataLocationDataSource)
        fun maxUsed(sources: List<Pair<String, List<String>>>): Long = sources.maxOfOrNull { (table, columns) ->
            val exists = jdbcTemplate.queryForObject("select to_regclass(?) is not null", Boolean::class.java, table)!!
            if (!exists) {
                0L
            } else {
                columns.maxOf { column -> jdbcTemplate.queryForObject("select coalesce(max($column), 0) from $table", Long::class.java)!! }
            }
        } ?: 0L

        val maxLoadId = maxUsed(model.entities.flatMap { entity ->
            listOf(TableType.SA, TableType.SF, TableType.SD).map { HostEntityTables.tableName(it, entity) to listOf(HostEntityTables.LOAD_ID_COLUMN) }
        } + ("WF_STEP_INSTANCE" to listOf("PREV_DATASET_LOAD_ID", "CURR_DATASET_LOAD_ID", "GD_SNAPSHOT_DATASET_LOAD_ID")))
        val maxBatchId = maxUsed(model.entities.flatMap { entity ->
            listOf(TableType.SA, TableType.GD, TableType.GX).map { HostEntityTables.tableName(it, entity) to listOf(HostEntityTables.BATCH_ID.physicalName) }
        })
        reserve(HostLoadRepository.LOAD_ID_SEQUENCE, maxLoadId)
        reserve(HostLoadRepository.BATCH_ID_SEQUENCE, maxBatchId)
    }

    private fun reserve(sequence: String, maxUsed: Long) {
        repository.inNewTransaction { repositoryTemplate ->
            val lastValue = repositoryTemplate.jdbcTemplate.queryForObject("select last_value from $sequence", Long::class.java)!!
            if (maxUsed >= lastValue) {
                repositoryTemplate.jdbcTemplate.queryForObject("select setval('$sequence', ?)", Long::class.java, maxUsed)
                logger.info("{} now starts after {}, the highest id in use", sequence, maxUsed)
            }
        }
    }
}
