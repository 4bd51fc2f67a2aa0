// Stand-in for the data hub's DataLocationDataSourceProvider: one DataSource per data location of the
// host settings, on the JDBC URL, user and driver the settings give (a new connection per request).
package com.drarara.mdm.datahub.infra

import com.drarara.datahub.host.HostSettings
import com.drarara.mdm.core.domain.DataLocationName
import org.springframework.jdbc.datasource.SimpleDriverDataSource
import java.sql.Driver
import javax.sql.DataSource

class HostDataLocationDataSourceProvider(settings: HostSettings) : DataLocationDataSourceProvider {

    private val dataSources: Map<String, DataSource> =
        settings.dataLocations.associate { it.name to createDataSource(it.jdbc) }

    override fun getDataSource(name: DataLocationName): DataSource =
        dataSources[name.nameString()] ?: throw InvalidDataLocationNameException("Unknown data location '$name'")

    companion object {
        /** A DataSource on the settings' JDBC URL, opening a new connection for each request. */
        @JvmStatic
        fun createDataSource(jdbc: HostSettings.JdbcSettings): DataSource {
            val driver = Class.forName(jdbc.driverClassName, true, HostDataLocationDataSourceProvider::class.java.classLoader)
                .getDeclaredConstructor().newInstance() as Driver
            return SimpleDriverDataSource(driver, jdbc.url, jdbc.user ?: "", jdbc.password ?: "")
        }
    }
}
