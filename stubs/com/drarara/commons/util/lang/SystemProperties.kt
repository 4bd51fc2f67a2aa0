// Stand-in for the platform's SystemProperties: typed reads of JVM system properties with defaults.
package com.drarara.commons.util.lang

object SystemProperties {

    /** The property as an Int; [default] when it is absent or not a number. */
    @JvmStatic
    fun intProp(name: String, default: Int): Int = System.getProperty(name)?.trim()?.toIntOrNull() ?: default

    /** The property as a Boolean ("true"/"false", any case); [default] when absent or anything else. */
    @JvmStatic
    fun booleanProp(name: String, default: Boolean): Boolean = when (System.getProperty(name)?.trim()?.lowercase()) {
        "true" -> true
        "false" -> false
        else -> default
    }

    /** The property's value; [default] when it is absent. */
    @JvmStatic
    fun stringProp(name: String, default: String): String = System.getProperty(name) ?: default
}
