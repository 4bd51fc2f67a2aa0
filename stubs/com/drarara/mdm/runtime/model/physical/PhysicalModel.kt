// Stand-in for the runtime model's plain IPhysicalModel implementation: table mappings keyed by entity.
package com.drarara.mdm.runtime.model.physical

import com.drarara.mdm.core.domain.EntityName

class PhysicalModel(
    private val mappings: Map<EntityName, IEntityTableMapping>
) : IPhysicalModel {

    override fun getEntityTableMapping(entityName: EntityName): IEntityTableMapping =
        mappings[entityName] ?: throw IllegalArgumentException("No table mapping for entity '$entityName'")
}
