/*
 * Stand-in for the host platform's distributed dataset engine (AlgoX): receives the output rows
 * of a group reduce.
 */
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
