/*
 * Stand-in for the host platform's entity metadata: a whole entity (its header, with its entries
 * and sub-entries), known by its number.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String number, String table) {
        super(number, table, null);
    }

    /**
     * The property of that name on the header or on any entry or sub-entry, or null.
     */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : getAllEntities().values()) {
            IDataEntityProperty prop = type.getProperty(name);
            if (prop != null) {
                return prop;
            }
        }
        return null;
    }

    /**
     * The header under the entity number, then every entry and sub-entry under its name.
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (EntityType entry : type.getEntries()) {
            collect(entry, all);
        }
    }
}
