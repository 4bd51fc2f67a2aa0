// Stand-in for the runtime model's authoring DataScope: the root entities (and their child entities) a
// data authoring workflow works on.
package com.drarara.mdm.runtime.model.logical.workflow.authoring

class DataScope(
    /** Entity names must be unique. */
    val rootEntities: List<RootEntity>
)
