// Stand-in for the data hub's DataLocationDataSourceProvider: the JDBC data source of a data location.
package com.drarara.mdm.datahub.infra

import com.drarara.mdm.core.domain.DataLocationName
import javax.sql.DataSource

interface DataLocationDataSourceProvider {
    /** Throws InvalidDataLocationNameException for an unknown data location. */
    fun getDataSource(name: DataLocationName): DataSource
}
