/*
 * Stand-in for the host platform's entity metadata: an entry of an entry.
 */
package kd.bos.entity;

public class SubEntryType extends EntityType {

    public SubEntryType(String name, String table, EntityType parent) {
        super(name, table, parent);
    }
}
