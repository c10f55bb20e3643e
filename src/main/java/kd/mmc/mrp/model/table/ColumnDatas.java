/*
 * Sorted index of one table column: each distinct value maps to the ascending list of the row
 * indexes holding it. Values are compared in a normal form, so an id stored as Long is found with
 * an Integer, a Long or its String text, and a date stored as millis with a java.util.Date. Null
 * values are not indexed. The grid keeps the index in step with every change it sees; lookups
 * return copies, so callers may sort or clear them.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class ColumnDatas {

    private static final Pattern LONG_TEXT = Pattern.compile("-?\\d{1,19}");

    private static final Comparator<Object> KEY_ORDER = (a, b) -> {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        }
        if (ra == 1) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (ra == 0) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    };

    private final TreeMap<Object, List<Integer>> values = new TreeMap<>(KEY_ORDER);

    /**
     * Row indexes holding the value, ascending; empty when none.
     */
    public synchronized List<Integer> get(Object value) {
        Object key = normalize(value);
        List<Integer> rows = key == null ? null : values.get(key);
        return rows == null ? new ArrayList<>(0) : new ArrayList<>(rows);
    }

    /**
     * First row index holding the value, or -1.
     */
    public synchronized int getFirstNoCheck(Object value) {
        Object key = normalize(value);
        List<Integer> rows = key == null ? null : values.get(key);
        return rows == null || rows.isEmpty() ? -1 : rows.get(0);
    }

    public Iterator<Comparable<?>> iterator() {
        return ascendingIterator();
    }

    public synchronized Iterator<Comparable<?>> ascendingIterator() {
        return keys().iterator();
    }

    public synchronized Iterator<Comparable<?>> descendingIterator() {
        List<Comparable<?>> keys = keys();
        Collections.reverse(keys);
        return keys.iterator();
    }

    private List<Comparable<?>> keys() {
        List<Comparable<?>> keys = new ArrayList<>(values.size());
        for (Object k : values.keySet()) {
            keys.add((Comparable<?>) k);
        }
        return keys;
    }

    synchronized void add(Object value, int rowIdx) {
        Object key = normalize(value);
        if (key == null) {
            return;
        }
        List<Integer> rows = values.computeIfAbsent(key, k -> new ArrayList<>(2));
        if (rows.isEmpty() || rows.get(rows.size() - 1) < rowIdx) {
            rows.add(rowIdx);
        } else {
            int pos = Collections.binarySearch(rows, rowIdx);
            if (pos < 0) {
                rows.add(-pos - 1, rowIdx);
            }
        }
    }

    synchronized void remove(Object value, int rowIdx) {
        Object key = normalize(value);
        if (key == null) {
            return;
        }
        List<Integer> rows = values.get(key);
        if (rows != null) {
            rows.remove(Integer.valueOf(rowIdx));
            if (rows.isEmpty()) {
                values.remove(key);
            }
        }
    }

    /**
     * The form a value is indexed under: whole numbers and numeric text become Long, other
     * numbers BigDecimal, dates their millis.
     */
    static Object normalize(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Long || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigInteger) {
            BigInteger b = (BigInteger) v;
            return b.bitLength() < 64 ? (Object) b.longValue() : new BigDecimal(b);
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : BigDecimal.valueOf(((Number) v).doubleValue());
            d = d.stripTrailingZeros();
            if (d.scale() <= 0 && d.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
                return d.longValueExact();
            }
            return d;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return LONG_TEXT.matcher(s).matches() ? normalize(new BigDecimal(s)) : s;
    }

    private static int rank(Object v) {
        if (v instanceof Boolean) {
            return 0;
        }
        return v instanceof Number ? 1 : 2;
    }

    private static BigDecimal toDecimal(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : BigDecimal.valueOf(((Number) v).longValue());
    }
}
