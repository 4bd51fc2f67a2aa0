// Stand-in for the runtime model's data-access model of a data location: gives the data-access view of
// an entity for a view type.
package com.drarara.mdm.runtime.model.dataaccess

import com.drarara.mdm.core.domain.DataAccessViewType
import com.drarara.mdm.core.domain.EntityName

interface IDataAccessModel {
    fun getView(entityName: EntityName, viewType: DataAccessViewType): IView
}
