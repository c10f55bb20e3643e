/*
 * Stand-in for the host platform's query service: entity queries (see kd.bos.orm.query.EntityQuery)
 * as data sets or as flat objects, and existence checks, on the embedded database.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * This stub ignores algoKey, while the platform uses it to name the data set the query
     * produces.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return EntityQuery.query(entity, selectFields, filters, orderBy);
    }

    /**
     * One flat object per result row, its properties named like the result columns.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        try (DataSet dataSet = EntityQuery.query(entity, selectFields, filters, null)) {
            Field[] fields = dataSet.getRowMeta().getFields();
            DynamicObjectType type = new DynamicObjectType(entity, null);
            for (Field field : fields) {
                type.addProperty(new DynamicProperty(field.getName(), field.getName(), Object.class, null));
            }
            for (Row row : dataSet) {
                DynamicObject obj = new DynamicObject(type);
                for (int i = 0; i < fields.length; i++) {
                    obj.set(fields[i].getName(), row.get(i));
                }
                result.add(obj);
            }
        }
        return result;
    }

    public static boolean exists(String entity, Object pk) {
        return EntityStore.exists(EntityMetadataCache.getDataEntityType(entity), pk);
    }
}
