/*
 * Stand-in for the host platform's data object: property values of a DynamicObjectType, by
 * property name. Unknown property names throw. A property never set reads as its type's default
 * (0, false, "", or an empty collection for an entry); the typed getters convert leniently.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.MemoryRow;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getDynamicProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty prop = property(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        Object value = prop.isCollection() ? new DynamicObjectCollection() : prop.getDefaultValue();
        if (prop.isCollection()) {
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        property(name);
        values.put(name, value);
    }

    /**
     * The value of the "id" property, or null for a type without one.
     */
    public Object getPkValue() {
        return containsProperty("id") ? get("id") : null;
    }

    public long getLong(String name) {
        Object v = get(name);
        Long value = MemoryRow.toLong(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return MemoryRow.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public Date getDate(String name) {
        return MemoryRow.toDate(get(name));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private DynamicProperty property(String name) {
        DynamicProperty prop = type.getDynamicProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("unknown property '" + name + "' of " + type.getName());
        }
        return prop;
    }
}
