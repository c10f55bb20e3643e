/*
 * Stand-in for the host platform's metadata API: one property of a data entity type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The column that stores the property. */
    String getAlias();

    /** The table group of the property; every property of this stand-in lives in its type's own table, so it is null. */
    String getTableGroup();

    /**
     * The class of the stored value: Long, String, BigDecimal, Integer, Date or Boolean; a reference
     * gives the class of its key, an entry gives DynamicObjectCollection.
     */
    Class<?> getPropertyType();
}
