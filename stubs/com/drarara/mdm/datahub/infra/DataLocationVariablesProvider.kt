// Stand-in for the data hub's DataLocationVariablesProvider: the data location variables that can be
// bound as SQL parameters, for a user.
package com.drarara.mdm.datahub.infra

import com.drarara.mdm.core.domain.DataLocationName

interface DataLocationVariablesProvider {
    /** Variable names to their values for this user in this data location. */
    fun getVariableValues(dataLocation: DataLocationName, username: String): Map<String, Any?>
}
