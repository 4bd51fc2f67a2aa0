/*
 * Resolves, on each request for its target, the DataSource that belongs to the data location held
 * in the thread's DataLocationContextHolder, so one DataSource bean serves whichever location is
 * current. The DataSourceLookup is asked by name, and the same resolved target is exposed as the
 * InfrastructureProxy's wrapped object.
 */
package com.drarara.datahub.runtime.workflow.adapter.spring

import com.google.common.base.Preconditions
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import org.springframework.core.InfrastructureProxy
import org.springframework.jdbc.datasource.DelegatingDataSource
import org.springframework.jdbc.datasource.lookup.DataSourceLookup
import javax.sql.DataSource

/**
 * A {@link DelegatingDataSource} that delegates to the current DataLocation DataSource.
 */
internal class CurrentDataLocationDelegatingDataSource(private val dataSourceLookup: DataSourceLookup)
    : DelegatingDataSource(), InfrastructureProxy {

    /**
     * Overrides the stored target, so the lookup runs on every call and follows context changes on
     * the thread between calls.
     */
    override fun getTargetDataSource(): DataSource? {
        return dataSourceLookup.getDataSource(getCurrentDataLocationName())
    }

    /**
     * Resolved per call like the target, so the wrapped object also depends on the current data
     * location.
     */
    override fun getWrappedObject(): Any {
        return this.targetDataSource!!
    }

    private fun getCurrentDataLocationName(): String {
        val dlocName = DataLocationContextHolder.getContext().dataLocationName
        // Throws IllegalStateException before any lookup when no data location name is set in the
        // context.
        Preconditions.checkState(dlocName != null, "No current data location name")
        return dlocName!!
    }
}
