/*
 * Stand-in for the host platform's entity metadata: an entity's header, or one of its entries,
 * stored in one table. The table's key column holds the "id" property; an entry's table also holds
 * its parent's key column, under the parent's column name.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {

    private final EntityType parent;
    private final List<EntityType> entries = new ArrayList<>();
    private String pkColumn;

    public EntityType(String name, String table, EntityType parent) {
        super(name, table);
        this.parent = parent;
    }

    /**
     * Every entity lives in the one database; "scm" is the route the code uses for it.
     */
    public String getDBRouteKey() {
        return "scm";
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /**
     * The property of that name on this header or entry, or null.
     */
    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }

    @Override
    public void addProperty(DynamicProperty property) {
        super.addProperty(property);
        if ("id".equals(property.getName())) {
            pkColumn = property.getAlias();
        }
    }

    public void addEntry(EntityType entry) {
        entries.add(entry);
        super.addProperty(new DynamicProperty(entry.getName(), entry));
    }

    /** The header for an entry, the entry for a sub-entry, null for a header. */
    public EntityType getParent() {
        return parent;
    }

    public List<EntityType> getEntries() {
        return entries;
    }

    /**
     * The direct entry of that name, or null.
     */
    public EntityType getEntry(String name) {
        for (EntityType entry : entries) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    /** The column of an entry's table that holds its parent's key. */
    public String getParentKeyColumn() {
        return parent == null ? null : parent.getPkColumn();
    }
}
