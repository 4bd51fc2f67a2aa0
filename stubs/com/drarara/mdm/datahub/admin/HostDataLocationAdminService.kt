// Stand-in for the data hub's DataLocationAdminService: the data locations of the host settings, each
// ready unless the settings say otherwise (datalocation.<name>.ready); whether a model has workflows is
// read from the deployed model.
package com.drarara.mdm.datahub.admin

import com.drarara.datahub.host.HostSettings
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import java.util.concurrent.ConcurrentHashMap

class HostDataLocationAdminService(
    settings: HostSettings,
    private val logicalModelProvider: DataLocationLogicalModelProvider
) : DataLocationAdminService {

    private val names: List<DataLocationName> = settings.dataLocations.map { DataLocationName.valueOf(it.name) }

    private val ready = ConcurrentHashMap<DataLocationName, Boolean>()

    init {
        settings.dataLocations.forEach { ready[DataLocationName.valueOf(it.name)] = it.ready }
    }

    override fun getDataLocationNames(): Collection<DataLocationName> = names.toList()

    /** False for an unknown data location. */
    override fun isReady(dataLocationName: DataLocationName): Boolean = ready[dataLocationName] ?: false

    override fun modelHasWorkflows(dataLocationName: DataLocationName): Boolean =
        logicalModelProvider.getLogicalModel(dataLocationName).workflows.isNotEmpty()

    /** Marks a known data location ready or not. */
    fun setReady(dataLocationName: DataLocationName, isReady: Boolean) {
        require(dataLocationName in names) { "Unknown data location '$dataLocationName'" }
        ready[dataLocationName] = isReady
    }
}
