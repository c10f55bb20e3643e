/*
 * Collects summary data from requirement rows and writes it to the MRP cache under keys built from
 * the event id and model id. prepare finds the needed columns by name in the row metadata,
 * visitRow updates counters and sets for each row, and finish stores the results.
 * Configured-code/org pairs and track numbers go into sets, and the row count is kept. Products of
 * rows whose dependent flag is true are grouped per material, and each group is cached under
 * "independ_to_require" plus the material. All of this lives in instance fields, so one instance
 * gathers one query's rows.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashSet;
import java.util.Set;

import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPRequireDataQueryResolver extends AbstractMRPResDataQueryResolver {
    private Set<String> cols;
    public MRPRequireDataQueryResolver() {
        prefix = "require-";
    }
    @Override
    protected Set<String> getMetaKeyCols(IMRPEnvProvider ctx) {
        // The one-column set is built on the first call and the same set is returned afterwards;
        // ctx is not read.
        if (cols == null) {
            cols = new HashSet<>();
            cols.add("entryentity.material");
            return cols;
        } else {
            return cols;
        }
    }

    @Override
    protected String getMetricsScene() {
        return "require_data_query";
    }
    int rowCount = 0;
    /**
     * prepare sets these column positions; -1 means the column is missing, and visitRow then skips
     * every check that needs it.
     */
    int idx, trackIdx, orgIdx, dependIdx, productIdx, supBillIdIdx, materialIdx;
    Set<String> configs = new HashSet<>(16);
    Set<Long> tracks = new HashSet<>(16);
    String lastMaterial = null;

    /**
     * Materials whose product set has been written to the cache; finish stores them as one list so
     * the per-material entries can be found again.
     */
    Set<String> allRowKeys = new HashSet<>(4);
    Set<String> products = new HashSet<>(4);

    @Override
    protected void prepare(String[] metas) {
        idx = getRowIndex(metas, DefaultField.RequireField.CONFIGUREDCODE.getName());
        trackIdx = getRowIndex(metas, DefaultField.RequireField.TRACKNUMBER.getName());
        orgIdx = getRowIndex(metas, DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        dependIdx = getRowIndex(metas, DefaultField.RequireField.ISDEPENDENT.getName());
        productIdx = getRowIndex(metas, DefaultField.RequireField.PRODUCT.getName());
        supBillIdIdx = getRowIndex(metas, DefaultField.RequireField.SUPPLYBILLID.getName());
        materialIdx = getRowIndex(metas, DefaultField.RequireField.MATERIAL.getName());
    }

    @Override
    protected void visitRow(Object[] row) {
        rowCount++;
        //configurecode, track, org, depend,
        // product, supbillid, material
        if (idx >= 0 && orgIdx >= 0) {
            Long v = MRPUtil.convert(row[idx], 0L),
                    org = MRPUtil.convert(row[orgIdx], 0L);
            if (v > 0L && org > 0L) {
                configs.add(v.toString() + '-' + org);
            }
        }
        if (trackIdx >= 0) {
            Long v = MRPUtil.convert(row[trackIdx], 0L);
            if (v > 0L) {
                tracks.add(v);
            }
        }
        // All four columns must exist. Products are collected only for rows whose flag converts to
        // true and whose material and product are neither null nor "0".
        if (dependIdx >= 0 && productIdx >= 0 &&
                supBillIdIdx >= 0 && materialIdx >= 0) {
            // 独立需求
            boolean depend = MRPUtil.convert(row[dependIdx], Boolean.FALSE);
            if (depend) {
                String material = MRPUtil.convert(row[materialIdx], "0"),
                        product = MRPUtil.convert(row[productIdx], "0");
                if(!DynamicObjDataUtil.isNullStringOr0Long(material) && !DynamicObjDataUtil.isNullStringOr0Long(product)) {
                    // Grouping assumes rows of one material arrive one after another. A material
                    // change writes out the previous material's products and starts a new set, so
                    // materials A, A, B flush A's set when the first B row arrives.
                    if(lastMaterial == null || !lastMaterial.equals(material)) {
                        // 物料切换，缓存上一物料的产品
                        if(!products.isEmpty() && lastMaterial != null) {
                            MRPCacheManager.getInst().putSubData(ctx, "independ_to_require" + lastMaterial,
                                    MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""), JSON.toJSONString(products, SerializerFeature.DisableCircularReferenceDetect));
                            allRowKeys.add(lastMaterial);
                        }
                        products.clear();
                        lastMaterial = material;
                    }
                    products.add(product);
                }
            }
        }
    }

    @Override
    protected void finish() {
        // Configs, tracks and the row count are always written, even when they are empty or zero.
        MRPCacheManager.getInst().putSubData(ctx, MRPRuntimeConsts.getRequireConfigKey(ctx.getMRPContextId()),
                MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""), JSON.toJSONString(configs));
        MRPCacheManager.getInst().putSubData(ctx, MRPRuntimeConsts.getRequireTrackKey(ctx.getMRPContextId()),
                MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""), JSON.toJSONString(tracks));
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getRowCountKey(event.getEventId(), modelId),
                JSON.toJSONString(rowCount));
        // visitRow writes a group only when the material changes, so the last material's products
        // are still pending here and must be written before the key list.
        if(!products.isEmpty() && lastMaterial != null) {
            MRPCacheManager.getInst().putSubData(ctx, "independ_to_require" + lastMaterial,
                    MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""), JSON.toJSONString(products, SerializerFeature.DisableCircularReferenceDetect));
            allRowKeys.add(lastMaterial);
        }
        if(!allRowKeys.isEmpty()) {
            MRPCacheManager.getInst().putSubData(ctx, "independ_to_require_allrowkeys",
                    MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""), JSON.toJSONString(allRowKeys, SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    /**
     * Case-insensitive linear search. The first matching column wins, and -1 means no match.
     */
    protected int getRowIndex(String[] metas, String col) {
        for (int i = 0; i < metas.length; i ++) {
            if (metas[i].equalsIgnoreCase(col)) {
                return i;
            }
        }
        return -1;
    }
}
