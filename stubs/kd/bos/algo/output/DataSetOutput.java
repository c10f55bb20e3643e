/*
 * Stand-in for the host platform's dataset engine: a named output of an AlgoX job, read back with
 * JobSession.readDataSet(getId()) after commit.
 */
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
    private final String id = UUID.randomUUID().toString();

    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }
}
