// Stand-in for the runtime model's ITable: a physical table and all its columns (B_LOADID included).
package com.drarara.mdm.runtime.model.physical

interface ITable {
    val tableName: String
    val columns: Collection<IColumn>
}
