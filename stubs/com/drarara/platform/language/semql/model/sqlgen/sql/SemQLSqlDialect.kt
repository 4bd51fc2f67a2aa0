// Stand-in for the platform's SemQL dialect: the database-specific SQL forms used when SemQL is
// turned into SQL.
package com.drarara.platform.language.semql.model.sqlgen.sql

enum class SemQLSqlDialect {

    POSTGRESQL {
        override val dualSource = "(SELECT 1 AS DUMMY)"
        override fun concatenate(values: List<String>) = "CONCAT(${values.joinToString(", ")})"
        override fun castToString(expression: String) = "CAST($expression AS VARCHAR)"
        override fun semConcat(separator: String, removeNulls: Boolean, values: List<String>) =
            concatWs(separator, removeNulls, values)
    },

    ORACLE {
        override val dualSource = "DUAL"
        override fun concatenate(values: List<String>) = values.joinToString(" || ")
        override fun castToString(expression: String) = "TO_CHAR($expression)"

        /** Oracle has no CONCAT_WS; its || reads null as an empty string. */
        override fun semConcat(separator: String, removeNulls: Boolean, values: List<String>) =
            if (removeNulls) {
                "SUBSTR(" + values.joinToString(" || ") { "CASE WHEN $it IS NOT NULL THEN $separator || $it END" } +
                        ", LENGTH($separator) + 1)"
            } else {
                values.joinToString(" || $separator || ")
            }
    },

    SQLSERVER {
        override val dualSource = "(SELECT 1 AS DUMMY)"
        override fun concatenate(values: List<String>) = "CONCAT(${values.joinToString(", ")})"
        override fun castToString(expression: String) = "CAST($expression AS NVARCHAR(MAX))"
        override fun semConcat(separator: String, removeNulls: Boolean, values: List<String>) =
            concatWs(separator, removeNulls, values)
    };

    /** A one-row table with no columns of interest, for views with no table behind them. */
    abstract val dualSource: String

    /**
     * String concatenation (SemQL ||), where a null value counts as an empty string, as with
     * Oracle's ||.
     */
    abstract fun concatenate(values: List<String>): String

    abstract fun castToString(expression: String): String

    /**
     * The values joined with the separator. With removeNulls, null values and their separators are
     * skipped; otherwise a null value counts as an empty string.
     */
    abstract fun semConcat(separator: String, removeNulls: Boolean, values: List<String>): String

    /**
     * A call of a SemQL function that the database does not have under the same form: TO_CHAR with
     * one argument is a cast to text outside Oracle. Any other call is passed through by name.
     */
    fun functionCall(name: String, arguments: List<String>): String =
        if (this != ORACLE && name.equals("TO_CHAR", ignoreCase = true) && arguments.size == 1) {
            castToString(arguments.single())
        } else {
            name + "(" + arguments.joinToString(", ") + ")"
        }

    /** A string literal, with its quotes doubled. */
    fun stringLiteral(value: String): String = "'" + value.replace("'", "''") + "'"

    protected fun concatWs(separator: String, removeNulls: Boolean, values: List<String>): String {
        val arguments = if (removeNulls) values else values.map { "COALESCE(${castToString(it)}, '')" }
        return "CONCAT_WS($separator, ${arguments.joinToString(", ")})"
    }
}
