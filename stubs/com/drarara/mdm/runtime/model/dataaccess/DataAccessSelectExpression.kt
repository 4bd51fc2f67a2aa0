// Stand-in for the runtime model's DataAccessSelectExpression: SemQL select expressions over view
// attributes.
package com.drarara.mdm.runtime.model.dataaccess

import com.drarara.mdm.runtime.model.common.LogicalDataType

object DataAccessSelectExpression {

    /** A SemQL expression rendering the attribute as text: text attributes as they are, others through TO_CHAR. */
    fun wrapInToCharFunction(attributeName: String, logicalType: LogicalDataType): String =
        when (logicalType) {
            LogicalDataType.STRING, LogicalDataType.LONG_TEXT -> attributeName
            else -> "TO_CHAR($attributeName)"
        }
}
