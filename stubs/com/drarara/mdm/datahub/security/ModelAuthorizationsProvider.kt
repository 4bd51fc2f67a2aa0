// Stand-in for the data hub's ModelAuthorizationsProvider: what a set of roles may do on the logical
// model of a data location.
package com.drarara.mdm.datahub.security

import com.drarara.mdm.core.domain.DataLocationName

interface ModelAuthorizationsProvider {
    fun getLogicalModelAuthorizations(name: DataLocationName, roles: Collection<String>): LogicalModelAuthorizations
}
