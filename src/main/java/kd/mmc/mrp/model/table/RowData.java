/*
 * A named-field view of one Object[] row of a requirement, supply or BOM table. A row fetched
 * from a table holds the array the table's grid holds, so update() writes through to the table
 * (and keeps the table's column indexes in step). clone() gives a detached copy that keeps the
 * row index; fill() on a table appends such a copy as a new row. Typed getters convert the stored
 * value (null stays null). The grid back-reference is transient: a row sent through Java
 * serialization comes back detached.
 */
package kd.mmc.mrp.model.table;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.utils.MRPUtil;

public class RowData implements Serializable, Cloneable {

    private static final long serialVersionUID = 4310288716458395102L;

    /** 行所在的表数据，序列化时不保留 */
    protected transient MemoryGrid datas;

    /** 字段名 -> 列号，与所在表共用 */
    protected Map<String, Integer> colIdx;

    protected Object[] values;

    protected int rowIdx;

    protected ResType type;

    public RowData(MemoryGrid src, Map<String, Integer> colIdx, Object[] data, int rowIdx, ResType type) {
        this.datas = src;
        this.colIdx = colIdx;
        this.values = data;
        this.rowIdx = rowIdx;
        this.type = type;
    }

    public Object get(String field) {
        Integer idx = colIdx.get(field);
        return idx == null ? null : get(idx.intValue());
    }

    public Object get(int idx) {
        return idx >= 0 && idx < values.length ? values[idx] : null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String field) {
        return (T) get(field);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : MRPUtil.convert(v, "");
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : MRPUtil.convert(v, 0L);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : MRPUtil.convert(v, 0);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : MRPUtil.convert(v, BigDecimal.ZERO);
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : MRPUtil.convert(v, Boolean.FALSE);
    }

    public Date getDate(String field) {
        Object v = get(field);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        return new Date(MRPUtil.convert(v, 0L));
    }

    /**
     * Sets a column; a column the table does not know yet is added to its layout.
     */
    public void update(String field, Object value) {
        Integer idx = colIdx.get(field);
        if (idx == null) {
            synchronized (colIdx) {
                idx = colIdx.get(field);
                if (idx == null) {
                    int next = 0;
                    for (Integer i : colIdx.values()) {
                        next = Math.max(next, i + 1);
                    }
                    idx = next;
                    colIdx.put(field, idx);
                }
            }
        }
        update(idx.intValue(), value);
    }

    /**
     * Sets the column at the index taken from the layout.
     */
    public void update(int idx, Object value) {
        boolean attached = isAttached();
        if (idx >= values.length) {
            Object[] grown = Arrays.copyOf(values, Math.max(idx + 1, colIdx.size()));
            if (attached) {
                datas.getDatas().update(rowIdx, grown);
            }
            values = grown;
        }
        if (attached) {
            datas.set(rowIdx, values, idx, value);
        } else {
            values[idx] = value;
        }
    }

    /**
     * The layout (field name -> column) the row was built with.
     */
    @JSONField(serialize = false)
    public Map<String, Integer> getColIdx() {
        return colIdx;
    }

    public Object[] getValues() {
        return values;
    }

    public Integer getRowIdx() {
        return rowIdx;
    }

    public void setRowIdx(int rowIdx) {
        this.rowIdx = rowIdx;
    }

    /**
     * Whether writes go to the table row (the grid still holds this row's array).
     */
    protected boolean isAttached() {
        return datas != null && datas.isRow(rowIdx, values);
    }

    /**
     * Detached copy of the values; keeps the row index and the table layout.
     */
    @Override
    public RowData clone() {
        try {
            RowData copy = (RowData) super.clone();
            copy.values = values.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("[rowIdx=").append(rowIdx);
        for (Map.Entry<String, Integer> e : colIdx.entrySet()) {
            Object v = get(e.getValue());
            if (v != null) {
                sb.append(", ").append(e.getKey()).append('=').append(v);
            }
        }
        return sb.append(']').toString();
    }
}
