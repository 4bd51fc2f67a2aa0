// Stand-in for the runtime model's plain data-access model implementation: views keyed by entity and
// view type.
package com.drarara.mdm.runtime.model.dataaccess

import com.drarara.mdm.core.domain.DataAccessViewType
import com.drarara.mdm.core.domain.EntityName

class DataAccessModel(
    private val views: Map<Pair<EntityName, DataAccessViewType>, IView>
) : IDataAccessModel {

    override fun getView(entityName: EntityName, viewType: DataAccessViewType): IView =
        views[entityName to viewType]
            ?: throw IllegalArgumentException("No $viewType view for entity '$entityName'")
}
