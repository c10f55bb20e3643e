/*
 * A Map view of one requirement row, for the priority helpers of the planning application. get()
 * returns the entries put into the wrapper itself first, then the row's column of that name; a
 * bare field name such as "material" also finds the column "entryentity.material". Entries put
 * into the wrapper never change the row. Two wrappers are equal when they view the same row, and a
 * wrapper's hash is its row index, so the priority comparator can order rows that tie on every rule.
 */
package kd.mmc.mrp.model.table;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.model.table.res.RequirementDataTable;

public class MapWrapper extends AbstractMap<String, Object> {

    private static final String ENTRY_PREFIX = "entryentity.";

    private final RequirementDataTable table;

    private final int row;

    private final Map<String, Object> extras = new HashMap<>(2);

    public MapWrapper(RequirementDataTable table, Integer row) {
        this.table = table;
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    @Override
    public Object put(String key, Object value) {
        return extras.put(key, value);
    }

    @Override
    public Object get(Object key) {
        if (extras.containsKey(key)) {
            return extras.get(key);
        }
        String column = column(String.valueOf(key));
        return column == null ? null : table.getValue(column, row);
    }

    @Override
    public boolean containsKey(Object key) {
        return extras.containsKey(key) || column(String.valueOf(key)) != null;
    }

    private String column(String key) {
        Map<String, Integer> colIdx = table.getColIdx();
        if (colIdx.containsKey(key)) {
            return key;
        }
        String prefixed = ENTRY_PREFIX + key;
        return colIdx.containsKey(prefixed) ? prefixed : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapWrapper && ((MapWrapper) o).table == table && ((MapWrapper) o).row == row;
    }

    @Override
    public int hashCode() {
        return row;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        Set<Entry<String, Object>> entries = new HashSet<>();
        for (String column : table.getColIdx().keySet()) {
            if (!extras.containsKey(column)) {
                entries.add(new SimpleImmutableEntry<>(column, table.getValue(column, row)));
            }
        }
        for (Entry<String, Object> e : extras.entrySet()) {
            entries.add(new SimpleImmutableEntry<>(e.getKey(), e.getValue()));
        }
        return entries;
    }
}
