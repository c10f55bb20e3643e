/*
 * Stand-in for the host platform's data object collection: the rows of an entry (or of a query),
 * in order.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
