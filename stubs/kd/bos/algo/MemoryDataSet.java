/*
 * Stand-in for the host platform's dataset engine: a materialised data set (rows kept in a list)
 * with grouping, filtering, ordering, splitting and distinct done in memory. Groups keep their
 * first-seen order and rows their input order.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class MemoryDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemoryDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemoryRow(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    /**
     * The rows not consumed yet, as a new set; this one is left where it was.
     */
    @Override
    public DataSet copy() {
        return new MemoryDataSet(meta, new ArrayList<>(remaining()));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        final Map<List<Object>, List<Object[]>> groups = group(fields);
        return function -> {
            final List<Object[]> out = new ArrayList<>();
            RowMeta outMeta = function.getResultRowMeta();
            for (List<Object[]> group : groups.values()) {
                final Iterator<Object[]> it = group.iterator();
                function.reduce(new Iterator<Row>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Row next() {
                        return new MemoryRow(meta, it.next());
                    }
                }, out::add);
            }
            return new MemoryDataSet(outMeta, out);
        };
    }

    @Override
    public DataSet filter(String expression) {
        Filter filter = Filter.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : remaining()) {
            if (filter.test(meta, row)) {
                out.add(row);
            }
        }
        pos = rows.size();
        return new MemoryDataSet(meta, out);
    }

    /**
     * Each field may end with " desc"; nulls sort first.
     */
    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            final int idx = meta.getFieldIndex(parts[0]);
            Comparator<Object[]> c = (a, b) -> Filter.compareValues(a[idx], b[idx]);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(remaining());
        if (cmp != null) {
            out.sort(cmp);
        }
        pos = rows.size();
        return new MemoryDataSet(meta, out);
    }

    @Override
    public DataSet[] splitByGroup(String[] fields) {
        Map<List<Object>, List<Object[]>> groups = group(fields);
        DataSet[] out = new DataSet[groups.size()];
        int i = 0;
        for (List<Object[]> group : groups.values()) {
            out[i++] = new MemoryDataSet(meta, group);
        }
        return out;
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] row : remaining()) {
            seen.putIfAbsent(Arrays.asList(row), row);
        }
        pos = rows.size();
        return new MemoryDataSet(meta, new ArrayList<>(seen.values()));
    }

    private List<Object[]> remaining() {
        return rows.subList(pos, rows.size());
    }

    private Map<List<Object>, List<Object[]>> group(String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : remaining()) {
            List<Object> key = new ArrayList<>(idx.length);
            for (int i : idx) {
                key.add(row[i]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        pos = rows.size();
        return groups;
    }
}
