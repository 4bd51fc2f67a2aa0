// Part of the host stand-in: the settings the host runs with (data locations with their database and
// model file, the platform repository database, the SMTP server, node ids, configuration values, users,
// server base URL, images, translations), read from a Java properties file such as host.properties.
package com.drarara.datahub.host

import org.apache.aries.blueprint.services.ExtendedBlueprintContainer
import org.osgi.service.blueprint.container.BlueprintContainer
import java.io.StringReader
import java.io.StringWriter
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.Properties

/**
 * Keys (see host.properties for an example):
 * - `datalocations`: comma-separated data location names; for each name N:
 *   `datalocation.N.jdbc.url`, `.jdbc.user`, `.jdbc.password`, `.jdbc.driver` (default the PostgreSQL
 *   driver), `.model` (the model JSON file, relative to the settings file), `.sql` (an optional SQL
 *   script run on each start after the tables are created, e.g. the model's procedures), `.ready`
 *   (default true), `.variable.V` (data location variable V);
 * - `repository.jdbc.url`, `.user`, `.password`, `.driver`: the platform repository database;
 * - `smtp.host`, `smtp.port`, `smtp.from`, `smtp.user`, `smtp.password`, `smtp.starttls`;
 * - `node.id`, `node.inactive` (comma-separated ids);
 * - `server.baseUrl`;
 * - `config.K`: configuration value K (the code's default applies to a missing key);
 * - `users`: comma-separated user names; for each user U: `user.U.email`, `.firstName`, `.lastName`,
 *   `.roles` (comma-separated), `.language`, `.dateTimeFormat`, `.decimalSeparator`,
 *   `.thousandSeparator`, `.avatar` (an image file);
 * - `image.LIB/RES`: the image file of resource RES in image library LIB;
 * - `translation.TAG.KEY`: custom translation of message KEY for language tag TAG;
 * - `system.P`: JVM system property P, set at start when not already set.
 *
 * File paths are relative to the settings file (any URL, a classpath resource included).
 */
class HostSettings private constructor(
    /** The settings as read. */
    val properties: Properties,
    /** Where relative file paths start; null when the settings have no location. */
    val baseUrl: URL?
) {

    class JdbcSettings(val url: String, val user: String?, val password: String?, val driverClassName: String)

    class DataLocationSettings(
        val name: String,
        val jdbc: JdbcSettings,
        val modelUrl: URL,
        val sqlUrl: URL?,
        val ready: Boolean,
        val variables: Map<String, String>
    )

    class SmtpSettings(
        val host: String,
        val port: Int,
        val from: String?,
        val user: String?,
        val password: String?,
        val startTls: Boolean
    )

    class UserSettings(
        val username: String,
        val email: String?,
        val firstName: String?,
        val lastName: String?,
        val roles: Set<String>,
        val language: String?,
        val dateTimeFormat: String?,
        val decimalSeparator: String?,
        val thousandSeparator: String?,
        val avatarUrl: URL?
    )

    val dataLocations: List<DataLocationSettings> = list("datalocations").map { name ->
        val prefix = "datalocation.$name"
        DataLocationSettings(
            name = name,
            jdbc = jdbc("$prefix.jdbc"),
            modelUrl = resolve(required("$prefix.model")),
            sqlUrl = optional("$prefix.sql")?.let { resolve(it) },
            ready = optional("$prefix.ready")?.toBoolean() ?: true,
            variables = withPrefix("$prefix.variable.")
        )
    }

    val repository: JdbcSettings = jdbc("repository.jdbc")

    val smtp: SmtpSettings = SmtpSettings(
        host = optional("smtp.host") ?: "127.0.0.1",
        port = optional("smtp.port")?.toInt() ?: 25,
        from = optional("smtp.from"),
        user = optional("smtp.user"),
        password = optional("smtp.password"),
        startTls = optional("smtp.starttls")?.toBoolean() ?: false
    )

    val nodeId: String = optional("node.id") ?: "node-1"

    val inactiveNodeIds: List<String> = list("node.inactive")

    val serverBaseUrl: String = optional("server.baseUrl") ?: "http://localhost:8080"

    /** Configuration values by full key. */
    val configuration: Map<String, String> = withPrefix("config.")

    val users: List<UserSettings> = list("users").map { username ->
        val prefix = "user.$username"
        UserSettings(
            username = username,
            email = optional("$prefix.email"),
            firstName = optional("$prefix.firstName"),
            lastName = optional("$prefix.lastName"),
            roles = list("$prefix.roles").toSet(),
            language = optional("$prefix.language"),
            dateTimeFormat = optional("$prefix.dateTimeFormat"),
            decimalSeparator = optional("$prefix.decimalSeparator"),
            thousandSeparator = optional("$prefix.thousandSeparator"),
            avatarUrl = optional("$prefix.avatar")?.let { resolve(it) }
        )
    }

    /** Image files keyed by "library/resource". */
    val images: Map<String, URL> = withPrefix("image.").mapValues { (_, path) -> resolve(path) }

    /** Custom translations by locale, then message key. */
    val translations: Map<Locale, Map<String, String>> = withPrefix("translation.").entries
        .groupBy({ Locale.forLanguageTag(it.key.substringBefore('.')) }, { it.key.substringAfter('.') to it.value })
        .mapValues { (_, messages) -> messages.toMap() }

    val systemProperties: Map<String, String> = withPrefix("system.")

    fun dataLocation(name: String): DataLocationSettings? = dataLocations.firstOrNull { it.name == name }

    fun user(username: String): UserSettings? = users.firstOrNull { it.username == username }

    /** The settings as properties text, the base URL included: what [fromText] reads back. */
    fun toText(): String {
        val copy = Properties()
        copy.putAll(properties)
        baseUrl?.let { copy.setProperty(BASE_URL_KEY, it.toExternalForm()) }
        val writer = StringWriter()
        copy.store(writer, null)
        return writer.toString()
    }

    /** A copy with some values replaced (or removed, for a null value). */
    fun with(values: Map<String, String?>): HostSettings {
        val copy = Properties()
        copy.putAll(properties)
        values.forEach { (key, value) -> if (value == null) copy.remove(key) else copy.setProperty(key, value) }
        return HostSettings(copy, baseUrl)
    }

    private fun optional(key: String): String? = properties.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }

    private fun required(key: String): String =
        optional(key) ?: throw IllegalArgumentException("Host settings: '$key' is missing")

    private fun list(key: String): List<String> =
        optional(key)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    private fun withPrefix(prefix: String): Map<String, String> =
        properties.stringPropertyNames().sorted()
            .filter { it.startsWith(prefix) && it.length > prefix.length }
            .associate { it.removePrefix(prefix) to properties.getProperty(it).trim() }

    private fun jdbc(prefix: String) = JdbcSettings(
        url = required("$prefix.url"),
        user = optional("$prefix.user"),
        password = optional("$prefix.password"),
        driverClassName = optional("$prefix.driver") ?: "org.postgresql.Driver"
    )

    private fun resolve(path: String): URL =
        when {
            path.contains(':') && !path.matches(Regex("^[A-Za-z]:[\\\\/].*")) -> URL(path)
            Path.of(path).isAbsolute -> Path.of(path).toUri().toURL()
            baseUrl != null -> URL(baseUrl, path)
            else -> Path.of(path).toAbsolutePath().toUri().toURL()
        }

    companion object {

        /** The Blueprint container property holding the settings text (see [toText]). */
        const val CONTAINER_PROPERTY = "host.settings"

        /** The settings shipped with the host, on the class path. */
        const val DEFAULT_RESOURCE = "com/drarara/datahub/host/host.properties"

        private const val BASE_URL_KEY = "host.settings.baseUrl"

        @JvmStatic
        fun load(url: URL): HostSettings {
            val properties = Properties()
            url.openStream().use { properties.load(it) }
            return HostSettings(properties, url)
        }

        @JvmStatic
        fun load(path: Path): HostSettings {
            val properties = Properties()
            Files.newInputStream(path).use { properties.load(it) }
            return HostSettings(properties, path.toAbsolutePath().toUri().toURL())
        }

        /** The settings shipped with the host (host.properties on the class path). */
        @JvmStatic
        fun loadDefault(): HostSettings {
            val url = HostSettings::class.java.classLoader.getResource(DEFAULT_RESOURCE)
                ?: throw IllegalStateException("$DEFAULT_RESOURCE not found on the class path")
            return load(url)
        }

        /** Settings from properties; relative file paths start at [baseUrl]. */
        @JvmStatic
        fun fromProperties(properties: Properties, baseUrl: URL?): HostSettings {
            val copy = Properties()
            copy.putAll(properties)
            return HostSettings(copy, baseUrl)
        }

        /** Reads what [toText] wrote. */
        @JvmStatic
        fun fromText(text: String): HostSettings {
            val properties = Properties()
            properties.load(StringReader(text))
            val baseUrl = properties.getProperty(BASE_URL_KEY)?.let { URL(it) }
            properties.remove(BASE_URL_KEY)
            return HostSettings(properties, baseUrl)
        }

        /** The settings the host handed to the container, as property [CONTAINER_PROPERTY]. */
        @JvmStatic
        fun fromBlueprintContainer(container: BlueprintContainer): HostSettings {
            val text = (container as? ExtendedBlueprintContainer)?.getProperty(CONTAINER_PROPERTY)
                ?: throw IllegalStateException("The Blueprint container has no '$CONTAINER_PROPERTY' property: start it with WorkflowHost")
            return fromText(text)
        }
    }
}
