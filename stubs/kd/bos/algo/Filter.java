/*
 * Stand-in for the host platform's dataset engine: the filter expressions of DataSet.filter,
 * comparisons (= == != <> < <= > >=) joined by "and", each between column names, numbers, 'text'
 * and null. "x != null" means x is not null, "x = null" that it is null; any other comparison with
 * null is false.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Filter {
    private static final String OPERAND = "'[^']*'|[\\w.-]+";
    private static final Pattern COMPARISON = Pattern.compile("(" + OPERAND + ")\\s*(==?|!=|<>|<=?|>=?)\\s*(" + OPERAND + ")");

    // left operand, operator, right operand of each comparison
    private final List<String[]> comparisons = new ArrayList<>();

    static Filter parse(String expression) {
        Filter filter = new Filter();
        for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = COMPARISON.matcher(part.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("bad filter: " + expression);
            }
            filter.comparisons.add(new String[] {m.group(1), m.group(2), m.group(3)});
        }
        return filter;
    }

    boolean test(RowMeta meta, Object[] row) {
        for (String[] c : comparisons) {
            if (!holds(operand(c[0], meta, row), c[1], operand(c[2], meta, row))) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(Object a, String op, Object b) {
        boolean eq = "=".equals(op) || "==".equals(op);
        boolean ne = "!=".equals(op) || "<>".equals(op);
        if (a == null || b == null) {
            boolean bothNull = a == null && b == null;
            return eq ? bothNull : ne && !bothNull;
        }
        int c = compareValues(a, b);
        switch (op) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                return eq ? c == 0 : c != 0;
        }
    }

    private static Object operand(String token, RowMeta meta, Object[] row) {
        if ("null".equalsIgnoreCase(token)) {
            return null;
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1);
        }
        if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-') {
            return new BigDecimal(token);
        }
        return row[meta.getFieldIndex(token)];
    }

    /**
     * Numbers compare by value, dates by time, anything else by its text; nulls first.
     */
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return null;
    }
}
