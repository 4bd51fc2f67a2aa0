// Stand-in for the platform's ConfigurationSource: hierarchical key/value configuration.
package com.drarara.platform.config

interface ConfigurationSource {

    /** A view of the keys under [prefix]: key `k` of the view reads `"$prefix.k"` here. */
    fun afterSegment(prefix: String): ConfigurationSource

    /** The value of [key] as a Long, or [defaultValue] when the key is missing. */
    fun getLongProperty(key: String, defaultValue: Long): Long

    /** The value of [key] as an Int, or [defaultValue] when the key is missing. */
    fun getIntProperty(key: String, defaultValue: Int): Int

    /** The value of [key], or [defaultValue] when the key is missing. */
    fun getProperty(key: String, defaultValue: String): String
}
