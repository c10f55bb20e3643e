/*
 * Turns cached in-process supply rows for one material into requirement rows and writes them back
 * to the MRP cache. It restores the material's supply tables from the cache and keeps only on-work
 * rows of one of five order types that match the event's entity. When bills were selected, it
 * splits those rows into ones that join the MRP calculation and ones that are only recorded.
 * Cached requirement rows are restored before the new ones are built, the requirement table is
 * serialized back under an event-and-material key, and the touched order ids are stored per event.
 * The context's supply and requirement tables are cleared at the end.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * CPS在制转变为需求
 */
public class CPSWIPSupply2RequireResolver implements IEventResolver {
    private static final Log logger = LogFactory.getLog(CPSWIPSupply2RequireResolver.class);
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        restoreImpl(ctx, event);
        // Both tables are cleared only after restoreImpl has written its results to the cache, so
        // the shared context starts empty for the next event and anything needed later must
        // already be cached.
        ctx.supplyDatas().clear();
        ctx.requireDatas().clear();
    }

    private void restoreImpl(IMRPEnvProvider ctx, MRPEvent event) {
        // String.valueOf turns a missing material id into the text "null", so the cache lookups
        // below use that key instead of throwing.
        String materialId = String.valueOf((Object) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        Map<String, String> map = MRPCacheManager.getInst().getSubDataMap(ctx, "supply-" + materialId);

        // With no cached supply for this material, nothing is restored, converted or written back.
        if (map != null) {

            List<String> supplyBills = Arrays.asList("pom_mftorder", "om_mftorder", "mrp_planorder", "pm_om_purorderbill", "prop_mftorder");
            // 需要计算标准工序对应工单的成品分录id
            Set<Object> orderEntrys = new HashSet<>(map.size());
            // 是否选单计算
            boolean isSelectBillPlan = Boolean.parseBoolean(String.valueOf((Object) event.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN)));
            // 实体 om_mftorder: OM-生产订单、pm_om_purorderbill:采购订单、mrp_planorder:计划订单
            String entity = event.getParam(MultiThreadCacheKey.KEY_ENTITY_NUMBER).toString();
            // cps选单辅单键：billId+billentryId
            List<Object[]> selectBills = new ArrayList<>(16);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // The first part of each cache key is passed to restoreTableDatas, and the second
                // part also picks this key's entry in the selected-bill cache.
                String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
                ctx.restoreTableDatas(splits[0], splits[1], materialId, JSON.parseArray(entry.getValue(), Object[].class), false);

                if (isSelectBillPlan) {
                    // Selected pairs are looked up once per supply key and appended, so the same
                    // pair can appear more than once; the match loop below stops at the first hit,
                    // so repeats do not add a row twice.
                    String jsonStr = MRPCacheManager.getInst().getSubData(ctx, "selectbills", MRPRuntimeConsts.getSelectBillDataKey(ctx.getMRPContextId(), splits[1]));
                    if (jsonStr != null) {
                        List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
                        selectBills.addAll(list);
                    }
                }
            }

            // 选单，生成需求，参与MRP计算
            SupplymentDataTable supplys = ctx.supplyDatas();
            List<RowData> needCalcList = new ArrayList<>(16);
            // 选单，生成需求，直接插需求关系表和报表
            List<RowData> notCalcList = new ArrayList<>(16);
            // Logged at warn level, so the row count appears even when info logging is off.
            logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,size:%s",ctx.getMRPContextId(),supplys.size()));
            for (int i = 0; i < supplys.size(); i++) {
                RowData row = supplys.fetchRow(i);

                Object billEntity = row.get(DefaultField.SupplyField.BILL_ENTITY.getName());
                // 选取了计划订单，单据Id都取billId
                Long billId = MRPUtil.convert(row.get(DefaultField.SupplyField.BILLID.getName()), 0L);
                // 选择了非计划订单，单据Id取billentryId
                Long billEntryId = MRPUtil.convert(row.get(DefaultField.SupplyField.BILLENTRYID.getName()), 0L);
                // CPS标准工序在制都是true
                Boolean isOnWork = MRPUtil.convert(row.get(DefaultField.SupplyField.ISONWORK.getName()), Boolean.FALSE);
                // 非在制工序不参与生成需求
                if (!supplyBills.contains(billEntity) || !(entity.equals(billEntity)) || !isOnWork) {
                    // A row is skipped unless its bill entity is one of the five listed types and
                    // equals the event's entity; a missing on-work flag converts to false, so such
                    // rows are also dropped.
                    continue;
                }
                boolean flag = false;
                if (isSelectBillPlan) {
                    // 是否选择了该订单
                    for (int j = 0; j < selectBills.size(); j++) {
                        // A row is selected only when both its bill id and entry id equal the
                        // first and second elements of a pair; nulls on either side convert to 0,
                        // so a row with bill id 10 and no entry id matches the pair [10, null].
                        if (billId.equals(MRPUtil.convert(selectBills.get(j)[0], 0L)) &&
                                billEntryId.equals(MRPUtil.convert(selectBills.get(j)[1], 0L))) {
                            logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,row:%s",ctx.getMRPContextId(), row.toString()));
                            needCalcList.add(row);
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        // 不参与MRP计算需求生成
                        notCalcList.add(row);
                    }
                } else {
                    // Without bill selection, every row that passed the filter joins the
                    // calculation.
                    needCalcList.add(row);
                }
                // 如果是计划订单，直接取主键计划订单id
                if (("mrp_planorder").equals(billEntity)) {
                    // Planned orders are keyed by bill id and other orders by entry id; ids are
                    // collected for rows in both lists, so selected and unselected orders are both
                    // recorded.
                    orderEntrys.add(billId);
                } else {
                    // 成品分录
                    orderEntrys.add(billEntryId);
                }
            }

            if (!needCalcList.isEmpty() || !notCalcList.isEmpty()) {
                // 生成需求
                PlanModel service = ctx.getService(PlanModel.class);
                // The new table takes its column index from the context's requirement table on the
                // next line, so the new rows use the same column layout as the restored ones.
                RequirementDataTable requireDatas = new RequirementDataTable(ctx, new HashSet<>());

                requireDatas.getColIdx().putAll(ctx.requireDatas().getColIdx());

                // 需要将已经存在的require恢复回来
                map = MRPCacheManager.getInst().getSubDataMap(ctx, "require-" + materialId);
                // Requirement rows already cached for this material are restored into the context
                // before new rows are built, so they are not lost when the cache entry is written
                // below.
                if (map != null) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        String[] splits = MRPRuntimeConsts.splitDataKey(entry.getKey());
                        ctx.restoreTableDatas(splits[0], splits[1], materialId, JSON.parseArray(entry.getValue(), Object[].class), true);
                    }
                }
                // Each entry maps a requirement column (key) to the supply column (value) whose
                // value is copied into it.
                Map<String, String> wipSupply2Require = service.getWipSupply2Require();
                int i = 0;
                for (RowData row : needCalcList) {
                    i++;
                    // The counter i keeps running across both loops, so the unselected rows are
                    // numbered after the selected ones.
                    RequireRowData require = new RequireRowData(requireDatas.getSrcDatas(), requireDatas.size() + i, requireDatas.getColIdx(), new Object[requireDatas.getColIdx().size()]);

                    wipSupply2Require.forEach((k, v) -> {
                        require.update(k, row.get(v));
                    });
                    require.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), row.get(DefaultField.CommonField.__MODEL_NUMBER__.name()));
                    require.update(DefaultField.CommonField.__MODEL_ID__.name(), row.get(DefaultField.CommonField.__MODEL_ID__.name()));

                    // 区分在制转换为需求
                    require.update(DefaultField.RequireField.__ISONWORK__.getName(), true);

                    // 区分源单
                    require.update(DefaultField.RequireField.BILL_ENTITY.getName(), row.get(DefaultField.SupplyField.BILL_ENTITY.getName()));

                    // 选单是否参与MRP计算
                    require.update(DefaultField.RequireField.__IS_CALC_REQUIRE__.getName(), true);

                    requireDatas.fill(require);
                    logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,require:%s",ctx.getMRPContextId(), require.toString()));
                }

                // Unselected rows are built the same way and differ only in the
                // __IS_CALC_REQUIRE__ flag, which is false here.
                for (RowData row : notCalcList) {
                    i++;
                    RequireRowData require = new RequireRowData(requireDatas.getSrcDatas(), requireDatas.size() + i, requireDatas.getColIdx(), new Object[requireDatas.getColIdx().size()]);
                    wipSupply2Require.forEach((k, v) -> {
                        require.update(k, row.get(v));
                    });
                    require.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), row.get(DefaultField.CommonField.__MODEL_NUMBER__.name()));
                    require.update(DefaultField.CommonField.__MODEL_ID__.name(), row.get(DefaultField.CommonField.__MODEL_ID__.name()));

                    // 区分在制转换为需求
                    require.update(DefaultField.RequireField.__ISONWORK__.getName(), true);

                    // 区分源单
                    require.update(DefaultField.RequireField.BILL_ENTITY.getName(), row.get(DefaultField.SupplyField.BILL_ENTITY.getName()));

                    // 选单是否参与MRP计算
                    require.update(DefaultField.RequireField.__IS_CALC_REQUIRE__.getName(), false);

                    requireDatas.fill(require);
                    logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,require:%s",ctx.getMRPContextId(), require.toString()));
                }

                // Every row of the source data is copied into a plain list, which is the form that
                // gets serialized.
                int size = requireDatas.getSrcDatas().getDatas().size();
                List<Object[]> datas = new ArrayList<>(size);
                for (int j = 0; j < size; j++) {
                    datas.add(requireDatas.getSrcDatas().getDatas().get(j));
                }
                logger.warn(String.format("CPSWIPSupply2RequireResolver-mrprunner-ctxid:%s,datas.size:%s",ctx.getMRPContextId(), datas.size()));
                // 回写到缓存
                String cacheKey = MRPRuntimeConsts.getDataKey(event.getEventId(), null, materialId);
                // DisableCircularReferenceDetect makes fastjson write repeated references in full
                // instead of as "$ref" markers, so the cached rows can be parsed back into Object
                // arrays.
                MRPCacheManager.getInst().putSubData(ctx, "require-" + materialId, cacheKey, JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
            }

            // The order ids are written under a key built from the event id, and only when at
            // least one row passed the filter.
            if (!orderEntrys.isEmpty()) {
                MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getCPSOrderEntryIds(event.getEventId()), JSON.toJSONString(orderEntrys, SerializerFeature.DisableCircularReferenceDetect));
            }
        }
    }
}
