/*
 * Stand-in for the host platform's dataset engine: a data set is its own iterator over its rows;
 * iterating consumes it.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    GroupbyDataSet groupBy(String[] fields);

    DataSet filter(String expression);

    DataSet orderBy(String[] fields);

    DataSet[] splitByGroup(String[] fields);

    DataSet distinct();

    @Override
    void close();
}
