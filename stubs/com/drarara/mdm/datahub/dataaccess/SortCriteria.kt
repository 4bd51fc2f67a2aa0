// Stand-in for the data hub's SortCriteria: the sort order of a data hub query.
package com.drarara.mdm.datahub.dataaccess

class SortCriteria private constructor() {
    override fun toString(): String = "SortCriteria[]"

    companion object {
        @JvmField
        val EMPTY_SORT_CRITERIA: SortCriteria = SortCriteria()
    }
}
