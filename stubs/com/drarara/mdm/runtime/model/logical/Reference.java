// Stand-in for the runtime model's plain IReference implementation.
package com.drarara.mdm.runtime.model.logical;

public class Reference implements IReference {

    private final String name;
    private final IEntity fromEntity;
    private final IEntity toEntity;
    private final String fromRoleName;
    private final String toRoleName;
    private final IForeignAttribute foreignAttribute;

    public Reference(String name, IEntity fromEntity, IEntity toEntity, String fromRoleName, String toRoleName,
                     IForeignAttribute foreignAttribute) {
        this.name = name;
        this.fromEntity = fromEntity;
        this.toEntity = toEntity;
        this.fromRoleName = fromRoleName;
        this.toRoleName = toRoleName;
        this.foreignAttribute = foreignAttribute;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IEntity getFromEntity() {
        return fromEntity;
    }

    @Override
    public IEntity getToEntity() {
        return toEntity;
    }

    @Override
    public String getFromRoleName() {
        return fromRoleName;
    }

    @Override
    public String getToRoleName() {
        return toRoleName;
    }

    @Override
    public IForeignAttribute getForeignAttribute() {
        return foreignAttribute;
    }

    @Override
    public String toString() {
        return "Reference[" + name + "]";
    }
}
