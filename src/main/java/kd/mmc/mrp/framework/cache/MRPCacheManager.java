/*
 * The cache of the MRP runs on the host's distributed cache. Every entry is scoped to the run's
 * context id: plain string values (putData/getData), hashes of bucket -> field -> value
 * (putSubData/getSubData/getSubDataMap), and the lists that one job writes for another (balance
 * details, replacement-optimum details, reserve records, plan orders), kept as JSON batches and
 * read back through iterators that load one batch at a time. It also turns rows that the query
 * resolvers cached in their model's column order into the row layout of an environment table.
 */
package kd.mmc.mrp.framework.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField;

public class MRPCacheManager {
    /** Region of the distributed cache that holds the MRP runs. */
    private static final String REGION = "mmc-mrp-calc";
    private static final String MATERIAL_DETAILS = "material_details-";
    private static final String REPLACE_OPTIMUM_DETAILS = "replace_optimum_details-";
    private static final String PLAN_ORDERS = "plan_orders-";
    private static final String RESERVE_CACHE = "reserve_cache";

    private static final MRPCacheManager INST = new MRPCacheManager();

    private MRPCacheManager() {
    }

    public static MRPCacheManager getInst() {
        return INST;
    }

    /** The object store of one run; every node of the run reaches the same entries. */
    public static MRPRedisStore getDStore(String mrpContextId) {
        return new MRPRedisStore(mrpContextId, cache());
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    private static String key(IMRPEnvProvider ctx, String key) {
        return "cache:" + ctx.getMRPContextId() + ':' + key;
    }

    // ------------------------------------------------------------------ values and hashes

    public void putData(IMRPEnvProvider ctx, String key, String value) {
        cache().put(key(ctx, key), value);
    }

    /** The value under key, or null. */
    public String getData(IMRPEnvProvider ctx, String key) {
        return (String) cache().get(key(ctx, key));
    }

    public void putSubData(IMRPEnvProvider ctx, String bucket, String subKey, String value) {
        cache().put(key(ctx, bucket), subKey, value);
    }

    /** One field of a bucket, or null. */
    public String getSubData(IMRPEnvProvider ctx, String bucket, String subKey) {
        return cache().get(key(ctx, bucket), subKey);
    }

    /** Every field of a bucket; empty, never null, when the bucket holds nothing. */
    public Map<String, String> getSubDataMap(IMRPEnvProvider ctx, String bucket) {
        return cache().getAll(key(ctx, bucket));
    }

    // ------------------------------------------------------------------ balance details

    /** Replaces the balance details of a material by the given list. */
    public void setMaterialDetails(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details) {
        setBatches(ctx, MATERIAL_DETAILS + materialId, details);
    }

    /**
     * Stores one batch of a material's balance details (batch batchNo of at most batchSize
     * details); the batches are read back in their order.
     */
    public void setMaterialDetails2(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details,
            int batchSize, int batchNo) {
        putBatch(ctx, MATERIAL_DETAILS + materialId, details, batchSize, batchNo);
    }

    /** Every balance detail of a material, whichever of the two set methods stored it. */
    public Iterator<Map<String, Object>> getMaterialDetails2(IMRPEnvProvider ctx, String materialId) {
        return batchIterator(ctx, MATERIAL_DETAILS + materialId);
    }

    public void setReplaceOptimumDetails(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details) {
        setBatches(ctx, REPLACE_OPTIMUM_DETAILS + materialId, details);
    }

    public void setReplaceOptimumDetails2(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details,
            int batchSize, int batchNo) {
        putBatch(ctx, REPLACE_OPTIMUM_DETAILS + materialId, details, batchSize, batchNo);
    }

    public Iterator<Map<String, Object>> getReplaceOptimumDetails2(IMRPEnvProvider ctx, String materialId) {
        return batchIterator(ctx, REPLACE_OPTIMUM_DETAILS + materialId);
    }

    // ------------------------------------------------------------------ plan orders and reserves

    /** Replaces the plan orders created for a material. */
    public void setPlanOrders(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> planOrders) {
        setBatches(ctx, PLAN_ORDERS + materialId, planOrders);
    }

    /** The plan orders of a material; empty when none were created. */
    public Iterator<Map<String, Object>> getPlanOrders(IMRPEnvProvider ctx, String materialId) {
        return batchIterator(ctx, PLAN_ORDERS + materialId);
    }

    public void setReserveCache(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> records) {
        putSubData(ctx, RESERVE_CACHE, materialId, toJson(records));
    }

    /** The reserve records of a material; empty when there are none. */
    public List<Map<String, Object>> getReserveCache(IMRPEnvProvider ctx, String materialId) {
        return parseMaps(getSubData(ctx, RESERVE_CACHE, materialId));
    }

    private void setBatches(IMRPEnvProvider ctx, String bucket, List<Map<String, Object>> list) {
        cache().remove(key(ctx, bucket));
        putSubData(ctx, bucket, "0", toJson(list));
    }

    /** A batch is stored under the position of its first element, so batches sort by position. */
    private void putBatch(IMRPEnvProvider ctx, String bucket, List<Map<String, Object>> list, int batchSize,
            int batchNo) {
        putSubData(ctx, bucket, String.valueOf((long) batchNo * Math.max(batchSize, 1)), toJson(list));
    }

    private Iterator<Map<String, Object>> batchIterator(IMRPEnvProvider ctx, String bucket) {
        TreeMap<Long, String> batches = new TreeMap<>();
        for (Map.Entry<String, String> e : getSubDataMap(ctx, bucket).entrySet()) {
            batches.put(Long.valueOf(e.getKey()), e.getValue());
        }
        return new BatchIterator(batches.values().iterator());
    }

    private static String toJson(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Map<String, Object>> parseMaps(String json) {
        if (json == null || json.isEmpty()) {
            return new ArrayList<>(0);
        }
        List list = JSON.parseArray(json);
        return new ArrayList<Map<String, Object>>(list);
    }

    /** Walks the batches in order, parsing a batch only when the previous one is used up. */
    private static class BatchIterator implements Iterator<Map<String, Object>> {
        private final Iterator<String> batches;
        private Iterator<Map<String, Object>> current = Collections.emptyIterator();

        BatchIterator(Iterator<String> batches) {
            this.batches = batches;
        }

        @Override
        public boolean hasNext() {
            while (!current.hasNext() && batches.hasNext()) {
                current = parseMaps(batches.next()).iterator();
            }
            return current.hasNext();
        }

        @Override
        public Map<String, Object> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return current.next();
        }
    }

    // ------------------------------------------------------------------ cached table rows

    /**
     * The BOM rows that the BOM query cached (buckets "bom-0", "bom-1", ...) whose parent material
     * is materialId, in the layout of ctx.bomDatas(); every BOM row when materialId is null.
     */
    public List<Object[]> getBOMTableSrcDataByGroup(IMRPEnvProvider ctx, String materialId) {
        Map<String, Integer> colIdx = ctx.bomDatas().getColIdx();
        Integer materialIdx = colIdx.get(DefaultField.BOMField.MATERIAL.getName());
        List<Object[]> result = new ArrayList<>();
        for (int chunk = 0;; chunk++) {
            Map<String, String> rowsByKey = getSubDataMap(ctx, "bom-" + chunk);
            if (rowsByKey.isEmpty()) {
                break;
            }
            for (Map.Entry<String, String> e : rowsByKey.entrySet()) {
                String[] splits = MRPRuntimeConsts.splitDataKey(e.getKey());
                List<Object[]> rows = toTableRows(ctx, splits[0], splits[1], JSON.parseArray(e.getValue(), Object[].class), colIdx);
                for (Object[] row : rows) {
                    if (materialId == null || (materialIdx != null && materialId.equals(String.valueOf(row[materialIdx])))) {
                        result.add(row);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Turns cached rows into table rows of the layout colIdx. Rows that a query resolver cached
     * are in the order of its model's metas (stored at MRPRuntimeConsts.getMetaKey(eventId,
     * modelId)): each value goes to the column of its meta, and __MODEL_ID__ is set to modelId.
     * Rows written back from a table (no metas for that key) are already in table layout. Values
     * are normalised: numbers in quantity columns to BigDecimal (JSON gives a whole quantity back
     * as an integer), numbers in day-count columns to Integer, other integral numbers to Long,
     * other numbers to BigDecimal, dates to epoch millis.
     */
    public List<Object[]> toTableRows(IMRPEnvProvider ctx, String eventId, String modelId, List<Object[]> rows,
            Map<String, Integer> colIdx) {
        int size = colIdx.size();
        boolean[] decimal = new boolean[size];
        boolean[] integer = new boolean[size];
        for (Map.Entry<String, Integer> e : colIdx.entrySet()) {
            decimal[e.getValue()] = DefaultField.isDecimalColumn(e.getKey());
            integer[e.getValue()] = DefaultField.isIntegerColumn(e.getKey());
        }
        String metaJson = getData(ctx, MRPRuntimeConsts.getMetaKey(eventId, modelId));
        int[] target = null;
        Integer modelIdIdx = null;
        if (metaJson != null && !metaJson.isEmpty()) {
            String[] metas = JSON.parseObject(metaJson, String[].class);
            Map<String, Integer> lowerIdx = new HashMap<>(size);
            for (Map.Entry<String, Integer> e : colIdx.entrySet()) {
                lowerIdx.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue());
            }
            target = new int[metas.length];
            for (int i = 0; i < metas.length; i++) {
                Integer idx = colIdx.get(metas[i]);
                if (idx == null && metas[i] != null) {
                    idx = lowerIdx.get(metas[i].toLowerCase(Locale.ENGLISH));
                }
                target[i] = idx == null ? -1 : idx;
            }
            modelIdIdx = colIdx.get(DefaultField.CommonField.__MODEL_ID__.name());
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] out = new Object[size];
            if (target != null) {
                for (int i = 0; i < target.length && i < row.length; i++) {
                    if (target[i] >= 0) {
                        out[target[i]] = normalize(row[i], decimal[target[i]], integer[target[i]]);
                    }
                }
                if (modelIdIdx != null) {
                    out[modelIdIdx] = modelId;
                }
            } else {
                for (int i = 0; i < size && i < row.length; i++) {
                    out[i] = normalize(row[i], decimal[i], integer[i]);
                }
            }
            result.add(out);
        }
        return result;
    }

    private static Object normalize(Object value, boolean decimal, boolean integer) {
        if (decimal && value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        if (integer && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        }
        return value;
    }
}
