// Stand-in for the runtime model's IEntity: an entity of the logical model with its kind, matching and
// history flags, attributes, references and display cards. Java on purpose: the module reads some
// members both as properties and as getX()/isX() calls.
package com.drarara.mdm.runtime.model.logical;

import com.drarara.mdm.core.domain.EntityName;
import com.drarara.mdm.core.domain.EntityType;
import com.drarara.mdm.runtime.model.common.IAttribute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

public interface IEntity {

    /** The SemQL entity name, the string form of {@link #getEntityName()}. */
    @NotNull String getName();

    @NotNull EntityName getEntityName();

    @NotNull String getPhysicalName();

    @NotNull EntityType getEntityType();

    boolean isMultiPub();

    boolean isFuzzyMatched();

    boolean isIdMatched();

    boolean isBasic();

    boolean isEnableDelete();

    boolean isHistorizeGolden();

    boolean isHistorizeMaster();

    @NotNull IAtomicAttribute getPkAttribute();

    /** Atomic and complex attributes, the primary key included. */
    @NotNull Collection<IAttribute> getAttributes();

    /** References held by this entity (it is their "from" side). */
    @NotNull List<IReference> getReferencedRefs();

    /** References pointing at this entity (it is their "to" side). */
    @NotNull List<IReference> getReferencingRefs();

    /** The referenced reference of that name, or null. */
    IReference getReferencedRef(String name);

    @Nullable DisplayCard getDefaultDisplayCard();

    /** The display card of that name, or null. */
    @Nullable DisplayCard getDisplayCard(String name);
}
