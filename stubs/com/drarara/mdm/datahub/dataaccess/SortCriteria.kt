// Stand-in for the data hub's SortCriteria: the sort order of a data hub query, as SemQL expressions on
// the queried view, each ascending or descending. Value equality.
package com.drarara.mdm.datahub.dataaccess

class SortCriteria private constructor(val criteria: List<Criterion>) {

    data class Criterion(val semQL: String, val ascending: Boolean)

    override fun equals(other: Any?): Boolean = other is SortCriteria && other.criteria == criteria

    override fun hashCode(): Int = criteria.hashCode()

    override fun toString(): String = "SortCriteria$criteria"

    companion object {
        @JvmField
        val EMPTY_SORT_CRITERIA: SortCriteria = SortCriteria(emptyList())

        @JvmStatic
        fun of(criteria: List<Criterion>): SortCriteria = SortCriteria(criteria.toList())
    }
}
