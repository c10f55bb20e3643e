/*
 * Stand-in for the host platform's business data service: whole objects of an entity loaded by id
 * or by filter (see kd.bos.orm.EntityStore), and new objects. There is no cache: the "FromCache"
 * loads read the database.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * The objects of these ids that exist, in the order of the ids.
     */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.load((MainEntityType) type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    /**
     * The objects that match the filters; they carry all their properties, the selected ones
     * (which must exist) included.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        checkProperties(EntityMetadataCache.getDataEntityType(entity), selectProperties);
        Set<Object> ids = new LinkedHashSet<>();
        try (DataSet dataSet = EntityQuery.query(entity, "id", filters, null)) {
            for (Row row : dataSet) {
                ids.add(row.get(0));
            }
        }
        List<DynamicObject> objects = EntityStore.load(EntityMetadataCache.getDataEntityType(entity), ids);
        return objects.toArray(new DynamicObject[0]);
    }

    /**
     * The object of that id, or null.
     */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        List<DynamicObject> objects = EntityStore.load((MainEntityType) type, Arrays.asList(pk));
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        checkProperties(type, selectProperties);
        return loadSingle(pk, type);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    // "prop,entry,entry.prop": an unknown name throws
    private static void checkProperties(MainEntityType type, String selectProperties) {
        for (String name : selectProperties.split(",")) {
            String prop = name.trim().substring(name.trim().lastIndexOf('.') + 1);
            if (type.findProperty(prop) == null) {
                throw new IllegalArgumentException("unknown property '" + name.trim() + "' of " + type.getName());
            }
        }
    }
}
