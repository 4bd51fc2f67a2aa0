// Stand-in for the data hub's DataLocationSqlParamsHelper: merges a query's bindings with the data
// location parameters (the user name and the data location variables) for a user.
package com.drarara.mdm.datahub.infra.jdbc

import com.drarara.commons.sql.SqlTypedValue
import com.drarara.commons.sql.meta.DBType
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationVariablesProvider
import com.drarara.mdm.infra.security.PlatformUserRoleRepository
import java.util.Optional

class DataLocationSqlParamsHelper(
    @Suppress("unused") private val platformUserRoleRepository: PlatformUserRoleRepository,
    private val variablesProvider: DataLocationVariablesProvider
) {
    /**
     * The data location parameters first (V_USERNAME, then the variables), then the caller's
     * parameters, which win on a shared name. Any other name stays unbound.
     * sessionContext: an optional session context; none is used by this stand-in.
     */
    fun sqlTypedParams(
        dataLocation: DataLocationName,
        username: String,
        @Suppress("UNUSED_PARAMETER") sessionContext: Optional<out Any>,
        params: Map<String, SqlTypedValue>,
        @Suppress("UNUSED_PARAMETER") dbType: DBType
    ): Map<String, SqlTypedValue> {
        val result = LinkedHashMap<String, SqlTypedValue>()
        result[USERNAME_PARAMETER] = SqlTypedValue.createForUnknownType(username)
        variablesProvider.getVariableValues(dataLocation, username).forEach { (name, value) ->
            result[name] = SqlTypedValue.createForUnknownType(value)
        }
        result.putAll(params)
        return result
    }

    companion object {
        const val USERNAME_PARAMETER = "V_USERNAME"
    }
}
