// Stand-in for the runtime model's SQL function: a database function or procedure declared in the
// model, with its arguments in declaration order.
package com.drarara.mdm.runtime.model.logical

class SqlFunction(
    val name: String,
    val functionArguments: List<IFunctionArgument>
)
