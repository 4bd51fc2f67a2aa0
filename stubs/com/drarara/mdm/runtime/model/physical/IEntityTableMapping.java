// Stand-in for the runtime model's IEntityTableMapping: the physical tables of one entity by table type.
// Java on purpose: the module reads entity both as a property and as getEntity().
package com.drarara.mdm.runtime.model.physical;

import com.drarara.mdm.runtime.model.logical.IEntity;

import org.jetbrains.annotations.NotNull;

public interface IEntityTableMapping {

    @NotNull IEntity getEntity();

    /** The table of that type; throws IllegalArgumentException when the entity has none. */
    @NotNull ITable getTable(@NotNull TableType type);

    boolean hasTable(@NotNull TableType type);
}
