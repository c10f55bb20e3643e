/*
 * Stand-in for the host platform's sharding hint condition: a column of the hinted table, a kind
 * and a value.
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    private final String field;

    /**
     * The kind and value would pick a shard; the one database has none, so only the column is kept.
     */
    public HintCondition(String field, FilterType filterType, Object value) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
