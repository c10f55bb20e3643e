/*
 * Stand-in for the host platform's distributed dataset engine (AlgoX): a row read by column
 * index with lenient typed getters.
 */
package kd.bos.algox;

import java.io.Serializable;
import java.util.Date;

import kd.bos.algo.MemoryRow;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public Long getLong(int index) {
        return MemoryRow.toLong(values[index]);
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : String.valueOf(v);
    }

    public Boolean getBoolean(int index) {
        return MemoryRow.toBoolean(values[index]);
    }

    public Date getDate(int index) {
        return MemoryRow.toDate(values[index]);
    }
}
