// Stand-in for the platform's InactiveNodeIdsProvider: the ids of cluster nodes considered dead.
package com.drarara.platform.noderegistry.service.inactivenodes

interface InactiveNodeIdsProvider {

    fun inactiveNodeIds(): Collection<String>
}
