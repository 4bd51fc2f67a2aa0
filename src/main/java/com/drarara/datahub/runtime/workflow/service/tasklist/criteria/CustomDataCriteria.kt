/*
 * Holds select expressions for custom task data and an optional data type resolver.
 */
package com.drarara.datahub.runtime.workflow.service.tasklist.criteria

import com.drarara.mdm.datahub.dataaccess.DefaultDataTypeResolver

data class CustomDataCriteria(
    val selectExpressions: Set<String>,
    val dataTypeResolver: DefaultDataTypeResolver? = null
) {
    init {
        // An empty set throws IllegalArgumentException at construction.
        require(selectExpressions.isNotEmpty()) { "selectExpressions must not be empty" }
    }
}
