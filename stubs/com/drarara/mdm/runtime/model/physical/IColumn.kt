// Stand-in for the runtime model's physical column.
package com.drarara.mdm.runtime.model.physical

interface IColumn {
    val columnName: String
}
