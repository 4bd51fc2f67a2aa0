// Stand-in for the runtime model's IViewAttribute: an attribute of a data-access view, wrapping the
// model attribute it exposes and, when it has one, the table column it is read from.
package com.drarara.mdm.runtime.model.dataaccess

import com.drarara.mdm.runtime.model.common.IAttribute

interface IViewAttribute<T : IAttribute> {
    /** The logical attribute name in the view. */
    val name: String

    val attribute: T

    /** The table column backing this attribute, or null when it is not read from a column. */
    val tableColumn: String?
}
