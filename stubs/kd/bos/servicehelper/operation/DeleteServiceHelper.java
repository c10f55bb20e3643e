/*
 * Stand-in for the host platform's delete operation: removes objects of an entity with their
 * entries.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /**
     * Gives the number of objects deleted.
     */
    public static int delete(IDataEntityType type, Object[] pks) {
        return EntityStore.delete((MainEntityType) type, Arrays.asList(pks));
    }
}
