/*
 * Stand-in for the host platform's SQL builder: SQL text with its parameters.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    /**
     * Appends "field IN (?, ...)" and binds the values; no values match nothing.
     */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        if (values.isEmpty()) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(field).append(" IN (");
        String sep = "";
        for (Object v : values) {
            sql.append(sep).append('?');
            params.add(v);
            sep = ", ";
        }
        sql.append(')');
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
