/*
 * Stand-in for the host platform's dataset engine: the filter expressions of DataSet.filter.
 * Grammar: or / and / not, parentheses, comparisons (= == != <> < <= > >=) between column
 * names, numbers, 'text' and null. "x != null" means x is not null, "x = null" that it is null;
 * any other comparison with null is false.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

abstract class Filter {
    abstract boolean test(RowMeta meta, Object[] row);

    static Filter parse(String expression) {
        Parser p = new Parser(tokenize(expression));
        Filter f = p.or();
        if (p.pos != p.tokens.size()) {
            throw new IllegalArgumentException("bad filter: " + expression);
        }
        return f;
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

    private static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int end = s.indexOf('\'', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed text in filter: " + s);
                }
                tokens.add(s.substring(i, end + 1));
                i = end + 1;
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
            } else if ("=!<>".indexOf(c) >= 0) {
                int j = i + 1;
                if (j < s.length() && "=>".indexOf(s.charAt(j)) >= 0) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "._-".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                if (j == i) {
                    throw new IllegalArgumentException("bad character in filter: " + s);
                }
                tokens.add(s.substring(i, j));
                i = j;
            }
        }
        return tokens;
    }

    private static final class Parser {
        final List<String> tokens;
        int pos;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        Filter or() {
            Filter left = and();
            while (accept("or")) {
                final Filter l = left;
                final Filter r = and();
                left = new Filter() {
                    @Override
                    boolean test(RowMeta meta, Object[] row) {
                        return l.test(meta, row) || r.test(meta, row);
                    }
                };
            }
            return left;
        }

        Filter and() {
            Filter left = not();
            while (accept("and")) {
                final Filter l = left;
                final Filter r = not();
                left = new Filter() {
                    @Override
                    boolean test(RowMeta meta, Object[] row) {
                        return l.test(meta, row) && r.test(meta, row);
                    }
                };
            }
            return left;
        }

        Filter not() {
            if (accept("not")) {
                final Filter inner = not();
                return new Filter() {
                    @Override
                    boolean test(RowMeta meta, Object[] row) {
                        return !inner.test(meta, row);
                    }
                };
            }
            if (accept("(")) {
                Filter inner = or();
                expect(")");
                return inner;
            }
            final String left = take();
            final String op = take();
            final String right = take();
            if (!op.matches("=|==|!=|<>|<|<=|>|>=")) {
                throw new IllegalArgumentException("bad operator in filter: " + op);
            }
            return new Filter() {
                @Override
                boolean test(RowMeta meta, Object[] row) {
                    Object a = operand(left, meta, row);
                    Object b = operand(right, meta, row);
                    boolean eq = "=".equals(op) || "==".equals(op);
                    boolean ne = "!=".equals(op) || "<>".equals(op);
                    if (a == null || b == null) {
                        boolean bothNull = a == null && b == null;
                        return eq ? bothNull : ne && !bothNull;
                    }
                    int c = compareValues(a, b);
                    if (eq) {
                        return c == 0;
                    }
                    if (ne) {
                        return c != 0;
                    }
                    switch (op) {
                        case "<":
                            return c < 0;
                        case "<=":
                            return c <= 0;
                        case ">":
                            return c > 0;
                        default:
                            return c >= 0;
                    }
                }
            };
        }

        private Object operand(String token, RowMeta meta, Object[] row) {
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

        private boolean accept(String token) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("expected " + token + " in filter");
            }
        }

        private String take() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("filter ends too early");
            }
            return tokens.get(pos++);
        }
    }
}
