// Stand-in for the runtime model's IPhysicalModel: the physical tables of a logical model's entities.
package com.drarara.mdm.runtime.model.physical

import com.drarara.mdm.core.domain.EntityName

interface IPhysicalModel {
    /** Throws IllegalArgumentException for an entity the model does not have. */
    fun getEntityTableMapping(entityName: EntityName): IEntityTableMapping
}
