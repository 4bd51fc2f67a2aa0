// Stand-in for the runtime model's authoring EntityDefinition: an entity of a data scope and the child
// entities reached from it.
package com.drarara.mdm.runtime.model.logical.workflow.authoring

import com.drarara.mdm.runtime.model.logical.IEntity

class EntityDefinition(
    val entity: IEntity,
    val toChildRefs: List<ToChildRef> = emptyList()
)
