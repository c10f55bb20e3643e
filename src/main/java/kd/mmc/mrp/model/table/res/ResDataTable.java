/*
 * Common base of the requirement, supply and BOM tables of one balance round. A table owns a
 * column layout (field name -> column, see DefaultField: the constants of its field enum and the
 * common columns come first, then the extra columns it was created with) and a grid of Object[]
 * rows. fill() appends a copy of a row (mapped by column name when the row has another layout)
 * and returns the new row index; fetchRow() returns a view that writes through to the table;
 * getCol() returns a column index that stays in step with every change made through the table
 * or its views. clear() empties the rows but keeps the layout.
 */
package kd.mmc.mrp.model.table.res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.MemoryGrid;
import kd.mmc.mrp.model.table.RowData;

public abstract class ResDataTable<R extends RowData> {

    protected final IMRPEnvProvider ctx;

    protected final Map<String, Integer> colIdx = new HashMap<>(256);

    protected final MemoryGrid srcDatas = new MemoryGrid(64);

    /** 当前加载物料的低层码 */
    protected int llc;

    protected ResDataTable(IMRPEnvProvider ctx, List<String> fields, Set<String> cols) {
        this.ctx = ctx;
        for (String field : fields) {
            addColumn(field);
        }
        for (CommonField field : CommonField.values()) {
            addColumn(field.name());
        }
        if (cols != null) {
            for (String col : cols) {
                addColumn(col);
            }
        }
    }

    private void addColumn(String name) {
        if (!colIdx.containsKey(name)) {
            colIdx.put(name, colIdx.size());
        }
    }

    public abstract R fetchRow(int rowIdx);

    public List<R> fetchRow(List<Integer> rowIdxs) {
        List<R> rows = new ArrayList<>(rowIdxs.size());
        for (Integer idx : rowIdxs) {
            rows.add(fetchRow(idx));
        }
        return rows;
    }

    public int size() {
        return srcDatas.getDatas().size();
    }

    public Map<String, Integer> getColIdx() {
        return colIdx;
    }

    public MemoryGrid getSrcDatas() {
        return srcDatas;
    }

    /**
     * Index of a column; empty for a column the table does not have.
     */
    public ColumnDatas getCol(String field) {
        Integer idx = colIdx.get(field);
        return idx == null ? new ColumnDatas() : srcDatas.index(idx);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String field, int rowIdx) {
        Integer idx = colIdx.get(field);
        if (idx == null) {
            return null;
        }
        Object[] row = srcDatas.getDatas().get(rowIdx);
        return idx < row.length ? (T) row[idx] : null;
    }

    public void updateValue(String field, int rowIdx, Object value) {
        fetchRow(rowIdx).update(field, value);
    }

    /**
     * Appends a copy of the values, sized to the layout; returns the new row index.
     */
    public int fill(Object[] values) {
        return append(copy(values), true);
    }

    public int fill(RowData row) {
        return append(valuesOf(row), true);
    }

    public int[] fill(RowData[] rows) {
        int[] idxs = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            idxs[i] = fill(rows[i]);
        }
        return idxs;
    }

    /**
     * Appends rows restored from the cache; they are in this table's column order.
     */
    public void restoreDatas(List<Object[]> rows) {
        if (rows != null) {
            for (Object[] row : rows) {
                fill(row);
            }
        }
    }

    public void setLLC(int llc) {
        this.llc = llc;
    }

    public void clear() {
        srcDatas.clear();
    }

    protected int append(Object[] values, boolean indexed) {
        int idx = srcDatas.add(values, indexed);
        afterAppend(idx, values);
        return idx;
    }

    /**
     * Hook for a table that derives data from its rows.
     */
    protected void afterAppend(int rowIdx, Object[] values) {
    }

    protected Object[] copy(Object[] values) {
        Object[] row = new Object[Math.max(colIdx.size(), values.length)];
        System.arraycopy(values, 0, row, 0, values.length);
        return row;
    }

    /**
     * The values of a row in this table's layout.
     */
    protected Object[] valuesOf(RowData row) {
        Object[] values = row.getValues();
        Map<String, Integer> rowCols = row.getColIdx();
        if (rowCols == colIdx || rowCols.equals(colIdx)) {
            return copy(values);
        }
        Object[] mapped = new Object[colIdx.size()];
        for (Map.Entry<String, Integer> e : rowCols.entrySet()) {
            Integer target = colIdx.get(e.getKey());
            if (target != null && target < mapped.length && e.getValue() < values.length) {
                mapped[target] = values[e.getValue()];
            }
        }
        return mapped;
    }
}
