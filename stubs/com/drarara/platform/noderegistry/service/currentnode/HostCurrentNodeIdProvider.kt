// Stand-in for the platform's CurrentNodeIdProvider: the node id of the host settings (node.id).
package com.drarara.platform.noderegistry.service.currentnode

class HostCurrentNodeIdProvider(private val nodeId: String) : CurrentNodeIdProvider {

    override fun currentNodeId(): String = nodeId
}
