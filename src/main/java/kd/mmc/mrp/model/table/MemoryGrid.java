/*
 * The row store behind a requirement, supply or BOM table: a list of Object[] rows addressed by
 * row index. Row views (RowData) hold the array of their row, so writes through a view land in
 * the grid. The grid also keeps the column indexes (ColumnDatas) that its table asked for,
 * updating them whenever a value changes through the grid, a row is added or a row is replaced,
 * and the per-row balancing state of requirement rows. Rows added "without index" are left out
 * of the column indexes.
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class MemoryGrid {

    private final RowStore datas;

    /** column index -> index of that column's values */
    private final Map<Integer, ColumnDatas> indexes = new HashMap<>(4);

    /** rows that take part in no column index */
    private final BitSet noIndexRows = new BitSet();

    /** per-row balancing state of requirement rows */
    private final List<Object> states;

    public MemoryGrid(int initialCapacity) {
        this.datas = new RowStore(initialCapacity);
        this.states = new ArrayList<>(initialCapacity);
    }

    public RowStore getDatas() {
        return datas;
    }

    /**
     * Appends a row and returns its index.
     */
    public synchronized int add(Object[] row, boolean indexed) {
        int idx = datas.rows.size();
        datas.rows.add(row);
        if (!indexed) {
            noIndexRows.set(idx);
        } else {
            for (Map.Entry<Integer, ColumnDatas> e : indexes.entrySet()) {
                e.getValue().add(valueAt(row, e.getKey()), idx);
            }
        }
        return idx;
    }

    /**
     * Whether the array is the one the grid holds at rowIdx, i.e. a view of it writes through.
     */
    public boolean isRow(int rowIdx, Object[] row) {
        List<Object[]> rows = datas.rows;
        return rowIdx >= 0 && rowIdx < rows.size() && rows.get(rowIdx) == row;
    }

    /**
     * Writes one value of a row held by the grid, keeping the column index in step.
     */
    public synchronized void set(int rowIdx, Object[] row, int col, Object value) {
        Object old = row[col];
        row[col] = value;
        ColumnDatas index = indexes.get(col);
        if (index != null && !noIndexRows.get(rowIdx)) {
            index.remove(old, rowIdx);
            index.add(value, rowIdx);
        }
    }

    /**
     * The index of one column, built from the rows on first use.
     */
    public synchronized ColumnDatas index(int col) {
        ColumnDatas index = indexes.get(col);
        if (index == null) {
            index = new ColumnDatas();
            List<Object[]> rows = datas.rows;
            for (int i = 0; i < rows.size(); i++) {
                if (!noIndexRows.get(i)) {
                    index.add(valueAt(rows.get(i), col), i);
                }
            }
            indexes.put(col, index);
        }
        return index;
    }

    /**
     * The balancing state attached to a row, created by the supplier on first use.
     */
    synchronized Object state(int rowIdx, Supplier<Object> creator) {
        while (states.size() <= rowIdx) {
            states.add(null);
        }
        Object state = states.get(rowIdx);
        if (state == null) {
            state = creator.get();
            states.set(rowIdx, state);
        }
        return state;
    }

    public synchronized void clear() {
        datas.rows.clear();
        indexes.clear();
        noIndexRows.clear();
        states.clear();
    }

    private static Object valueAt(Object[] row, int col) {
        return row != null && col < row.length ? row[col] : null;
    }

    /**
     * 行数据存储
     */
    public class RowStore {
        private final ArrayList<Object[]> rows;

        RowStore(int initialCapacity) {
            this.rows = new ArrayList<>(initialCapacity);
        }

        public Object[] get(int rowIdx) {
            return rows.get(rowIdx);
        }

        public int size() {
            return rows.size();
        }

        /**
         * Replaces the array of a row; views fetched before keep the old array.
         */
        public void update(int rowIdx, Object[] row) {
            synchronized (MemoryGrid.this) {
                Object[] old = rows.set(rowIdx, row);
                if (!noIndexRows.get(rowIdx)) {
                    for (Map.Entry<Integer, ColumnDatas> e : indexes.entrySet()) {
                        e.getValue().remove(valueAt(old, e.getKey()), rowIdx);
                        e.getValue().add(valueAt(row, e.getKey()), rowIdx);
                    }
                }
            }
        }
    }
}
