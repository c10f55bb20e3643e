/*
 * Stand-in for the host platform's save operation: inserts or updates each object with its
 * entries (see kd.bos.orm.EntityStore).
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /**
     * Gives the saved objects, with their ids.
     */
    public static Object[] save(DynamicObject[] objects) {
        EntityStore.save(Arrays.asList(objects));
        return objects;
    }
}
