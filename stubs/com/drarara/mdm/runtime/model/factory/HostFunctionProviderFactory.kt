// Stand-in for the platform's FunctionProviderFactory: lists the SemQL functions of a logical model (its
// SQL functions and the built-in functions) for the SemQL SQL generator.
package com.drarara.mdm.runtime.model.factory

import com.drarara.mdm.runtime.model.logical.IModel
import java.util.Locale

class HostFunctionProviderFactory : FunctionProviderFactory {

    /** option: passed on as given; the SemQL functions listed do not depend on it here. */
    override fun createFunctionProvider(model: IModel, option: Boolean): Any =
        HostFunctionProvider(model.sqlFunctions.map { it.name to it.functionArguments.map { argument -> argument.name } }.toMap(), option)
}

/**
 * The SemQL functions available on a model: the model's SQL functions (name to argument names) and the
 * built-in functions. Names are matched case-insensitively.
 */
class HostFunctionProvider(modelFunctions: Map<String, List<String>>, val option: Boolean) {

    private val modelFunctions: Map<String, List<String>> = modelFunctions.mapKeys { it.key.uppercase(Locale.ROOT) }

    fun isFunction(name: String): Boolean = name.uppercase(Locale.ROOT).let { it in BUILT_IN_FUNCTIONS || it in modelFunctions }

    fun isModelFunction(name: String): Boolean = name.uppercase(Locale.ROOT) in modelFunctions

    /** The argument names of a model SQL function, or null for a built-in or unknown function. */
    fun modelFunctionArguments(name: String): List<String>? = modelFunctions[name.uppercase(Locale.ROOT)]

    override fun toString(): String = "HostFunctionProvider(model functions ${modelFunctions.keys})"

    companion object {
        /** The built-in functions the SemQL stand-in translates or passes through to PostgreSQL. */
        val BUILT_IN_FUNCTIONS: Set<String> = setOf(
            "SEM_CONCAT", "TO_CHAR", "CONCAT", "UPPER", "LOWER", "TRIM", "LTRIM", "RTRIM", "LENGTH", "SUBSTR",
            "SUBSTRING", "REPLACE", "COALESCE", "NULLIF", "ABS", "ROUND", "TRUNC", "FLOOR", "CEIL", "MOD",
            "GREATEST", "LEAST", "CURRENT_DATE", "CURRENT_TIMESTAMP"
        )
    }
}
