// Stand-in for the platform's InactiveNodeIdsProvider: the inactive node ids of the host settings
// (node.inactive); the host or a test may change them while running.
package com.drarara.platform.noderegistry.service.inactivenodes

import com.drarara.datahub.host.HostSettings
import java.util.concurrent.CopyOnWriteArraySet

class HostInactiveNodeIdsProvider(settings: HostSettings) : InactiveNodeIdsProvider {

    private val nodeIds = CopyOnWriteArraySet<String>(settings.inactiveNodeIds)

    override fun inactiveNodeIds(): Collection<String> = nodeIds.toList()

    fun setInactiveNodeIds(ids: Collection<String>) {
        nodeIds.clear()
        nodeIds.addAll(ids)
    }
}
