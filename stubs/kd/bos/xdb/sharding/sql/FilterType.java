/*
 * Stand-in for the host platform's sharding condition kinds.
 */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq,
    in_range
}
