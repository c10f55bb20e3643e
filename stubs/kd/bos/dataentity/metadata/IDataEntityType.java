/*
 * Stand-in for the host platform's metadata API: the type of a data entity (an entity, one of its
 * entries, or the flat rows of a query).
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    /** The table that holds the type's rows. */
    String getAlias();

    DataEntityPropertyCollection getProperties();
}
