// Stand-in for the runtime model's FunctionProviderFactory: gives the SemQL functions of a logical model
// (its SQL functions and the built-ins) to the SQL generator. Its working implementation comes from the
// host. The product is typed Any because the SemQL SQL select factory stand-in takes its function
// provider as Any.
package com.drarara.mdm.runtime.model.factory

import com.drarara.mdm.runtime.model.logical.IModel

interface FunctionProviderFactory {
    /** The module passes option = false; its meaning belongs to the host implementation. */
    fun createFunctionProvider(model: IModel, option: Boolean): Any
}
