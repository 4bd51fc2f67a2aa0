// Stand-in for the runtime model's IReference: a many-to-one reference from a child ("from") entity to a
// parent ("to") entity, with its navigation role names and its foreign attribute. Java on purpose: the
// module reads several members both as properties and as getX() calls.
package com.drarara.mdm.runtime.model.logical;

import org.jetbrains.annotations.NotNull;

public interface IReference {

    @NotNull String getName();

    /** The referencing (child) entity, which holds the foreign key. */
    @NotNull IEntity getFromEntity();

    /** The referenced (parent) entity. */
    @NotNull IEntity getToEntity();

    /** Navigation name from the parent to its children. */
    @NotNull String getFromRoleName();

    /** Navigation name from a child to its parent. */
    @NotNull String getToRoleName();

    @NotNull IForeignAttribute getForeignAttribute();
}
