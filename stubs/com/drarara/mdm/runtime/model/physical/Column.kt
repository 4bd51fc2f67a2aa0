// Stand-in for the runtime model's plain physical column implementation.
package com.drarara.mdm.runtime.model.physical

data class Column(
    override val columnName: String
) : IColumn
