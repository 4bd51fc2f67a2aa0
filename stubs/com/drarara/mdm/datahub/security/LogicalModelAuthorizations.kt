// Stand-in for the data hub's logical model authorizations: the privileges granted to a set of roles.
package com.drarara.mdm.datahub.security

interface LogicalModelAuthorizations {
    /** Whether the roles hold the data admin privilege on the model. */
    val isDataAdmin: Boolean
}
