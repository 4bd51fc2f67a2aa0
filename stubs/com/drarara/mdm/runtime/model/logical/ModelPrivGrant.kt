// Stand-in for the runtime model's privilege grant: grants model privileges to a role; data-admin
// grants give the "workflow admins" email recipients.
package com.drarara.mdm.runtime.model.logical

class ModelPrivGrant(
    val roleName: String?,
    val isDataAdmin: Boolean
)
