/*
 * Stand-in for the host platform's distributed dataset engine (AlgoX): a group reduce function;
 * the engine sets sourceRowMeta, the input row layout, before it calls reduce.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterable<RowX> rows, Collector collector);
}
