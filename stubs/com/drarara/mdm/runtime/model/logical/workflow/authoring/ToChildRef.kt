// Stand-in for the runtime model's link from a data-scope entity to a child entity.
package com.drarara.mdm.runtime.model.logical.workflow.authoring

import com.drarara.mdm.runtime.model.logical.IReference

class ToChildRef(
    /** The child entity. */
    val entityDefinition: EntityDefinition,
    /** The child's reference to its parent (its name is looked up on the child entity). */
    val toEntityReference: IReference
)
