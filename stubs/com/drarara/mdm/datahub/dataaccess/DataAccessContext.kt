// Stand-in for the data hub's DataAccessContext: an entity and a view type in a data location.
package com.drarara.mdm.datahub.dataaccess

import com.drarara.mdm.core.domain.DataAccessViewType
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.core.domain.EntityName

class DataAccessContext private constructor(
    val dataLocation: DataLocationName,
    val entity: EntityName,
    val viewType: DataAccessViewType
) {
    override fun equals(other: Any?): Boolean =
        other is DataAccessContext && other.dataLocation == dataLocation && other.entity == entity && other.viewType == viewType

    override fun hashCode(): Int = listOf(dataLocation, entity, viewType).hashCode()

    override fun toString(): String = "DataAccessContext($dataLocation, $entity, $viewType)"

    companion object {
        @JvmStatic
        fun getContext(dataLocation: DataLocationName, entity: EntityName, viewType: DataAccessViewType): DataAccessContext =
            DataAccessContext(dataLocation, entity, viewType)
    }
}
