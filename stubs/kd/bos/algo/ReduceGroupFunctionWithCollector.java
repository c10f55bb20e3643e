/*
 * Stand-in for the host platform's dataset engine: a group reduce function, called once per group
 * with the group's rows; its output rows have getResultRowMeta()'s layout.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterator<Row> rows, Collector collector);
}
