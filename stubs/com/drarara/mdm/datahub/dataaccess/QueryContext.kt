// Stand-in for the data hub's QueryContext: the context of a data hub query.
package com.drarara.mdm.datahub.dataaccess

import com.drarara.mdm.core.domain.DataAccessViewType
import com.drarara.mdm.core.domain.EntityName

class QueryContext private constructor(val dataAccessContext: DataAccessContext) {

    val entity: EntityName get() = dataAccessContext.entity

    val viewType: DataAccessViewType get() = dataAccessContext.viewType

    override fun equals(other: Any?): Boolean = other is QueryContext && other.dataAccessContext == dataAccessContext

    override fun hashCode(): Int = dataAccessContext.hashCode()

    override fun toString(): String = "QueryContext($dataAccessContext)"

    companion object {
        @JvmStatic
        fun create(context: DataAccessContext): QueryContext = QueryContext(context)
    }
}
