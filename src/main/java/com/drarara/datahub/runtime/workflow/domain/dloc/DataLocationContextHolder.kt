/*
 * Keeps a separate DataLocationContext per thread, read with getContext and replaced with
 * setContext.
 */
package com.drarara.datahub.runtime.workflow.domain.dloc

object DataLocationContextHolder {

    /**
     * A thread that never called setContext gets an empty context whose name is null.
     */
    private val dataLocationContextThreadLocal: ThreadLocal<DataLocationContext> = ThreadLocal.withInitial { DataLocationContext() }

    fun getContext ( ): DataLocationContext
    {
        return dataLocationContextThreadLocal.get()
    }

    fun setContext (context: DataLocationContext )
    {
        dataLocationContextThreadLocal.set(context)
    }

    fun clearContext ( )
    {
        // After removal, the next getContext on this thread yields a fresh empty context, not
        // null.
        dataLocationContextThreadLocal.remove()
}

}
