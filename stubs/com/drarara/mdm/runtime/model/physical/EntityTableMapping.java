// Stand-in for the runtime model's plain IEntityTableMapping implementation.
package com.drarara.mdm.runtime.model.physical;

import com.drarara.mdm.runtime.model.logical.IEntity;

import java.util.EnumMap;
import java.util.Map;

public class EntityTableMapping implements IEntityTableMapping {

    private final IEntity entity;
    private final Map<TableType, ITable> tables;

    public EntityTableMapping(IEntity entity, Map<TableType, ? extends ITable> tables) {
        this.entity = entity;
        this.tables = tables.isEmpty() ? new EnumMap<>(TableType.class) : new EnumMap<>(tables);
    }

    @Override
    public IEntity getEntity() {
        return entity;
    }

    @Override
    public ITable getTable(TableType type) {
        ITable table = tables.get(type);
        if (table == null) {
            throw new IllegalArgumentException("Entity '" + entity.getName() + "' has no " + type + " table");
        }
        return table;
    }

    @Override
    public boolean hasTable(TableType type) {
        return tables.containsKey(type);
    }
}
