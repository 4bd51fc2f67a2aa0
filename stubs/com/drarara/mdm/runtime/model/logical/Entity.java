// Stand-in for the runtime model's plain IEntity implementation. References and display cards point back
// at their entity, so they are added after construction.
package com.drarara.mdm.runtime.model.logical;

import com.drarara.mdm.core.domain.EntityName;
import com.drarara.mdm.core.domain.EntityType;
import com.drarara.mdm.runtime.model.common.IAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Entity implements IEntity {

    private final EntityName entityName;
    private final String physicalName;
    private final EntityType entityType;
    private final boolean multiPub;
    private final boolean fuzzyMatched;
    private final boolean idMatched;
    private final boolean basic;
    private final boolean enableDelete;
    private final boolean historizeGolden;
    private final boolean historizeMaster;
    private final IAtomicAttribute pkAttribute;
    private final List<IAttribute> attributes;
    private final List<IReference> referencedRefs = new ArrayList<>();
    private final List<IReference> referencingRefs = new ArrayList<>();
    private final Map<String, DisplayCard> displayCards = new LinkedHashMap<>();
    private DisplayCard defaultDisplayCard;

    public Entity(EntityName entityName, String physicalName, EntityType entityType,
                  boolean multiPub, boolean fuzzyMatched, boolean idMatched, boolean basic,
                  boolean enableDelete, boolean historizeGolden, boolean historizeMaster,
                  IAtomicAttribute pkAttribute, Collection<? extends IAttribute> attributes) {
        this.entityName = entityName;
        this.physicalName = physicalName;
        this.entityType = entityType;
        this.multiPub = multiPub;
        this.fuzzyMatched = fuzzyMatched;
        this.idMatched = idMatched;
        this.basic = basic;
        this.enableDelete = enableDelete;
        this.historizeGolden = historizeGolden;
        this.historizeMaster = historizeMaster;
        this.pkAttribute = pkAttribute;
        this.attributes = new ArrayList<>(attributes);
    }

    @Override
    public String getName() {
        return entityName.nameString();
    }

    @Override
    public EntityName getEntityName() {
        return entityName;
    }

    @Override
    public String getPhysicalName() {
        return physicalName;
    }

    @Override
    public EntityType getEntityType() {
        return entityType;
    }

    @Override
    public boolean isMultiPub() {
        return multiPub;
    }

    @Override
    public boolean isFuzzyMatched() {
        return fuzzyMatched;
    }

    @Override
    public boolean isIdMatched() {
        return idMatched;
    }

    @Override
    public boolean isBasic() {
        return basic;
    }

    @Override
    public boolean isEnableDelete() {
        return enableDelete;
    }

    @Override
    public boolean isHistorizeGolden() {
        return historizeGolden;
    }

    @Override
    public boolean isHistorizeMaster() {
        return historizeMaster;
    }

    @Override
    public IAtomicAttribute getPkAttribute() {
        return pkAttribute;
    }

    @Override
    public Collection<IAttribute> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    @Override
    public List<IReference> getReferencedRefs() {
        return Collections.unmodifiableList(referencedRefs);
    }

    @Override
    public List<IReference> getReferencingRefs() {
        return Collections.unmodifiableList(referencingRefs);
    }

    @Override
    public IReference getReferencedRef(String name) {
        for (IReference reference : referencedRefs) {
            if (reference.getName().equals(name)) {
                return reference;
            }
        }
        return null;
    }

    @Override
    public DisplayCard getDefaultDisplayCard() {
        return defaultDisplayCard;
    }

    @Override
    public DisplayCard getDisplayCard(String name) {
        return displayCards.get(name);
    }

    /** Every display card of this entity, by name. */
    public Map<String, DisplayCard> getDisplayCards() {
        return Collections.unmodifiableMap(displayCards);
    }

    /** Adds a reference whose "from" side is this entity. */
    public void addReferencedRef(IReference reference) {
        referencedRefs.add(reference);
    }

    /** Adds a reference whose "to" side is this entity. */
    public void addReferencingRef(IReference reference) {
        referencingRefs.add(reference);
    }

    public void addDisplayCard(DisplayCard displayCard) {
        displayCards.put(displayCard.getName(), displayCard);
    }

    public void setDefaultDisplayCard(DisplayCard defaultDisplayCard) {
        this.defaultDisplayCard = defaultDisplayCard;
    }
}
