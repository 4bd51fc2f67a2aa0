// Stand-in for the platform's PlatformUserRoleRepository: the roles of the platform users. The module
// only hands it to DataLocationSqlParamsHelper and calls nothing on it.
package com.drarara.mdm.infra.security

interface PlatformUserRoleRepository
