/*
 * Stand-in for the host platform's dataset engine: one row, read by column name or index with
 * lenient typed getters.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    Long getLong(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    boolean getBoolean(String field);
}
