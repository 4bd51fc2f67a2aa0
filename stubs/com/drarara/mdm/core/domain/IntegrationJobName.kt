// Stand-in for the platform's IntegrationJobName: the name of an integration job, as a value object.
package com.drarara.mdm.core.domain

class IntegrationJobName private constructor(private val name: String) {

    override fun equals(other: Any?): Boolean = other is IntegrationJobName && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name

    companion object {
        @JvmStatic
        fun valueOf(name: String): IntegrationJobName = IntegrationJobName(name)
    }
}
