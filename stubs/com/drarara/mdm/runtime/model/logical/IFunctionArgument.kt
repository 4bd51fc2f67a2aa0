// Stand-in for the runtime model's IFunctionArgument: one argument of a model SQL function.
package com.drarara.mdm.runtime.model.logical

interface IFunctionArgument {
    val name: String
    val isArray: Boolean
}

