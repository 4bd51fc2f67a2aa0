// Stand-in for the platform's SemQLAttributeQualifiedName: the dotted path of an attribute inside a
// view (one segment for a root attribute, two for a complex sub-attribute), with value equality.
package com.drarara.platform.language.semql.model.model

class SemQLAttributeQualifiedName(segments: Array<String>) {

    val segments: List<String> = segments.toList()

    init {
        require(this.segments.isNotEmpty()) { "A qualified name needs at least one segment" }
    }

    constructor(name: String) : this(arrayOf(name))

    constructor(complexAttributeName: String, subAttributeName: String) : this(arrayOf(complexAttributeName, subAttributeName))

    constructor(name: SemQLAttribute.Name) : this(arrayOf(name.value))

    fun qualifiedNameAsString(): String = segments.joinToString(".")

    override fun equals(other: Any?): Boolean = other is SemQLAttributeQualifiedName && other.segments == segments

    override fun hashCode(): Int = segments.hashCode()

    override fun toString(): String = qualifiedNameAsString()
}
