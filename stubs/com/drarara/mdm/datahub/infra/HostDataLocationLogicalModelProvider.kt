// Stand-in for the data hub's DataLocationLogicalModelProvider: the logical model of each data location,
// read from the model JSON file the host settings name (datalocation.<name>.model) when the provider is
// created. The host or a test may deploy another model while running.
package com.drarara.mdm.datahub.infra

import com.drarara.datahub.host.HostSettings
import com.drarara.datahub.host.LogicalModelJsonReader
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.runtime.model.logical.IModel
import java.util.concurrent.ConcurrentHashMap

class HostDataLocationLogicalModelProvider(settings: HostSettings) : DataLocationLogicalModelProvider {

    private val models = ConcurrentHashMap<String, IModel>()

    init {
        val reader = LogicalModelJsonReader()
        settings.dataLocations.forEach { models[it.name] = reader.read(it.modelUrl) }
    }

    override fun getLogicalModel(name: DataLocationName): IModel =
        models[name.nameString()] ?: throw InvalidDataLocationNameException("Unknown data location '$name'")

    /** Deploys [model] in the data location (an existing one). */
    fun setLogicalModel(name: DataLocationName, model: IModel) {
        models.computeIfPresent(name.nameString()) { _, _ -> model }
            ?: throw InvalidDataLocationNameException("Unknown data location '$name'")
    }
}
