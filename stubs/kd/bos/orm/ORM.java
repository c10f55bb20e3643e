/*
 * Stand-in for the host platform's ORM: new objects of an entity ("number") or of one of its
 * entries ("number.entry"), ids, inserts and entity queries, on the embedded database.
 */
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityKey) {
        return (DynamicObject) type(entityKey).createInstance();
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return ID.genLongIds(count);
    }

    public long genLongId(String entityKey) {
        type(entityKey);
        return ID.genLongId();
    }

    /**
     * Stores new objects with their entries; missing ids are generated.
     */
    public void insert(List<DynamicObject> objects) {
        EntityStore.save(objects);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return EntityQuery.query(entity, selectFields, filters, orderBy);
    }

    // "number" or "number.entry"; unknown ones throw
    private static EntityType type(String entityKey) {
        int dot = entityKey.indexOf('.');
        if (dot < 0) {
            return EntityMetadataCache.getDataEntityType(entityKey);
        }
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityKey.substring(0, dot));
        String entryName = entityKey.substring(entityKey.lastIndexOf('.') + 1);
        EntityType entry = main.getAllEntities().get(entryName);
        if (entry == null || entry == main) {
            throw new IllegalArgumentException("unknown entity '" + entityKey + "'");
        }
        return entry;
    }
}
