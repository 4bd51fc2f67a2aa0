// Stand-in for the data hub's DataLocationVariablesProvider: the variables of each data location, as
// the host settings give them (datalocation.<name>.variable.<V>), the same for every user.
package com.drarara.mdm.datahub.infra

import com.drarara.datahub.host.HostSettings
import com.drarara.mdm.core.domain.DataLocationName

class HostDataLocationVariablesProvider(settings: HostSettings) : DataLocationVariablesProvider {

    private val variables: Map<String, Map<String, String>> = settings.dataLocations.associate { it.name to it.variables }

    override fun getVariableValues(dataLocation: DataLocationName, username: String): Map<String, Any?> =
        variables[dataLocation.nameString()] ?: throw InvalidDataLocationNameException("Unknown data location '$dataLocation'")
}
