/*
 * Reads the rows of one resource data model (资源数据模型) for the query resolvers. The model
 * (mrp_resource_dataconfig, id = model id) names a field transfer (mrp_billfieldtransfer): the
 * source entity (srcbill) and, per field, the source field path and the MRP column it becomes
 * (targetfield, e.g. "entryentity.material"). The source entity is queried through the host's
 * query service with the given filter (a serialized QFilter on source fields); the result's
 * columns are named by the MRP columns, and its rows are ordered so that rows with the same
 * values in the grouping columns arrive together.
 */
package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;

public class MRPDataFetcher {

    /**
     * The rows of the model. metaCols are the grouping columns (MRP column names); filter is a
     * serialized QFilter on the source entity, or null for every row. The last argument tells
     * whether the rows are fetched for supplies or a select plan; every such fetch reads the
     * model's rows in full.
     */
    public DynamicRowSet fetchDatas(String modelId, Set<String> metaCols, String filter, boolean supplyOrSelectMaterialPlan) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");
        DynamicObject transfer = BusinessDataServiceHelper.loadSingleFromCache(
                model.getDynamicObject("billfieldtransfer").getPkValue(), "mrp_billfieldtransfer");
        String sourceEntity = transfer.getDynamicObject("srcbill").getString("id");
        DynamicObjectCollection fields = transfer.getDynamicObjectCollection("entryentity");
        String[] metas = new String[fields.size()];
        StringBuilder select = new StringBuilder();
        for (int i = 0; i < metas.length; i++) {
            metas[i] = fields.get(i).getString("targetfield");
            if (i > 0) {
                select.append(',');
            }
            select.append(fields.get(i).getString("srcfield")).append(" as f").append(i);
        }
        QFilter[] filters = filter == null ? null : new QFilter[] {QFilter.fromSerializedString(filter)};
        List<Object[]> rows = new ArrayList<>(64);
        Field[] resultFields = new Field[metas.length];
        try (DataSet ds = QueryServiceHelper.queryDataSet("MRPDataFetcher", sourceEntity, select.toString(), filters, null)) {
            Field[] srcFields = ds.getRowMeta().getFields();
            for (int i = 0; i < metas.length; i++) {
                resultFields[i] = new Field(metas[i], srcFields[i].getDataType());
            }
            for (Row row : ds) {
                Object[] values = new Object[metas.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }
        sortByGroup(rows, metas, metaCols);
        return new DynamicRowSet(new MemoryDataSet(new RowMeta(resultFields), rows), metas, modelId,
                model.getString("number"), sourceEntity);
    }

    /** Stable sort by the grouping columns' values joined with '\001', as the resolvers build their group keys. */
    private static void sortByGroup(List<Object[]> rows, String[] metas, Set<String> metaCols) {
        if (metaCols == null || metaCols.isEmpty()) {
            return;
        }
        Map<String, Integer> idx = new HashMap<>(metas.length);
        for (int i = 0; i < metas.length; i++) {
            idx.put(metas[i].toLowerCase(Locale.ENGLISH), i);
        }
        List<Integer> keyIdx = new ArrayList<>(metaCols.size());
        for (String col : metaCols) {
            Integer i = idx.get(col.toLowerCase(Locale.ENGLISH));
            if (i != null) {
                keyIdx.add(i);
            }
        }
        Map<Object[], String> keys = new HashMap<>(rows.size());
        for (Object[] row : rows) {
            StringBuilder key = new StringBuilder();
            for (Integer i : keyIdx) {
                key.append(row[i]).append('\001');
            }
            keys.put(row, key.toString());
        }
        rows.sort((a, b) -> keys.get(a).compareTo(keys.get(b)));
    }
}
