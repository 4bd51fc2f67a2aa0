// Stand-in for the runtime model's plain ITable implementation.
package com.drarara.mdm.runtime.model.physical

class Table(
    override val tableName: String,
    override val columns: List<IColumn>
) : ITable {

    override fun toString(): String = "Table[$tableName]"
}
