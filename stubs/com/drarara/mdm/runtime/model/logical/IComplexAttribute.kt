// Stand-in for the runtime model's IComplexAttribute: a group of sub-attributes (e.g. an address) stored
// in several columns, with the sub-attributes that make up its display name.
package com.drarara.mdm.runtime.model.logical

import com.drarara.mdm.runtime.model.common.IAttribute

interface IComplexAttribute : IAttribute {
    val complexAtomicAttributes: Collection<IComplexAtomicAttribute>

    /** The sub-attributes concatenated into the display name, in order. */
    val dnAttributes: Collection<IAttribute>

    val dnSeparator: String?
}
