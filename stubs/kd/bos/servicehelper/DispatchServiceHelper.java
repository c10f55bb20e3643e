/*
 * Stand-in for the host platform's dispatch to other applications' services. Of those, only the
 * BOM search of the product data application answers (mmc/pdm BOMSearchService.bomExpandForMulType):
 * it expands the BOM of each requested material and organisation one level, from the BOM entity
 * mrp_srcbom, and leaves the entry rows as JSON in the cache region mmc-fmm-bomsearch under a new
 * key, which it answers. Every other call fails as a call to an unavailable service does.
 */
package kd.bos.servicehelper;

import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class DispatchServiceHelper {

    /** The BOM's and its entries' properties, named as the search's result rows name them. */
    private static final String BOM_SELECT = "id, number, material as materialId, org as createorg, entry.id as entry_Id,"
            + " entry.seq as entrySeq, entry.childmaterial as entrymaterialId, entry.qty as commonused, entry.qtytype as entryqtytype";

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("mmc".equals(cloudId) && "pdm".equals(appId) && "BOMSearchService".equals(serviceName)
                && "bomExpandForMulType".equals(methodName)) {
            return bomExpandForMulType((String) params[0]);
        }
        throw new KDBizException("service not available: " + appId + '/' + serviceName + '.' + methodName);
    }

    /** filterJson: one object per material to expand, with its "materialid" and "org". */
    private static String bomExpandForMulType(String filterJson) {
        JSONArray entries = new JSONArray();
        for (Object item : JSON.parseArray(filterJson)) {
            JSONObject filter = (JSONObject) item;
            QFilter bomFilter = new QFilter("material", "=", filter.getLong("materialid")).and("org", "=", filter.getLong("org"));
            try (DataSet ds = QueryServiceHelper.queryDataSet("BOMSearchService", "mrp_srcbom", BOM_SELECT,
                    bomFilter.toArray(), "id, entry.seq")) {
                Field[] fields = ds.getRowMeta().getFields();
                for (Row row : ds) {
                    JSONObject entry = new JSONObject();
                    for (int i = 0; i < fields.length; i++) {
                        entry.put(fields[i].getName(), row.get(i));
                    }
                    entries.add(entry);
                }
            }
        }
        String dataKey = "bomExpandForMulType-" + UUID.randomUUID();
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch").put(dataKey, entries.toJSONString());
        JSONObject result = new JSONObject();
        result.put("success", Boolean.TRUE);
        result.put("dataKey", dataKey);
        return new JSONArray().fluentAdd(result).toJSONString();
    }
}
