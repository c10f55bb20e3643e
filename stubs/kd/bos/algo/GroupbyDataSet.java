/*
 * Stand-in for the host platform's dataset engine: a data set grouped by key columns.
 */
package kd.bos.algo;

public interface GroupbyDataSet {
    DataSet reduceGroup(ReduceGroupFunctionWithCollector function);
}
