// Stand-in for the platform's DataLocationName: the name of a data location, as a value object.
package com.drarara.mdm.core.domain

import com.drarara.mdm.datahub.infra.InvalidDataLocationNameException

class DataLocationName private constructor(private val name: String) {

    fun nameString(): String = name

    override fun equals(other: Any?): Boolean = other is DataLocationName && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name

    companion object {
        /** Throws InvalidDataLocationNameException for a null or blank name. */
        @JvmStatic
        fun valueOf(name: String?): DataLocationName {
            if (name.isNullOrBlank()) {
                throw InvalidDataLocationNameException("Invalid data location name '$name'")
            }
            return DataLocationName(name)
        }
    }
}
