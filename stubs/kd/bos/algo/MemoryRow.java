/*
 * Stand-in for the host platform's dataset engine: a row over an Object[]; the typed getters
 * convert leniently (numbers and numeric text to Long/BigDecimal, "1"/"true" to true).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class MemoryRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public MemoryRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Long getLong(String field) {
        return toLong(get(field));
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return toBigDecimal(get(field));
    }

    @Override
    public Date getDate(String field) {
        return toDate(get(field));
    }

    @Override
    public boolean getBoolean(String field) {
        return toBoolean(get(field));
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    private static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        throw new IllegalArgumentException("not a date: " + v);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
