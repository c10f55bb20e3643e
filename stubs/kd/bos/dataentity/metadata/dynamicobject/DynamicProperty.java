/*
 * Stand-in for the host platform's metadata API: a property of a DynamicObjectType. A plain
 * property maps to one column; a reference also names the entity it points to (its column holds
 * that entity's key); an entry property holds the collection of the entry's rows.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final Class<?> propertyType;
    private final String refEntity;
    private final DynamicObjectType itemType;

    /**
     * A column property; refEntity is the referenced entity number, or null.
     */
    public DynamicProperty(String name, String alias, Class<?> propertyType, String refEntity) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
        this.refEntity = refEntity;
        this.itemType = null;
    }

    /**
     * An entry property whose rows are of itemType.
     */
    public DynamicProperty(String name, DynamicObjectType itemType) {
        this.name = name;
        this.alias = null;
        this.propertyType = DynamicObjectCollection.class;
        this.refEntity = null;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getTableGroup() {
        return null;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isCollection() {
        return itemType != null;
    }

    /**
     * The value a new object holds: zero, false or "" for plain columns, null for dates and
     * references.
     */
    public Object getDefaultValue() {
        if (refEntity != null) {
            return null;
        }
        if (propertyType == Long.class) {
            return 0L;
        }
        if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (propertyType == Integer.class) {
            return 0;
        }
        if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        if (propertyType == String.class) {
            return "";
        }
        return null;
    }
}
