// Stand-in for the platform's CurrentNodeIdProvider: the id of this cluster node.
package com.drarara.platform.noderegistry.service.currentnode

interface CurrentNodeIdProvider {

    fun currentNodeId(): String
}
