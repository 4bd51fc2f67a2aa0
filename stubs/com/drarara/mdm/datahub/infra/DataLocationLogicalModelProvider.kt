// Stand-in for the data hub's DataLocationLogicalModelProvider: the logical model deployed in a data
// location.
package com.drarara.mdm.datahub.infra

import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.runtime.model.logical.IModel

interface DataLocationLogicalModelProvider {
    fun getLogicalModel(name: DataLocationName): IModel
}
