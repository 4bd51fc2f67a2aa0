// Part of the host stand-in: the program that runs the workflow module as the platform would. It reads
// the host settings, prepares each data location's database and the platform repository, starts the
// module's Blueprint file and the host's own (Aries Blueprint without OSGi), reports the platform READY
// so that the executors and jobs start, and destroys the container on shutdown.
package com.drarara.datahub.host

import com.drarara.mdm.datahub.infra.HostDataLocationDataSourceProvider
import com.drarara.mdm.datahub.services.load.HostLoadService
import com.drarara.mdm.infra.security.SecurityContextHolder
import com.drarara.mdm.infra.security.UserAuth
import com.drarara.mdm.runtime.model.factory.HostPhysicalModelFactory
import com.drarara.notifications.server.NotificationServerSetupInfoFactory
import com.drarara.platform.secrets.HostSecretsManagementService
import com.drarara.platform.setup.HostPlatformStatusProvider
import com.drarara.platform.setup.PlatformStatus
import org.apache.aries.blueprint.container.BlueprintContainerImpl
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.io.UrlResource
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.init.ScriptUtils
import org.w3c.dom.Element
import java.net.URL
import java.nio.file.Path
import java.sql.Timestamp
import java.util.UUID
import java.util.concurrent.CountDownLatch
import javax.sql.DataSource
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Use: `WorkflowHost(settings).start()` gives the running container; [setCurrentUser] binds a user of
 * the settings to the calling thread, as the application services require; [stop] destroys the
 * container. [main] runs the host until the JVM is stopped (Ctrl-C).
 */
class WorkflowHost(val settings: HostSettings) {

    private val logger: Logger by lazy { LoggerFactory.getLogger(WorkflowHost::class.java) }

    @Volatile
    private var runningContainer: BlueprintContainerImpl? = null

    /** The running container; IllegalStateException when the host is not started. */
    val container: BlueprintContainerImpl
        get() = checkNotNull(runningContainer) { "The workflow host is not started" }

    /**
     * Prepares the databases, starts the container on the module's Blueprint file and the host's, then
     * reports the platform READY. Returns the container.
     */
    @Synchronized
    fun start(): BlueprintContainerImpl {
        check(runningContainer == null) { "The workflow host is already started" }
        settings.systemProperties.forEach { (name, value) -> if (System.getProperty(name) == null) System.setProperty(name, value) }
        prepareDatabases()

        val classLoader = WorkflowHost::class.java.classLoader
        val moduleXml = resource(classLoader, MODULE_BLUEPRINT)
        val hostXml = resource(classLoader, HOST_BLUEPRINT)
        logger.info("Starting the Blueprint container on {} and {}", moduleXml, hostXml)
        val newContainer = BlueprintContainerImpl(
            classLoader,
            listOf(moduleXml, hostXml),
            mapOf(HostSettings.CONTAINER_PROPERTY to settings.toText()),
            true
        )
        runningContainer = newContainer
        try {
            checkModuleComponents(newContainer, moduleXml)
            component(PLATFORM_STATUS_PROVIDER, HostPlatformStatusProvider::class.java)
                .setPlatformStatus(PlatformStatus.PLATFORM_READY)
        } catch (e: Exception) {
            stop()
            throw e
        }
        logger.info("Workflow host started: data locations {}", settings.dataLocations.map { it.name })
        return newContainer
    }

    /** Reports the platform stopping, then destroys the container. Does nothing when not started. */
    @Synchronized
    fun stop() {
        val stoppingContainer = runningContainer ?: return
        logger.info("Stopping the workflow host")
        try {
            (stoppingContainer.getComponentInstance(PLATFORM_STATUS_PROVIDER) as? HostPlatformStatusProvider)
                ?.setPlatformStatus(PlatformStatus.PLATFORM_STOPPING)
        } catch (e: Exception) {
            logger.warn("Could not report the platform stopping", e)
        }
        stoppingContainer.destroy()
        runningContainer = null
        logger.info("Workflow host stopped")
    }

    val isStarted: Boolean
        get() = runningContainer != null

    /** A component of the container by id. */
    fun <T> component(id: String, type: Class<T>): T = type.cast(container.getComponentInstance(id))

    /** Binds the user of the settings, with the roles the settings give, to the calling thread. */
    fun setCurrentUser(username: String) {
        val user = settings.user(username) ?: throw IllegalArgumentException("No user '$username' in the host settings")
        setCurrentUser(username, user.roles)
    }

    // ---------------------------------------------------------------------------------------------
    // Databases
    // ---------------------------------------------------------------------------------------------

    /** The WF_* schema, the model's entity tables and its script in each data location; the repository's notification server. */
    fun prepareDatabases() {
        val repositoryDataSource = HostDataLocationDataSourceProvider.createDataSource(settings.repository)
        createSchema(settings.repository)
        runScript(repositoryDataSource, resource(WorkflowHost::class.java.classLoader, PLATFORM_SCHEMA))
        writeNotificationServer(repositoryDataSource)
        val reader = LogicalModelJsonReader()
        for (dataLocation in settings.dataLocations) {
            createSchema(dataLocation.jdbc)
            val dataSource = HostDataLocationDataSourceProvider.createDataSource(dataLocation.jdbc)
            runScript(dataSource, resource(WorkflowHost::class.java.classLoader, WORKFLOW_SCHEMA))
            val model = reader.read(dataLocation.modelUrl)
            HostPhysicalModelFactory().createTables(dataSource, model)
            dataLocation.sqlUrl?.let { runScript(dataSource, it) }
            HostLoadService(repositoryDataSource).reserveLoadIdsUsedIn(dataSource, model)
            logger.info(
                "Data location '{}' prepared: WF_* schema, tables of entities {}, model {}",
                dataLocation.name, model.entities.map { it.name }, dataLocation.modelUrl
            )
        }
    }

    /** The schema named by the JDBC URL's currentSchema parameter, when it has one. */
    private fun createSchema(jdbc: HostSettings.JdbcSettings) {
        val schema = Regex("[?&]currentSchema=([A-Za-z_][A-Za-z0-9_]*)").find(jdbc.url)?.groupValues?.get(1) ?: return
        JdbcTemplate(HostDataLocationDataSourceProvider.createDataSource(jdbc)).execute("create schema if not exists $schema")
    }

    private fun runScript(dataSource: DataSource, script: URL) {
        dataSource.connection.use { ScriptUtils.executeSqlScript(it, UrlResource(script)) }
    }

    /**
     * The SMTP server of the settings as the default server of the SMTP plugin (MTA_NOTIF_SERVER and
     * its MTA_NOTIF_SERVER_PROP rows), replacing the one written at a previous start. A password is
     * stored as a reference to the secret the secrets service holds.
     */
    private fun writeNotificationServer(repositoryDataSource: DataSource) {
        val smtp = settings.smtp
        val properties = linkedMapOf(
            "mail.smtp.host" to smtp.host,
            "mail.smtp.port" to smtp.port.toString()
        )
        smtp.from?.let { properties["mail.from"] = it }
        if (smtp.user != null) {
            properties["mail.smtp.auth"] = "true"
            properties["mail.smtp.user"] = smtp.user
            if (smtp.password != null) {
                properties["mail.smtp.password"] =
                    NotificationServerSetupInfoFactory.SECRET_PREFIX + HostSecretsManagementService.SMTP_PASSWORD
            }
        }
        if (smtp.startTls) {
            properties["mail.smtp.starttls.enable"] = "true"
        }
        val jdbcTemplate = JdbcTemplate(repositoryDataSource)
        jdbcTemplate.update("delete from MTA_NOTIF_SERVER_PROP where O_NOTIFSERVER = ?", SMTP_SERVER_ID)
        jdbcTemplate.update("delete from MTA_NOTIF_SERVER where UUID = ?", SMTP_SERVER_ID)
        jdbcTemplate.update(
            "insert into MTA_NOTIF_SERVER (UUID, NAME, PLUGIN_ID, IS_DEFAULT, UPDDATE) values (?, ?, ?, ?, ?)",
            SMTP_SERVER_ID, SMTP_SERVER_NAME, SMTP_PLUGIN_ID, true, Timestamp(System.currentTimeMillis())
        )
        properties.forEach { (name, value) ->
            jdbcTemplate.update("insert into MTA_NOTIF_SERVER_PROP (O_NOTIFSERVER, NAME, VALUE) values (?, ?, ?)", SMTP_SERVER_ID, name, value)
        }
        logger.info("Default SMTP notification server: {}:{}", smtp.host, smtp.port)
    }

    /** Every top-level component of the module's Blueprint file exists in the container. */
    private fun checkModuleComponents(container: BlueprintContainerImpl, moduleXml: URL) {
        val documentBuilderFactory = DocumentBuilderFactory.newInstance()
        documentBuilderFactory.isNamespaceAware = true
        val document = moduleXml.openStream().use { documentBuilderFactory.newDocumentBuilder().parse(it) }
        val children = document.documentElement.childNodes
        val ids = (0 until children.length).mapNotNull { (children.item(it) as? Element)?.getAttribute("id")?.takeIf { id -> id.isNotEmpty() } }
        val missing = ids.filter { id ->
            try {
                container.getComponentInstance(id) == null
            } catch (e: Exception) {
                logger.error("Component '{}' of the module's Blueprint file could not be created", id, e)
                true
            }
        }
        check(missing.isEmpty()) { "Components of the module's Blueprint file not created: $missing" }
        logger.info("All {} components of the module's Blueprint file created: {}", ids.size, ids)
    }

    companion object {

        const val MODULE_BLUEPRINT = "OSGI-INF/blueprint/workflow.xml"
        const val HOST_BLUEPRINT = "com/drarara/datahub/host/host-blueprint.xml"
        const val WORKFLOW_SCHEMA = "com/drarara/datahub/runtime/workflow/schema/postgresql.sql"
        const val PLATFORM_SCHEMA = "com/drarara/datahub/host/platform-schema.sql"
        const val PLATFORM_STATUS_PROVIDER = "platformStatusProvider"

        const val SMTP_PLUGIN_ID = "com.drarara.notification.plugin.convergence.mail.smtp"
        const val SMTP_SERVER_NAME = "Host SMTP server"
        val SMTP_SERVER_ID: UUID = UUID.nameUUIDFromBytes(SMTP_SERVER_NAME.toByteArray())

        /** Binds a user with these roles to the calling thread (the platform's security context). */
        @JvmStatic
        fun setCurrentUser(username: String, roles: Set<String>) {
            SecurityContextHolder.setContextWithUserAuth(UserAuth(username, roles))
        }

        /** Unbinds the calling thread's user. */
        @JvmStatic
        fun clearCurrentUser() {
            SecurityContextHolder.clearContext()
        }

        /** Starts the host on the settings file given as first argument, or the shipped host.properties. */
        @JvmStatic
        fun main(args: Array<String>) {
            setDefaultLogging()
            val settings = if (args.isNotEmpty()) HostSettings.load(Path.of(args[0])) else HostSettings.loadDefault()
            val host = WorkflowHost(settings)
            val stopped = CountDownLatch(1)
            Runtime.getRuntime().addShutdownHook(Thread({
                try {
                    host.stop()
                } finally {
                    stopped.countDown()
                }
            }, "workflow-host-shutdown"))
            try {
                host.start()
            } catch (e: Exception) {
                LoggerFactory.getLogger(WorkflowHost::class.java).error("The workflow host could not start", e)
                stopped.countDown()
                throw e
            }
            LoggerFactory.getLogger(WorkflowHost::class.java).info("Workflow host running; Ctrl-C stops it")
            stopped.await()
        }

        /**
         * Time stamps and thread names in the log, and the host's and module's info messages even under
         * `mvn -q` (which sets the default level to error), unless the JVM options say otherwise.
         */
        private fun setDefaultLogging() {
            mapOf(
                "org.slf4j.simpleLogger.log.com.drarara" to "info",
                "org.slf4j.simpleLogger.showDateTime" to "true",
                "org.slf4j.simpleLogger.dateTimeFormat" to "HH:mm:ss.SSS",
                "org.slf4j.simpleLogger.showThreadName" to "true",
                "org.slf4j.simpleLogger.showShortLogName" to "true"
            ).forEach { (name, value) -> if (System.getProperty(name) == null) System.setProperty(name, value) }
        }

        private fun resource(classLoader: ClassLoader, name: String): URL =
            classLoader.getResource(name) ?: throw IllegalStateException("$name not found on the class path")
    }
}
