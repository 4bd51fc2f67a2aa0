// Stand-in for the platform's EntityName: the logical name of an entity, as a value object.
package com.drarara.mdm.core.domain

class EntityName private constructor(private val name: String) {

    fun nameString(): String = name

    operator fun plus(suffix: String): String = name + suffix

    override fun equals(other: Any?): Boolean = other is EntityName && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name

    companion object {
        /** Any name is accepted; the empty name serves as a "no entity" placeholder. */
        @JvmStatic
        fun valueOf(name: String): EntityName = EntityName(name)
    }
}
