/*
 * Runs SemQL selects within a workflow data scope and calls database procedures on behalf of a
 * given user, with username defaulting to the literal $$internal$$. query returns a page from
 * offset with at most limit rows, and by default that is all rows from the start.
 */
package com.drarara.datahub.runtime.workflow.domain.semql

import com.drarara.commons.util.pagination.DataPage
import com.drarara.datahub.runtime.workflow.domain.core.definition.DataScope
import com.drarara.mdm.datahub.dataaccess.DataMap
import com.drarara.mdm.datahub.dataaccess.DefaultDataTypeResolver
import com.drarara.platform.language.semql.model.sqlgen.SemQLSelect

interface SemQLQueryService {

    fun query(
        semQLSelect: SemQLSelect,
        bindings: Map<String, Any?> = emptyMap(),
        workflowDataScope: DataScope,
        username: String = "\$\$internal\$\$",
        resolver: DefaultDataTypeResolver? = null,
        offset: Long = 0,
        limit: Int = Int.MAX_VALUE
    ): DataPage<DataMap>

    /**
     * May return null; AssigneeConditionResolver turns null into an empty map and fails its check.
     */
    fun queryForSingleton(
        semQLSelect: SemQLSelect,
        bindings: Map<String, Any?> = emptyMap(),
        workflowDataScope: DataScope,
        username: String = "\$\$internal\$\$",
        resolver: DefaultDataTypeResolver? = null
    ): DataMap?

    fun callDatabaseProcedure(
        procedureExpression: String,
        bindings: Map<String, Any?>,
        username: String = "\$\$internal\$\$"
    )

}
