// Stand-in for the runtime model's plain IFunctionArgument implementation.
package com.drarara.mdm.runtime.model.logical

class FunctionArgument(
    override val name: String,
    override val isArray: Boolean = false
) : IFunctionArgument
