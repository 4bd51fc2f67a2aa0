// Stand-in for the platform's data-type-handler contract of SemQLExpressionScalarDataTypeComputer:
// turns a SemQL scalar type into the caller's data type representation.
package com.drarara.platform.language.semql.type

import com.drarara.platform.language.semql.model.model.ScalarDataType

interface DataTypeHandler<T> {
    fun fromScalarDataType(scalarDataType: ScalarDataType): T
}
