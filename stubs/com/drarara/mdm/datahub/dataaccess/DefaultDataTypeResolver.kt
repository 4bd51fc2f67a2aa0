// Stand-in for the data hub's DefaultDataTypeResolver: the fallback logical type of a selected SemQL
// expression when its type cannot be computed.
package com.drarara.mdm.datahub.dataaccess

import com.drarara.mdm.runtime.model.common.LogicalDataType

fun interface DefaultDataTypeResolver {
    fun getDefaultDataType(semQL: String): LogicalDataType?
}
