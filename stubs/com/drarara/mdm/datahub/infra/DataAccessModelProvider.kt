// Stand-in for the data hub's DataAccessModelProvider: the data access model (entity views) of a data
// location.
package com.drarara.mdm.datahub.infra

import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.runtime.model.dataaccess.IDataAccessModel

interface DataAccessModelProvider {
    fun getDataModel(name: DataLocationName): IDataAccessModel
}
