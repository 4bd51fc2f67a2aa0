/*
 * Adapts a DataLocationDataSourceProvider to Spring's DataSourceLookup by turning the string name
 * into a DataLocationName before asking the provider. An InvalidDataLocationNameException raised
 * while converting or resolving the name is rethrown as DataSourceLookupFailureException, the type
 * DataLocationTransactionTracker catches to return null.
 */
package com.drarara.datahub.runtime.workflow.adapter.spring

import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationDataSourceProvider
import com.drarara.mdm.datahub.infra.InvalidDataLocationNameException
import org.springframework.jdbc.datasource.lookup.DataSourceLookup
import org.springframework.jdbc.datasource.lookup.DataSourceLookupFailureException
import javax.sql.DataSource

/**
 * A DataSourceLookup that relies on the {@link com.drarara.mdm.datahub.infra.DataLocationDataSourceProvider}.
 */
internal class DataLocationDataSourceLookup(private val dataLocationDataSourceProvider: DataLocationDataSourceProvider):
        DataSourceLookup {
    override fun getDataSource(dataLocationName: String): DataSource {
        try {
            return dataLocationDataSourceProvider.getDataSource(
                    DataLocationName.valueOf(dataLocationName)
            )
        } catch (e: InvalidDataLocationNameException) {
            // The original exception is kept as the cause.
            throw DataSourceLookupFailureException("Unable to lookup data source of DataLocation $dataLocationName", e)
        }

    }

}
