// Stand-in for the runtime model's plain IViewAttribute implementation.
package com.drarara.mdm.runtime.model.dataaccess

import com.drarara.mdm.runtime.model.common.IAttribute

class ViewAttribute<T : IAttribute>(
    override val name: String,
    override val attribute: T,
    override val tableColumn: String? = null
) : IViewAttribute<T> {

    override fun toString(): String = "ViewAttribute[$name]"
}
