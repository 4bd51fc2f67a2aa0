// Stand-in for the runtime model's plain IComplexAttribute implementation. Its sub-attributes point back
// at it, so they are added after construction.
package com.drarara.mdm.runtime.model.logical

import com.drarara.mdm.runtime.model.common.IAttribute

class ComplexAttribute(
    override val name: String,
    /** Names of the sub-attributes making up the display name, in order. */
    private val dnAttributeNames: List<String> = emptyList(),
    override val dnSeparator: String? = null
) : IComplexAttribute {

    private val subAttributes = mutableListOf<IComplexAtomicAttribute>()

    override val complexAtomicAttributes: Collection<IComplexAtomicAttribute>
        get() = subAttributes.toList()

    override val dnAttributes: Collection<IAttribute>
        get() = dnAttributeNames.map { dnName ->
            subAttributes.firstOrNull { it.name == dnName }
                ?: throw IllegalStateException("Complex attribute '$name' has no sub-attribute '$dnName'")
        }

    fun addComplexAtomicAttribute(subAttribute: IComplexAtomicAttribute) {
        subAttributes.add(subAttribute)
    }

    override fun toString(): String = "ComplexAttribute[$name]"
}
