/*
 * Stand-in for the host platform's dataset engine: receives the output rows of a group reduce.
 */
package kd.bos.algo;

public interface Collector {
    void collect(Object[] values);
}
