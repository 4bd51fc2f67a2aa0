package com.drarara.datahub.runtime.workflow.support

import com.drarara.datahub.host.HostSettings
import com.drarara.datahub.host.WorkflowHost
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.SingleConnectionDataSource
import java.time.Duration

/**
 * The host stand-in started for one test class: its own data location schema (dropped first), its own
 * repository schema, and a GreenMail SMTP server on a free port. Use [start] in @BeforeAll and [stop]
 * in @AfterAll.
 */
class TestHost(name: String, settings: Map<String, String?> = emptyMap()) {

    val dataLocation = "CustomerHub"
    private val schema = "wf_test_${name.lowercase()}"
    private val repositorySchema = "${schema}_platform"
    val mail = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
    lateinit var host: WorkflowHost
    val jdbc = JdbcTemplate(SingleConnectionDataSource("$DATABASE?currentSchema=$schema", "postgres", "", true))

    private val overrides = settings

    fun start(): TestHost {
        JdbcTemplate(SingleConnectionDataSource(DATABASE, "postgres", "", true)).apply {
            execute("drop schema if exists $schema cascade")
            execute("drop schema if exists $repositorySchema cascade")
        }
        mail.start()
        host = WorkflowHost(HostSettings.loadDefault().with(mapOf(
            "datalocation.$dataLocation.jdbc.url" to "$DATABASE?currentSchema=$schema",
            "repository.jdbc.url" to "$DATABASE?currentSchema=$repositorySchema",
            "smtp.port" to mail.smtp.port.toString()
        ) + overrides))
        host.start()
        return this
    }

    fun stop() {
        if (::host.isInitialized) host.stop()
        WorkflowHost.clearCurrentUser()
        mail.stop()
    }

    fun <T> service(id: String, type: Class<T>): T = host.component(id, type)

    inline fun <reified T> service(id: String): T = service(id, T::class.java)

    /** Runs [block] as [username] (a user of the host settings), then unbinds the user. */
    fun <R> asUser(username: String, block: () -> R): R {
        host.setCurrentUser(username)
        try {
            return block()
        } finally {
            WorkflowHost.clearCurrentUser()
        }
    }

    /** The rows of [sql] on the data location, with upper-case column names. */
    fun rows(sql: String, vararg args: Any?): List<Map<String, Any?>> =
        jdbc.queryForList(sql, *args).map { row -> row.mapKeys { it.key.uppercase() } }

    /** The single number [sql] selects on the data location. */
    fun count(sql: String, vararg args: Any?): Int = jdbc.queryForObject(sql, Int::class.java, *args)!!

    /** The status of a workflow instance; null once it is gone. */
    fun status(id: WorkflowInstanceId): String? =
        jdbc.queryForList("select STATUS from WF_WORKFLOW_INSTANCE where ID = ?", String::class.java, id.id).singleOrNull()

    /** Waits until [condition] holds, for the background executor; fails after [timeout]. */
    fun await(what: String, timeout: Duration = Duration.ofSeconds(30), condition: () -> Boolean) {
        val end = System.nanoTime() + timeout.toNanos()
        while (!condition()) {
            if (System.nanoTime() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(100)
        }
    }

    companion object {
        const val DATABASE = "jdbc:postgresql://127.0.0.1:5432/test"
    }
}
