// Stand-in for the data hub's stored procedure executor: calls a database procedure, such as
// P(:a, :b), on the data location's data source with named parameters.
package com.drarara.mdm.datahub.infra.jdbc

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource

interface StoredProcedureExecutor {
    fun execute(procedureExpression: String, params: MapSqlParameterSource)
}
