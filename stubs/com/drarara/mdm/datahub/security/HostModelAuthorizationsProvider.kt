// Stand-in for the data hub's ModelAuthorizationsProvider: what a set of roles may do on a data
// location's model, read from the model's privilege grants. The platform super-administrator role is
// data admin everywhere.
package com.drarara.mdm.datahub.security

import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.infra.security.UserAuth

class HostModelAuthorizationsProvider(
    private val logicalModelProvider: DataLocationLogicalModelProvider
) : ModelAuthorizationsProvider {

    override fun getLogicalModelAuthorizations(name: DataLocationName, roles: Collection<String>): LogicalModelAuthorizations {
        val dataAdmin = UserAuth.DRARARA_ADMIN_ROLE in roles ||
            logicalModelProvider.getLogicalModel(name).modelPrivGrants.any { it.isDataAdmin && it.roleName != null && it.roleName in roles }
        return Authorizations(dataAdmin)
    }

    private class Authorizations(override val isDataAdmin: Boolean) : LogicalModelAuthorizations
}
