// Stand-in for the platform's DataPage: one page of query results (the elements for an offset and a
// limit, and whether more rows follow).
package com.drarara.commons.util.pagination

class DataPage<T>(
    val elements: List<T>,
    val offset: Long,
    val limit: Int,
    val hasMore: Boolean
) {
    /** The same page with each element mapped; the paging information is kept. */
    fun <R> withMappedElements(mapper: (T) -> R): DataPage<R> = DataPage(elements.map(mapper), offset, limit, hasMore)
}
