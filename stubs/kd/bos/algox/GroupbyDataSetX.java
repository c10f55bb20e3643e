/*
 * Stand-in for the host platform's distributed dataset engine (AlgoX): a job data set grouped by
 * key columns.
 */
package kd.bos.algox;

public interface GroupbyDataSetX {
    DataSetX reduceGroup(GroupReduceFunction function);
}
