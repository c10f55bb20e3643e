/*
 * Stand-in for the host platform's dataset engine: the column layout of a data set. Names are
 * looked up exactly first, then ignoring case.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> exact = new HashMap<>();
    private final Map<String, Integer> lower = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = 0; i < fields.length; i++) {
            exact.putIfAbsent(fields[i].getName(), i);
            lower.putIfAbsent(fields[i].getName().toLowerCase(Locale.ENGLISH), i);
        }
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /**
     * Throws when the name is not a column.
     */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /**
     * Gives -1 for an unknown name unless {@code throwIfAbsent}.
     */
    public int getFieldIndex(String name, boolean throwIfAbsent) {
        Integer idx = name == null ? null : exact.get(name);
        if (idx == null && name != null) {
            idx = lower.get(name.toLowerCase(Locale.ENGLISH));
        }
        if (idx == null) {
            if (throwIfAbsent) {
                throw new IllegalArgumentException("unknown field: " + name);
            }
            return -1;
        }
        return idx;
    }
}
