// Stand-in for the platform's ApplicationName: the name of an application, as a value object.
package com.drarara.mdm.core.domain

class ApplicationName private constructor(private val name: String) {

    override fun equals(other: Any?): Boolean = other is ApplicationName && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name

    companion object {
        @JvmStatic
        fun valueOf(name: String): ApplicationName = ApplicationName(name)
    }
}
