/*
 * Loads the BOM rows of one MRP data model into the MRP cache. When starting materials are known,
 * it expands the BOM one level at a time. Starting materials come from cached bill selections and,
 * if configured, from cached demand materials plus materials with plan mode or plan type A/E;
 * configured parents of variant materials are added too. Each level fetches rows in IN batches of
 * 500, and unseen child materials, or children found through feature types, become the next
 * level's parents. Buffered rows are flushed to numbered cache chunks whenever the memory limit is
 * reached. The chunk keys, row count, column names, variant pairs and sorted tiered-quantity
 * entries are then cached for later readers.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.info.IntellExceBizMetricsRecord;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * BOM数据查询
 **/
public class MRPBOMDataQueryResolver extends AbstractMRPResDataQueryResolver {

    /**
     * Largest id set placed in one "in" filter. Bigger material sets are split into batches of
     * this size, or filtered in memory for the variant lookup.
     */
    private static final int IN_THRESHOLD = 500;

    /**
     * Chunk keys written by the current execute. The set is created lazily by getMetaKeyCols and
     * reused on this instance, which is why execute clears it first.
     */
    private Set<String> cols;

    public MRPBOMDataQueryResolver() {
        // Chunk sub keys become "bom-0", "bom-1" and so on, in flush order.
        prefix = "bom-";
    }

    @Override
    protected String getMetricsScene() {
        return "bom_data_query";
    }

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        // ctx, event and modelId are kept in fields because saveDatas and initBomTieredQty read
        // them instead of taking parameters, so they must be set before those calls.
        this.ctx = ctx;
        this.event = event;
        this.modelId = event.getParam(MultiThreadCacheKey.KEY_MODEL_ID).toString();
        Set<String> metaCols = getMetaKeyCols(ctx);
        // Clearing drops chunk keys left by an earlier execute on this instance, so they are not
        // saved again as this model's chunks.
        metaCols.clear();
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner evtid: %s, modelid: %s, resolver: %s", ctx.getMRPContextId(), event.getEventId(), event.getEventId(),
            modelId, this.getClass().getName()));
        Date execStartDate = new Date();
        IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        metricsRecord.setNumber(runLogModel.getNumber() + "_" + getMetricsScene());
        metricsRecord.recordStartTime();
        long start = System.currentTimeMillis();
        Set<String> requireMaterials = new HashSet<>(16);
        // Materials selected on the source bills are the starting set. A blank cache entry leaves
        // it empty, which later means the full BOM is fetched without a material filter.
        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()));
        if (StringUtils.isNotBlank(json)) {
            requireMaterials.addAll(JSON.parseArray(json, String.class));
        }
        // MRPUtil.convert is given false as the default for this switch.
        boolean filter_bom_by_require_material = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.FILTER_BOM_BY_REQUIRE_MATERIAL), Boolean.FALSE);
        if (filter_bom_by_require_material) {
            // The plan-mode additions below happen only when this demand-material entry is
            // non-blank; otherwise nothing is added here.
            String requireMaterialCache = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getRequireMaterialKey(ctx.getMRPContextId()));
            if (StringUtils.isNotBlank(requireMaterialCache)) {
                requireMaterials.addAll(JSON.parseArray(requireMaterialCache, String.class));

                // 加上计划模式为A/E的物料
                QFilter qFilterPlanMode = new QFilter("planmode", "in", new String[]{"A", "E"});
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "mpdm_materialplan", "masterid",
                    new QFilter[]{qFilterPlanMode}, null)) {
                    for (Row row : dataSet) {
                        requireMaterials.add(row.getString("masterid"));
                    }
                }
                // 加上物料计划范围中计划类型为A/E的物料
                qFilterPlanMode = new QFilter("entrymatplanscop.plantype", "in", new String[]{"A", "E"});
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_matplanscop", "material",
                    new QFilter[]{qFilterPlanMode}, null)) {
                    for (Row row : dataSet) {
                        requireMaterials.add(row.getString("material"));
                    }
                }
            }
        }
        // A non-empty start set switches the method to level-by-level expansion. An empty one
        // fetches every BOM row in a single unfiltered pass.
        boolean isSelectMaterial = !requireMaterials.isEmpty();
        Set<Long> parentIds = MRPUtil.setStringParseLong(requireMaterials);
        Set<String> vitMatSet = new HashSet<>(16);
        if (!requireMaterials.isEmpty()) {
            QFilter isvariantQFilter = new QFilter("isvariant", "=", "1"); // 是否变式物料
            // Example: with 800 starting ids, all variant materials are loaded and only rows whose
            // id is in requireMaterials are kept. With 300 ids, the ids go straight into the
            // filter.
            boolean needMemFilter = parentIds.size() > IN_THRESHOLD; // 物料数超过阈值时在内存中过滤
            QFilter[] variantFilters = needMemFilter ? new QFilter[]{isvariantQFilter} : new QFilter[]{new QFilter("id", "in", parentIds), isvariantQFilter};
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "bd_material", "id,relconfigmaterial", variantFilters, null)) {
                for (Row row : dataSet) {
                    String idStr = row.getString("id");
                    if (needMemFilter && !requireMaterials.contains(idStr)) {
                        continue;
                    }
                    // The configured material is expanded at the first level, and the pair
                    // "variantId-configId" is kept in vitMatSet for caching after the fetch.
                    parentIds.add(row.getLong("relconfigmaterial")); // 查找配置物料，也即父项物料，往下展开
                    vitMatSet.add(idStr + '-' + row.getString("relconfigmaterial"));
                }
            }
        }
        String[] metas = null;
        IMRPDataSourceResolver dataResolver = ctx.getDataSourceResolver();
        DynamicObject mrpDs = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");
        String resId = String.valueOf(mrpDs.get("id"));
        String resNumber = mrpDs.getString("number");
        String sourceEntity = ""; // 源单实体标识
        // 内存中缓存的数据条数上限
        Integer cnt = (Integer)ctx.getCfgValue(EnvCfgItem.MEM_DATA_STORE_CNT);
        int splitKey = 0;
        int rowCount = 0;
        ArrayList<Object[]> datas = new ArrayList<>(cnt);
        // cll counts expansion passes. The loop throws once it reaches 99, so a very deep BOM
        // cannot run without bound.
        int cll = 0; // 展开层次
        // 源单物料字段
        String srcMaterialField = DataSourceUtil.getSrcMaterialField(mrpDs, DefaultField.BOMField.MATERIAL.getName().toLowerCase(Locale.ENGLISH));
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);

        // 字段到字段序号映射，用于数据拆分
        Map<String, Integer> colIdx = new HashMap<>(0);
        if (dataResolver != null) {
            // beforeDataFetch here and endDataFetch after the loop bracket all fetching for this
            // resource.
            dataResolver.beforeDataFetch(ctx, resId, resNumber);
        }
        Set<Long> tieredBomEntryIds = new HashSet<>(2);
        // fetchTime already includes the time spent gathering starting materials. saveTime
        // accumulates only cache writes.
        long fetchTime = System.currentTimeMillis() - start, saveTime = 0;
        do {
            // BOM展开阶梯，最大99阶
            if (cll >= 99) {
                throw new MRPBizException(Errors.getOverflowMaxLlc());
            }
            // Taking a snapshot and then clearing means parentIds collects only the next level's
            // parents while this level is processed. Without a selection the snapshot is empty.
            List<Long> idSnapshot = isSelectMaterial ? new ArrayList<>(parentIds) : Collections.emptyList();
            parentIds.clear();

            // Example: 1200 parents give batches [0,500), [500,1000) and [1000,1200). With no
            // selection, Math.max forces one pass with a null filter that fetches all rows.
            for (int from = 0; from < Math.max(1, idSnapshot.size()); from += IN_THRESHOLD) {
                int to = Math.min(from + IN_THRESHOLD, idSnapshot.size());
                // 根据所选物料，筛选BOM数据, 不选物料：全量计算，选物料：筛选下级物料
                QFilter batchFilter = !isSelectMaterial ? null
                    : new QFilter(srcMaterialField, "in", new HashSet<Object>(idSnapshot.subList(from, to)));
                start = System.currentTimeMillis();
                DynamicRowSet rs =
                    ctx.createDataFetcher().fetchDatas(modelId, new HashSet<String>(0), batchFilter == null ? null : batchFilter.toSerializedString(), false);
                // Keeps the last fetch's source entity, which is used only for the metrics record.
                sourceEntity = rs.getSourceEntity();
                fetchTime += (System.currentTimeMillis() - start);
                try (DataSet dataSet = rs.getData()) {
                    RowMeta rowMeta = dataSet.getRowMeta();
                    // Column names come from the first fetched set and fix the Object[] layout of
                    // every buffered row in every batch and level.
                    if (metas == null) {
                        metas = rs.getMetas();
                        if (dataResolver != null) {
                            for (int i = 0; i < metas.length; i++) {
                                colIdx.put(metas[i], i);
                            }
                        }
                    }
                    Set<Long> featuretypes = new HashSet<>(2);
                    for (Row data : dataSet) {
                        if (dataResolver != null) { // 过滤不合规的数据
                            if (!dataResolver.isValidRowData(resId, resNumber, data)) {
                                continue;
                            }
                        }
                        // Columns missing from the row meta fall back to defaults: child 0, not
                        // tiered, amount type "A".
                        Long child = getFieldValueByDef(rowMeta, data, DefaultField.BOMField.CHILDMATERIAL.getName(), 0L);
                        // 跟踪下级阶梯用量
                        Boolean isTieredQty = getFieldValueByDef(rowMeta, data, DefaultField.BOMField.ISTIEREDQTY.getName(), false);
                        String qtyType = getFieldValueByDef(rowMeta, data, DefaultField.BOMField.CHILDAMTTYPE.getName(), "A");
                        // Only lines marked tiered with amount type "C" and a positive entry id
                        // are collected for initBomTieredQty.
                        if (isTieredQty && "C".equals(qtyType)) {
                            Long entryId = getFieldValueByDef(rowMeta, data, DefaultField.BOMField.ENTRYID.getName(), 0L);
                            if (entryId > 0L) {
                                tieredBomEntryIds.add(entryId);
                            }
                        }
                        if (isSelectMaterial) {
                            // requireMaterials.add returns false for a child already seen, so each
                            // material is expanded at most once; this ends expansion on repeated
                            // or cyclic BOMs. When the child is 0 or already seen, the row's
                            // feature type is collected instead.
                            if (child > 0 && requireMaterials.add(String.valueOf(child))) {
                                parentIds.add(child);
                            } else { // 按特征找出码单子级
                                Long featuretype = getFieldValueByDef(rowMeta, data, DefaultField.BOMField.FEATURETYPE.getName(), 0L);
                                if (featuretype > 0) {
                                    featuretypes.add(featuretype);
                                }
                            }
                        }
                        // Values are copied by column name in metas order, matching the cached
                        // column list.
                        Object[] row = new Object[metas.length];
                        for (int i = 0; i < row.length; i++) {
                            String label = metas[i];
                            Object val = data.get(label);
                            row[i] = val;
                        }
                        // 数据处理
                        if (dataResolver != null) {
                            // splitRowData may return several rows for one source row, so datas
                            // can pass cnt before the flush check. rowCount still counts source
                            // rows, not split rows.
                            datas.addAll(dataResolver.splitRowData(ctx, resId, colIdx, row));
                        } else {
                            datas.add(row);
                        }
                        rowCount++;
                        // 数据分割存储
                        if (datas.size() >= cnt) {
                            start = System.currentTimeMillis();
                            MRPCacheManager.getInst().putSubData(ctx, prefix + splitKey, MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""),
                                JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
                            datas.clear();
                            metaCols.add(String.valueOf(splitKey));
                            splitKey++;
                            saveTime += (System.currentTimeMillis() - start);
                        }
                    }
                    // Feature-type children are resolved once per batch, and only materials not
                    // yet seen become next-level parents.
                    if (!featuretypes.isEmpty()) {
                        Set<Long> childs = cacheDatas.getChildByFeatureTypes(featuretypes);
                        for (Long cid : childs) {
                            if (requireMaterials.add(cid.toString())) {
                                parentIds.add(cid);
                            }
                        }
                    }
                }
            }
            // Another level runs only when materials are selected, new parents were found and this
            // is not a single calculation. A single calculation always stops after the first
            // level.
            cll++;
        } while (isSelectMaterial && !parentIds.isEmpty() && !requireDataModel.isIs_single_calc());
        // 剩余数据存入缓存
        if (!datas.isEmpty()) {
            start = System.currentTimeMillis();
            // The remainder reuses the current splitKey, which was already advanced past the last
            // full chunk, so no key is written twice.
            MRPCacheManager.getInst().putSubData(ctx, prefix + splitKey, MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""),
                JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
            datas.clear();
            metaCols.add(String.valueOf(splitKey));
            saveTime += (System.currentTimeMillis() - start);
        }
        if (dataResolver != null) {
            dataResolver.endDataFetch(ctx, resId, resNumber);
        }
        start = System.currentTimeMillis();
        // Variant pairs are cached only when at least one variant was found among the starting
        // materials.
        if (!vitMatSet.isEmpty()) {
            MRPCacheManager.getInst().putSubData(ctx, MRPRuntimeConsts.getRequireVitCodeKey(ctx.getMRPContextId()),
                MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""), JSON.toJSONString(vitMatSet));
        }
        // 初始化BOM的阶梯用量数据
        initBomTieredQty(mrpDs.getDynamicObject("billfieldtransfer"), tieredBomEntryIds);

        // 数据分割标识存储
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSeparateKey(event.getEventId(), modelId),
            JSON.toJSONString(metaCols, SerializerFeature.DisableCircularReferenceDetect));
        // BOM行数
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId), JSON.toJSONString(rowCount));
        // 无数据也需要保存基础信息
        saveDatas(metas, null, metaCols);
        // saveTime also includes the variant, tiered-quantity, chunk-key, row-count and saveDatas
        // writes after the loop.
        saveTime += (System.currentTimeMillis() - start);
        logger.warn(
            String.format("ctxid: %s, evtid: %s, mrprunner-fetchdatas evtid: %s, timecost: %s, resolver: %s", ctx.getMRPContextId(), event.getEventId(),
                event.getEventId(), fetchTime, this.getClass().getName()));
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner-savedatas evtid: %s, timecost: %s, resolver: %s", ctx.getMRPContextId(), event.getEventId(),
            event.getEventId(), saveTime, this.getClass().getName()));

        // The entity of the last fetch labels the metrics record.
        metricsRecord.setEntity(sourceEntity);
        metricsRecord.calQueryTime();
        addMetricsRecord(metricsRecord, rowCount, fetchTime, saveTime, execStartDate);
    }

    /**
     * ctx is ignored. Every call returns the same set instance, created on the first call.
     */
    @Override
    protected Set<String> getMetaKeyCols(IMRPEnvProvider ctx) {
        if (cols == null) {
            cols = new HashSet<>();
            return cols;
        }
        return cols;
    }

    /**
     * Writes model id to event id, the column names, the minutes elapsed since startTs and the
     * chunk-key list. Example: 90000 ms elapsed is stored as 1.5. metas stays null only if no
     * fetch returned a row set.
     */
    protected void saveDatas(String[] metas, HashMap<String, ArrayList<Object[]>> rows, Set<String> metaCols) {
        // 模型对应的事件标识存储
        MRPCacheManager.getInst().putData(ctx, modelId, event.getEventId());
        // 列名信息存储
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMetaKey(event.getEventId(), modelId),
            JSON.toJSONString(metas, SerializerFeature.DisableCircularReferenceDetect));

        // 资源查询的耗时
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId),
            JSON.toJSONString((System.currentTimeMillis() - startTs) / 1000.00 / 60));
        // 数据分割标识存储
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMetaColsKey(event.getEventId(), modelId),
            JSON.toJSONString(new ArrayList<>(metaCols), SerializerFeature.DisableCircularReferenceDetect));
    }

    /**
     * The field name is lowercased before both the lookup and the read. A column absent from the
     * row meta yields the default; otherwise the value goes through MRPUtil.convert with the
     * default. The cast is unchecked, so T follows the default argument.
     */
    private <T> T getFieldValueByDef(RowMeta rowMeta, Row row, String field, T defaultValue) {
        return rowMeta.getFieldIndex(field.toLowerCase(Locale.ENGLISH), false) >= 0
            ? MRPUtil.convert(row.get(field.toLowerCase(Locale.ENGLISH)), defaultValue) : defaultValue;
    }

    /**
     * This order fixes each value's position in the cached tier arrays. Index 0, the batch start
     * quantity, is the sort key.
     */
    private static final String[] qtyEntryFields =
        new String[] {"qtyentrybatchstartqty", "qtyentrybatchendqty", "qtyentryisstepfix", "qtyentryqtynumerator", "qtyentryqtydenominator", "qtyentryfixscrap", "qtyentryscraprate"};

    /**
     * 获取并缓存阶梯用量数据
     *
     * @param transferDyn
     *            我方源单配置数据
     * @param tieredBomEntryIds
     *            阶梯用量设置的BOM分录标识
     */
    private void initBomTieredQty(DynamicObject transferDyn, Set<Long> tieredBomEntryIds) {
        // Returns without touching the cache when no tiered BOM line was seen.
        if (tieredBomEntryIds.isEmpty()) {
            return;
        }
        // The bill field transfer configuration is loaded from cache by id to reach its source
        // bill entity.
        transferDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(transferDyn.getLong("id")), "mrp_billfieldtransfer");
        DynamicObject srcBillEntity = transferDyn.getDynamicObject("srcbill");
        MainEntityType srcType = MetadataServiceHelper.getDataEntityType(srcBillEntity.getString("id"));
        String srcTypeName = srcType.getName();
        EntityType qtyEntry = srcType.getAllEntities().get("qtyentry");
        // Tiered quantities are read only when the source bill has a qtyentry subentry; otherwise
        // nothing is cached.
        if (qtyEntry instanceof SubEntryType) {
            boolean havAllField = true;
            final StringBuilder sb = new StringBuilder("entry");// BOM分录
            sb.append(".id as entryId");
            for (String field : qtyEntryFields) {
                // If any of the seven fields is absent, the whole read is skipped, since every
                // cached array must hold all seven values.
                if (qtyEntry.getProperty(field) == null) {
                    havAllField = false;
                    break;
                }
                // Builds for example "entry.id as entryId,entry.qtyentry.qtyentrybatchstartqty as
                // qtyentrybatchstartqty,..." so each value can be read back by its bare field
                // name.
                sb.append(',').append("entry").append('.').append("qtyentry").append('.').append(field).append(" as ").append(field);
            }
            if (havAllField) { // 存在阶梯用量字段才处理
                Map<Long, List<Object[]>> entry2tieredQty = new HashMap<>(tieredBomEntryIds.size());
                QFilter qFilter = new QFilter("entry.id", "in", tieredBomEntryIds); // BOM分录标识
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), srcTypeName, sb.toString(), new QFilter[] {qFilter}, null)) {
                    for (Row row : dataSet) {
                        Long entryId = row.getLong("entryId");
                        // One BOM entry can own several tier rows, so rows are grouped into a list
                        // per entry id.
                        List<Object[]> listQtys = entry2tieredQty.computeIfAbsent(entryId, k -> new ArrayList<>(3));
                        listQtys.add(new Object[] {row.get("qtyentrybatchstartqty"), row.get("qtyentrybatchendqty"), row.get("qtyentryisstepfix"), row.get("qtyentryqtynumerator"),
                            row.get("qtyentryqtydenominator"), row.get("qtyentryfixscrap"), row.get("qtyentryscraprate")});
                    }
                }
                // 按批量起始数量排序
                for (Map.Entry<Long, List<Object[]>> entry : entry2tieredQty.entrySet()) {
                    List<Object[]> datas = entry.getValue();
                    // Tiers are sorted ascending by batch start quantity, with MRPUtil.convert
                    // given zero as the default for each value.
                    datas.sort((o1, o2) -> {
                        BigDecimal v1 = MRPUtil.convert(o1[0], BigDecimal.ZERO);
                        BigDecimal v2 = MRPUtil.convert(o2[0], BigDecimal.ZERO);
                        return v1.compareTo(v2);
                    });
                    // Each entry's sorted tiers are cached in the "bom-qtyentry" group under its
                    // entry id as the sub key.
                    MRPCacheManager.getInst().putSubData(ctx, "bom-qtyentry", entry.getKey().toString(),
                        JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
                }
            }
        }
    }

}
