// Stand-in for the converter returned by the platform's SQLDialect.booleanConverter(): the database
// representation of a boolean for the dialect.
package com.drarara.commons.sql.meta

class BooleanConverter internal constructor(private val trueValue: Any, private val falseValue: Any) {

    fun convertToDB(value: Boolean): Any = if (value) trueValue else falseValue
}
