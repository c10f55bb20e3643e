/*
 * The rows the data fetcher read for one resource data model: the query result (closed by the
 * caller), the MRP column names of its fields in field order, and the model and source entity it
 * was read from.
 */
package kd.mmc.mrp.model.wrapper;

import kd.bos.algo.DataSet;

public class DynamicRowSet {

    private final DataSet data;

    private final String[] metas;

    private final String modelId;

    private final String modelNumber;

    private final String sourceEntity;

    public DynamicRowSet(DataSet data, String[] metas, String modelId, String modelNumber, String sourceEntity) {
        this.data = data;
        this.metas = metas;
        this.modelId = modelId;
        this.modelNumber = modelNumber;
        this.sourceEntity = sourceEntity;
    }

    public DataSet getData() {
        return data;
    }

    public String[] getMetas() {
        return metas;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }
}
