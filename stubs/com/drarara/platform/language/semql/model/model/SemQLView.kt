// Stand-in for the platform's SemQLView: one view of a SemQL model (a name and its ordered attributes).
package com.drarara.platform.language.semql.model.model

class SemQLView(val name: Name, attributes: List<SemQLAttribute>) {

    /** Copied at construction: later changes to the caller's list do not reach the view. */
    val attributes: List<SemQLAttribute> = attributes.toList()

    /** Finds a root attribute by name: exact match first, then a unique case-insensitive match. */
    fun findAttribute(attributeName: String): SemQLAttribute? = findByName(attributes, attributeName)

    override fun toString(): String = "SemQLView($name)"

    /** A view name with value equality; toString gives the raw name. */
    data class Name(val value: String) {
        override fun toString(): String = value
    }

    internal companion object {
        fun findByName(attributes: List<SemQLAttribute>, attributeName: String): SemQLAttribute? =
            attributes.lastOrNull { it.name.value == attributeName }
                ?: attributes.filter { it.name.value.equals(attributeName, ignoreCase = true) }.singleOrNull()
    }
}
