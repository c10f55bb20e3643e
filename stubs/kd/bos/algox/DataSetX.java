/*
 * Stand-in for the host platform's distributed dataset engine (AlgoX): a data set of a job,
 * worked in this process. Groups keep their first-seen order and rows their input order.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    private final JobSession session;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    DataSetX(JobSession session, RowMeta rowMeta, List<Object[]> rows) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    static DataSetX of(JobSession session, DataSet ds) {
        List<Object[]> rows = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        while (ds.hasNext()) {
            kd.bos.algo.Row r = ds.next();
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = r.get(i);
            }
            rows.add(values);
        }
        ds.close();
        return new DataSetX(session, ds.getRowMeta(), rows);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        final int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = rowMeta.getFieldIndex(fields[i]);
        }
        return function -> {
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (Object[] row : rows) {
                List<Object> key = new ArrayList<>(idx.length);
                for (int i : idx) {
                    key.add(row[i]);
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new RowX(row));
            }
            function.sourceRowMeta = rowMeta;
            final List<Object[]> out = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                function.reduce(group, r -> out.add(r.values()));
            }
            return new DataSetX(session, function.getResultRowMeta(), out);
        };
    }

    public void output(DataSetOutput output) {
        session.register(output.getId(), this);
    }

    List<Object[]> rows() {
        return rows;
    }
}
