// Stand-in for the data hub's LoadService: allocates load ids (data sets).
package com.drarara.mdm.datahub.services.load

import com.drarara.mdm.core.domain.LoadId

interface LoadService {
    fun nextLoadId(): LoadId
}
