/*
 * Stand-in for the host platform's data object helpers: copying a data object.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class OrmUtils {

    private OrmUtils() {
    }

    /**
     * A copy of the object as a new object of the given type: references are shared, entries are
     * copied too when withEntries, and with clearPk the copy and its entry rows have no id yet (a
     * save gives them new ones).
     */
    public static Object clone(DynamicObject source, IDataEntityType type, boolean withEntries, boolean clearPk) {
        DynamicObjectType dt = (DynamicObjectType) type;
        DynamicObject copy = new DynamicObject(dt);
        for (IDataEntityProperty p : dt.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            String name = prop.getName();
            if (prop.isCollection()) {
                if (withEntries) {
                    DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                    for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                        rows.add((DynamicObject) clone(row, prop.getItemType(), true, clearPk));
                    }
                }
            } else if (!(clearPk && "id".equals(name))) {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }
}
