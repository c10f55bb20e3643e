/*
 * Stand-in for the host platform's distributed dataset engine (AlgoX): a job session that runs in
 * this process; inputs are read when they are added, outputs become readable after commit.
 */
package kd.bos.algox;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.input.OrmInput;
import kd.bos.servicehelper.QueryServiceHelper;

public class JobSession {
    private final Map<String, DataSetX> outputs = new HashMap<>();
    private final Map<String, DataSet> committed = new HashMap<>();

    JobSession() {
    }

    public DataSetX fromInput(OrmInput input) {
        return DataSetX.of(this, QueryServiceHelper.queryDataSet(input.getAlgoKey(), input.getEntityName(),
                input.getSelectFields(), input.getFilters(), null));
    }

    void register(String id, DataSetX ds) {
        outputs.put(id, ds);
    }

    public void commit(int timeout, TimeUnit unit) {
        for (Map.Entry<String, DataSetX> e : outputs.entrySet()) {
            committed.put(e.getKey(), new MemoryDataSet(e.getValue().getRowMeta(), e.getValue().rows()));
        }
        outputs.clear();
    }

    public DataSet readDataSet(String outputId) {
        DataSet ds = committed.get(outputId);
        if (ds == null) {
            throw new IllegalStateException("no committed output: " + outputId);
        }
        return ds;
    }
}
