// Stand-in for the platform's ConfigurationSource: the configuration values of the host settings
// (config.<key>); a missing or unparsable value gives the caller's default.
package com.drarara.platform.config

import com.drarara.datahub.host.HostSettings
import org.slf4j.LoggerFactory

class HostConfigurationSource private constructor(
    private val values: Map<String, String>,
    private val prefix: String
) : ConfigurationSource {

    /** The root configuration. */
    constructor(settings: HostSettings) : this(settings.configuration, "")

    private val logger = LoggerFactory.getLogger(javaClass)

    override fun afterSegment(prefix: String): ConfigurationSource = HostConfigurationSource(values, fullKey(prefix))

    override fun getLongProperty(key: String, defaultValue: Long): Long =
        parse(key, defaultValue) { it.toLong() }

    override fun getIntProperty(key: String, defaultValue: Int): Int =
        parse(key, defaultValue) { it.toInt() }

    override fun getProperty(key: String, defaultValue: String): String = values[fullKey(key)] ?: defaultValue

    private fun fullKey(key: String) = if (prefix.isEmpty()) key else "$prefix.$key"

    private fun <T> parse(key: String, defaultValue: T, parser: (String) -> T): T {
        val value = values[fullKey(key)] ?: return defaultValue
        return try {
            parser(value)
        } catch (e: NumberFormatException) {
            logger.warn("Configuration '{}': '{}' is not a number, using {}", fullKey(key), value, defaultValue)
            defaultValue
        }
    }
}
