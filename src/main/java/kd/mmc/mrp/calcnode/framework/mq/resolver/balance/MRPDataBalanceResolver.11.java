/*
 * Turns the supply rows left after balancing into adjustment-detail entries, mostly cancel
 * suggestions, and publishes per-bill retention ratios and manually created supply rows to the MRP
 * cache. cancelSupplys walks every row of the context's supply table. It skips new bills, occupied
 * or replaced rows and rows fully absorbed by reservations, and sets aside manual rows for
 * refreshCopSupplys to publish grouped by material. Rows occupied at the inventory-plan level get
 * no adjustment, exception rows are filtered by configuration, and cancelled rows get a plan scope
 * resolved on demand. ctx, event and supplyTbl are dereferenced without checks, so they must be
 * set before cancelSupplys runs.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.common.enums.ExceptionInfo;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPDataBalanceResolver implements IEventResolver {

    /**
     * Passed unchanged to putRequireDetail and putSupplyDetail for every entry built in
     * cancelSupplys.
     */
    protected int llc;
    protected String materialId;
    // 供给数据
    protected SupplymentDataTable supplyTbl;
    // 上下文
    protected IMRPEnvProvider ctx;
    /**
     * Its event id is stamped on every detail entry and is part of the cache key written by
     * refreshCopSupplys.
     */
    protected MRPEvent event;

    /**
     * 物料及组织 -> 物料特性 映射
     */
    protected Map<String, Integer> midAndOrg2mAttr = new HashMap<>(2);

    /**
     * 物料 -> (供给键 -> 数量) 映射
     */
    protected Map<String, Map<Long, BigDecimal>> mid2billIdQtys = new HashMap<>(2);
    

    /**
     * Returns the manual rows it sets aside and appends one entry per remaining non-virtual supply
     * to details through addDetails. Along the way it mutates rows: quantities are reduced by
     * reservations, exception fields are cleared or appended, inventory-level rows may be split,
     * and a dynamic plan scope may be stored.
     */
    protected List<RowData> cancelSupplys(List<Map<String, Object>> details) {
        SupplymentDataTable supplys = this.ctx.supplyDatas();
        List<RowData> cops = new ArrayList<>(16);

        CacheDatas cacheDatas = (CacheDatas) ctx.getService(CacheDatas.class);
        // Only when this is true are cancelled quantities tallied per bill, which feeds the ratio
        // pass after the loop.
        boolean isSelectBillPlan = cacheDatas.isSelectBillPlan();
        // Both maps are keyed by material id and then by the supply key; one holds cancelled
        // totals, the other the retained/total ratios computed from them.
        Map<String, Map<Long, BigDecimal>> mid2billQtyRatio = new HashMap<>(mid2billIdQtys.size());
        Map<String, Map<Long, BigDecimal>> mid2billCancelQty = new HashMap<>(mid2billIdQtys.size());
        for (int i = 0; i < supplys.size(); i++) {
            RowData supply = supplys.fetchRow(i);
            Object isLocked = supply.getValue(SupplyField.__IS_OCCUPIED__.name());
            Object isReplace = supply.getValue(SupplyField.__IS_REPLACE__.getName());
            BillSplitStrategy ajustType = MRPUtil.getStrategy(ctx, supply);
            Object isManualCop = supply.getValue(SupplyField.__MANUAL_CREATE_COP__.getName());
            // 清除异常编号为51的供给异常信息
            clearByFlexCycleMatchRequire(supply);
            Boolean invLevelOccupied = MRPUtil.convert(supply.getValue(SupplyField._IS_INV_LEVEL_OCCUPIED_.getName()), Boolean.FALSE);
            // 新建的供给单据不做取消处理
            boolean isPoSup = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
            if (isPoSup) continue;

            // Manual rows never become detail entries; they are only returned so the caller can
            // hand them to refreshCopSupplys.
            if (isManualCop != null && (boolean)isManualCop) {
                cops.add(supply);
                supply.update(SupplyField.__MANUAL_CREATE_COP__.getName(), null);
                // The flag is cleared through both the row and the table at index i, so the table
                // no longer marks this row as a manual one.
                supplys.updateValue(SupplyField.__MANUAL_CREATE_COP__.getName(), i, null);
                continue;
            }
            // 重新计算该供给的剩余预留数量
            Long billId = MRPUtil.convert(supply.getValue(SupplyField.BILLID.getName()), 0L);
            Long billEntryId = MRPUtil.convert(supply.getValue(SupplyField.BILLENTRYID.getName()), 0L);
            // A missing or non-positive entry id falls back to the bill id, so bill 1001 without
            // an entry gives the key "1001-1001".
            if(billEntryId <= 0) billEntryId = billId;
            String key = String.format("%s-%s", billId, billEntryId);
            // Reservations come from supplyTbl, not the context table being iterated. The surplus
            // is recalculated before the occupied/replaced check, so skipped rows are refreshed
            // too.
            ReserveData reserveData = supplyTbl.getS2Reserve().get(key);
            if(reserveData != null) {
                reserveData.calculateSupplySurplusQty();
            }

            if ((isLocked != null && (boolean)isLocked) || (isReplace != null && (boolean)isReplace)){
                // 被占用或替代的供给不做取消处理
                continue;
            }
            
            // The supply quantity is set against the reservation. A non-negative result zeroes the
            // row and drops it from the details. A negative result such as -20 leaves 20 as the
            // quantity still to cancel.
            if(reserveData != null && reserveData.getAllQty().compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal qty = supply.getBigDecimal(SupplyField.QTY.getName());
                BigDecimal surplusQty = reserveData.subReserveQty(qty);
                if(surplusQty.compareTo(BigDecimal.ZERO) >= 0) {
                    supply.update(SupplyField.QTY.getName(), BigDecimal.ZERO);
                    continue;
                } else {
                    qty = surplusQty.negate();
                    supply.update(SupplyField.QTY.getName(), qty);
                }
            }

            // 将当前数据加入明细表
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("material", supply.getValue(SupplyField.MATERIAL.getName()));
            entry.put("configuredcode", supply.getValue(SupplyField.CONFIGUREDCODE.getName()));
            // 默认调整建议为取消
            BillAdjustStrategy adjustStrategy = BillAdjustStrategy.CANCEL;
            // Rows already occupied by an inventory-plan requirement are never cancelled: the
            // strategy becomes NONE even when the requirement or occupy map is missing.
            if ( Boolean.TRUE.equals(invLevelOccupied)) {
                String invRequireKey =  MRPUtil.convert(supply.getValue(SupplyField.__INV_REQUIRE_KEY_.getName()),"");
                RequireRowData requireRowData = ctx.getInvPlanKey2Require().get(invRequireKey);
                Map<String, BigDecimal> supplyQtyMap = ctx.getSupplyOccupyQty().get(invRequireKey);
                if (requireRowData != null  && supplyQtyMap != null) {
                    String sk = String.format("%s-%s", supply.getValue(SupplyField.BILLID.getName()), supply
                            .getValue(SupplyField.BILLENTRYID.getName()));
                    BigDecimal qty = supplyQtyMap.getOrDefault(sk, BigDecimal.ZERO);
                    if(qty.compareTo(BigDecimal.ZERO) > 0) {
                        // 占用数量小于供给数量时，拆分出未占用部分
                        BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
                        // With 30 occupied of a 50 supply, the unoccupied 20 is split into a new
                        // row without the occupied flag and added to the table.
                        if(qty.compareTo(sQty) < 0) {
                            RowData split = supplys.split(supply, sQty.subtract(qty), ctx);
                            split.update(SupplyField._IS_INV_LEVEL_OCCUPIED_.getName(), null);
                            supplys.fill(split);
                        }

                        // The remaining occupy balance for this key drops by the supply quantity.
                        // 30 occupied against 50 leaves -20, and 80 against 50 leaves 30 for the
                        // next supply with the same key.
                        supplyQtyMap.put(sk, qty.subtract(sQty));
                    }
                    putRequireDetail(ctx, entry, requireRowData, false, llc);
                    entry.put("demandqty", supply.getValue(SupplyField.QTY.getName()));
                }
                adjustStrategy = BillAdjustStrategy.NONE;
                markInvLevelRequireOccupySupply(supply);
            }
            // 添加供给明细
            putSupplyDetail(ctx, entry, supply, llc);
            entry.put("adjustsuggest", adjustStrategy.getAlias());
            entry.put("eventid", this.event.getEventId());
            entry.put("resolverip", AbstractMRPRunner.getIP());

            // 记录超过计算范围的错误信息
            boolean isRecordOOR = this.ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
            // Out-of-range inventory keeps its existing exception codes and gets code 103 and its
            // message appended.
            if (this.isRemoveStorageSupply(supply)) {
                String exceptionMsg = ResManager.loadKDString("库存数据超出计算范围", "MRPDataBalanceResolver_6", "mmc-mrp-mservice-calcnode", new Object[0]);
                String exceptionNumber = "103";
                exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
                exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
                supply.update(SupplyField.__EXCEPTIONNUMBER__.getName(), exceptionNumber);
                supply.update(SupplyField.__EXCEPTIONMESSAGE__.getName(), exceptionMsg);
            }

            if (MRPUtil.hasExceptionSupply(String.valueOf((Object) supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()))) && !isRecordOOR) {
                // The config item defaults to true, so by default every exception row is dropped
                // from the details here.
                boolean isRemove = (boolean)ReplaceUtil.getPlanFiledValueByCfgItem(this.ctx, EnvCfgItem.REMOVE_ZERO_SUPPLY_FIELDKEY, true);
                if (isRemove) {
                    continue;
                }
                // With removal switched off, only rows whose exception number text contains "86"
                // go on to the detail list.
                if (!String.valueOf((Object) supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName())).contains("86")) {
                    continue;
                }
            }
            // 通过定义键值，从材料特性中获取当前供给数据的特性
            String supplyKey = String.valueOf((Object) supply.getValue(SupplyField.MATERIAL.getName()))
                    + '\1'
                    + String.valueOf((Object) supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
            // 判断当前供给数据的特性是否是其他类型
            Integer mAttr = (Integer)MRPUtil.convert(supply.getValue(SupplyField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
            // The row's own attribute wins unless it is absent or OTHER, in which case the
            // material/org map is consulted, again defaulting to OTHER.
            if (mAttr == null || MaterialAttribute.OTHER.getValue() == mAttr){
                mAttr = midAndOrg2mAttr.getOrDefault(supplyKey, MaterialAttribute.OTHER.getValue());
            }
            entry.put("materialattr", mAttr);
            entry.put("sexpnumber", supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()));
            entry.put("sexpmsg", supply.getValue(SupplyField.__EXCEPTIONMESSAGE__.getName()));
            // Keeps any merge flag already put by the detail helpers and defaults it to 0
            // otherwise.
            if (!entry.containsKey("ismerge")){
                entry.put("ismerge", 0);
            }

            // Applies only when the whole-adjust flag is present and true and the split strategy
            // is WHOLE or NONE. The row is then kept rather than cancelled.
            Object tmp = supply.get(SupplyField.__HAS_WHOLE_ADJUST__.name());
            if (tmp != null && (BillSplitStrategy.WHOLE == ajustType || BillSplitStrategy.NONE == ajustType)) {
                boolean isCancel = MRPUtil.convert(tmp, false);
                if (isCancel) {
                    // WHOLE maps to CODE_99 and NONE to CODE_124. The appended codes go into the
                    // entry only, so the row's own exception fields stay unchanged.
                    String exceptionMsg = BillSplitStrategy.WHOLE == ajustType
                            ? ExceptionInfo.CODE_99.getName() : ExceptionInfo.CODE_124.getName();
                    String exceptionNumber = BillSplitStrategy.WHOLE == ajustType
                            ? ExceptionInfo.CODE_99.getCode() : ExceptionInfo.CODE_124.getCode();
                    exceptionNumber = MRPUtil.appendExceptionNumber(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()), exceptionNumber);
                    exceptionMsg = MRPUtil.appendExceptionMsg(supply.getValue(SupplyField.__EXCEPTIONMESSAGE__.getName()), exceptionMsg);
                    entry.put("sexpnumber", exceptionNumber);
                    entry.put("sexpmsg", exceptionMsg);
                    entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
                }
            }

            // 如果要取消数据，则调整后供给数量为调整前供给数量
            if (BillAdjustStrategy.CANCEL.getAlias().equals(entry.get("adjustsuggest"))) {
                // A cancel suggestion adjusts by the full original supply quantity taken from the
                // entry.
                entry.put("adjustqty", entry.get("originsupplyqty"));
                Long supplyScope = (Long) MRPUtil.convert(entry.get("supplyplanscope"), 0L);
                // A missing or non-positive plan scope is resolved dynamically. An org with no
                // priority relation gets an empty SupplyStruct rather than null.
                if(supplyScope <= 0) {
                    PlanModel planModel = (PlanModel) this.ctx.getService(PlanModel.class);
                    String material = String.valueOf((Object) supply.getValue(SupplyField.MATERIAL.getName()));
                    Long supplyOrg = (Long) MRPUtil.convert(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()), 0L);
                    String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(supplyOrg.toString(), material);
                    SupplyStruct ss = planModel.getPriorityRelations().getOrDefault(supplyOrg.toString(), new SupplyStruct());
                    // 动态获取供给计划范围
                    supplyScope = DataBalanceUtil.getSupplyPlanScope(ctx, ss, supplyOrg, material, true, cacheKey, supply);

                    entry.put("supplyplanscope", supplyScope);
                    // The resolved scope is stored on the row as well as in the entry.
                    supply.update(SupplyField.DYNAMIC_PLANSCOPE.getName(), supplyScope);
                }
            }
            //如果是虚拟供给数据，则不处理
            Boolean isVirtualSp = MRPUtil.convert(supply.getBoolean(SupplyField.__VIRTUAL_SUPPLY__.getName()), false);
            if (!isVirtualSp){
                isSpecialMatAdjustCancel(entry, supply);
                registDataAdjustInfo(supply, entry);
                // 记录供给汇总
                addDetails(details, entry);
                if(isSelectBillPlan) {
                    Map<Long, BigDecimal> billQtyMap = mid2billIdQtys.get(String.valueOf((Object) supply.getValue(SupplyField.MATERIAL.getName())));
                    Long supplyIDKey = getSupplyKey(supply);
                    // Only supplies whose key is already in the material's bill map are tallied,
                    // so cancellations of other supplies never create ratios.
                    if(billQtyMap != null && billQtyMap.get(supplyIDKey) != null) {
                        Map<Long, BigDecimal> billCancelQtyMap = mid2billCancelQty.computeIfAbsent(String.valueOf((Object) supply.getValue(SupplyField.MATERIAL.getName())), k ->  new HashMap<>(16));
                        BigDecimal cancelQty = billCancelQtyMap.getOrDefault(supplyIDKey, BigDecimal.ZERO);
                        cancelQty = cancelQty.add(MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO));
                        billCancelQtyMap.put(supplyIDKey, cancelQty);
                    }
                }
            }
        }
        // For each tracked bill the ratio is retained/(retained+cancelled), at scale 10 with
        // HALF_DOWN. 30 retained and 10 cancelled gives 0.7500000000; a bill with nothing
        // cancelled and positive retention gives 1.
        for(Map.Entry<String, Map<Long, BigDecimal>> entry : this.mid2billIdQtys.entrySet()) {
            Map<Long, BigDecimal> billQtyMap = entry.getValue();
            Map<Long, BigDecimal> billCancelQtyMap = mid2billCancelQty.getOrDefault(entry.getKey(), new HashMap<>(0));
            Map<Long, BigDecimal> billQtyRatioMap = mid2billQtyRatio.computeIfAbsent(entry.getKey(), k -> new HashMap<>(billQtyMap.size()));
            for(Map.Entry<Long, BigDecimal> e : billQtyMap.entrySet()) {
                BigDecimal sumQty = e.getValue().add(billCancelQtyMap.getOrDefault(e.getKey(), BigDecimal.ZERO));
                // A zero or negative total gets no ratio, which also avoids dividing by zero.
                if(sumQty.compareTo(BigDecimal.ZERO) > 0) {
                    // 计算保留供给数量占保留与取消数量之和的比例
                    BigDecimal ratio = e.getValue().divide(sumQty, 10, RoundingMode.HALF_DOWN);
                    billQtyRatioMap.put(e.getKey(), ratio);
                }
            }
        }
        for(Map.Entry<String, Map<Long, BigDecimal>> entry : mid2billQtyRatio.entrySet()) {
            // One JSON object per material, from supply key to ratio, is stored under a key built
            // from the MRP context id and the material.
            MRPCacheManager.getInst().putData(this.ctx, MRPRuntimeConsts.getDependSupplyKey(this.ctx.getMRPContextId(), entry.getKey()), JSON.toJSONString(entry.getValue()));
        }
        return cops;
    }
    
    /**
     * Only an exception number exactly equal to "51" is cleared, together with its message; any
     * other value is left unchanged.
     */
    private void clearByFlexCycleMatchRequire(RowData supply) {
        if (supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()) != null){
            if ("51".equals(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()))){
                supply.update(SupplyField.__EXCEPTIONNUMBER__.getName(), "");
                supply.update(SupplyField.__EXCEPTIONMESSAGE__.getName(), "");
            }
        }
    }
    
    /**
     * Marks the entry with special adjust type "2" when the row is a real-balance inventory row
     * and at least one of the track, project or WBS dimensions is both matched and set.
     */
    private void isSpecialMatAdjustCancel(HashMap<String, Object> entry, RowData supply){
        if ((checkDimExistCanel(supply, SupplyField.IS_TRACK_MATCH.getName(), SupplyField.TRACKNUMBER.getName())
                || checkDimExistCanel(supply, SupplyField.IS_PROJECT_MATCH.getName(), SupplyField.PROJECTNUMBER.getName())
                || checkDimExistCanel(supply, SupplyField.IS_WBS_MATCH.getName(), SupplyField.WBS.getName()))
                && ("im_inv_realbalance".equals(supply.getValue(SupplyField.BILL_ENTITY.getName())))){
            entry.put("specialmatadjusttype", "2");
        }
    }

    private boolean checkDimExistCanel(RowData supply, String isDimMatchField, String supplyField){
        Boolean isDimMatch = MRPUtil.convert(supply.getValue(isDimMatchField), false);
        // A null dimension value converts to "0", so it counts the same as an explicit "0" and
        // never triggers the mark.
        if (isDimMatch && !"0".equals(MRPUtil.convert(supply.getValue(supplyField), "0"))){
            return true;
        } else {
            return false;
        }
    }
    // 判断是否是超出计算范围的库存
    protected boolean isRemoveStorageSupply(RowData supply) {
        // Delegates to DataBalanceUtil; because the method is protected, subclasses can change
        // which inventory is treated as out of range.
        return DataBalanceUtil.isRemoveStorageSupply(ctx, supply);
    }

    /**
     * Groups the rows' raw value arrays by material and writes each group as one cache sub-entry
     * under "supply-" plus the material id.
     */
    protected void refreshCopSupplys(List<RowData> cops) {
        Map<String, List<Object[]>> mToData = new HashMap<>(1);
        for (RowData cop : cops) {
            String materialId = String.valueOf((Object) cop.getValue(SupplyField.MATERIAL.getName()));
            List<Object[]> datas = mToData.computeIfAbsent(materialId, k -> new ArrayList<>());
            datas.add(cop.getValues());
        }
        for (Map.Entry<String, List<Object[]>> entry : mToData.entrySet()) {
            String cacheKey = MRPRuntimeConsts.getDataKey(this.event.getEventId(), null, entry.getKey());
            // DisableCircularReferenceDetect makes fastjson write repeated objects in full instead
            // of as $ref references, so each array serializes as plain values.
            MRPCacheManager.getInst().putSubData(this.ctx, "supply-" + entry.getKey(), cacheKey, JSON.toJSONString(entry.getValue(), SerializerFeature.DisableCircularReferenceDetect));
        }
    }
}
