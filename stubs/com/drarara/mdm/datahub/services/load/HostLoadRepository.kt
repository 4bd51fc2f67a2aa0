// Stand-in for the platform repository's load tables: the load id and batch id sequences and the DH_LOAD
// table (one row per workflow submit load: its data location, origin, batch, job and status), created
// in the repository's PostgreSQL database on first use.
package com.drarara.mdm.datahub.services.load

import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.springframework.transaction.TransactionDefinition
import org.springframework.transaction.support.TransactionTemplate
import java.util.Collections
import java.util.IdentityHashMap
import javax.sql.DataSource

internal class HostLoadRepository(private val dataSource: DataSource) {

    val jdbcTemplate: NamedParameterJdbcTemplate = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)

    private val newTransaction = TransactionTemplate(DataSourceTransactionManager(dataSource)).apply {
        propagationBehavior = TransactionDefinition.PROPAGATION_REQUIRES_NEW
    }

    /**
     * Runs the work in a transaction of its own, committed when it returns, whatever transaction the
     * calling thread is in. The schema is created first when needed.
     */
    fun <T> inNewTransaction(work: (NamedParameterJdbcTemplate) -> T): T {
        ensureSchema()
        return newTransaction.execute { work(jdbcTemplate) } as T
    }

    private fun ensureSchema() {
        synchronized(READY) {
            if (dataSource in READY) {
                return
            }
            newTransaction.executeWithoutResult {
                SCHEMA.forEach { statement -> jdbcTemplate.jdbcTemplate.execute(statement) }
            }
            READY += dataSource
        }
    }

    companion object {
        const val LOAD_ID_SEQUENCE = "DH_SEQ_LOAD_ID"
        const val BATCH_ID_SEQUENCE = "DH_SEQ_BATCH_ID"

        /** The data sources whose schema is known to exist. */
        private val READY: MutableSet<DataSource> = Collections.newSetFromMap(IdentityHashMap())

        private val SCHEMA = listOf(
            "create sequence if not exists $LOAD_ID_SEQUENCE",
            "create sequence if not exists $BATCH_ID_SEQUENCE",
            """
            create table if not exists DH_LOAD (
                LOAD_ID              numeric(38,0) not null,
                DATA_LOCATION_NAME   varchar(128)  not null,
                LOAD_TYPE            varchar(30)   not null,
                WORKFLOW_NAME        varchar(128),
                WORKFLOW_INSTANCE_ID numeric(38,0),
                STEP_NAME            varchar(128),
                STEP_INSTANCE_ID     numeric(38,0),
                CREATOR              varchar(128),
                CREATE_DATE          timestamp(6)  not null,
                STATUS               varchar(30)   not null,
                BATCH_ID             numeric(38,0),
                JOB_NAME             varchar(128),
                SUBMITTER            varchar(128),
                SUBMIT_DATE          timestamp(6),
                END_DATE             timestamp(6),
                MESSAGE              varchar(4000),
                constraint PK_DH_LOAD primary key (LOAD_ID)
            )
            """.trimIndent()
        )
    }
}
