// Stand-in for the data hub's DataRow: one row of a data hub query, with its record id and context.
package com.drarara.mdm.datahub.dataaccess

interface DataRow {
    fun recordID(): RecordID?

    fun context(): QueryContext
}
