/*
 * Occupation and balance rules shared by the balance steps.
 * - A requirement first takes the free supplies dated on its own day (same-period occupation),
 *   then, up to its open quantity, the other supplies it may use (modify occupation): supplies in
 *   the requirement's time window (its adjust parameters, in working days), reserved ones first,
 *   then by supply priority and date. A supply taken in part is split: the taken part becomes a
 *   new row that the requirement occupies, the rest stays free. A taken supply carries the
 *   adjustment suggestion: advance a late supply to the requirement date when within the forward
 *   tolerance (a later one is not used), delay an early one when within the delay tolerance;
 *   inventory and supplies created by the run are never adjusted.
 * - The net demand of a mapping is the requirement quantity less its real (not virtual) supplies:
 *   the plan order also covers what supplier capacity (virtual supplies) can deliver, and its
 *   detail shows only the part the capacity's own detail rows do not (getDetailQty).
 * - A dependent requirement is filled into the requirement table with its own origin date and
 *   none of the balancing data of the parent it was copied from.
 * - Plan scopes come from the supply's own scope, its warehouse, or its organization.
 */
package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public final class DataBalanceUtil {

    private static final String SUPPLY_PLAN_SCOPE_CACHE = "kd.mmc.mrp.model.table.utils.DataBalanceUtil.getSupplyPlanScope";

    /** 物料计划上的调整参数（工作日），未维护时不向后找供应、向前不限、不建议调整 */
    private static final String ADVANCE_ADJUST = "advanceadjust";
    private static final String DELAY_ADJUST = "delayadjust";
    private static final String TOLER_OF_DELAY = "tolerofdelay";
    private static final String TOLER_OF_FORWARD = "toleroforward";
    private static final int UNLIMITED_DAYS = 36500;

    /** 依赖需求不继承的父需求平衡数据 */
    private static final RequireField[] PARENT_BALANCE_FIELDS = {
        RequireField.EXCEPTIONNUMBER, RequireField.EXCEPTIONMESSAGE, RequireField.ADJUST_SOURCE_BILLNO,
        RequireField.YIELD, RequireField.BATCHPOLICYRICHDATE, RequireField.RESERVE_BILLID,
        RequireField.RESERVE_BILLENTRYID, RequireField.RESERVE_BILLENTRYSEQ, RequireField.RESERVE_BILLNO,
        RequireField.IS_INV_WATER_LEVEL, RequireField.__INVLEVEL_REQUIRE__, RequireField.__INVLEVEL_BILLNUMBER__,
        RequireField.__BATCHPOLICY_BILLNUMBER__, RequireField.__INV_PO_QTY__, RequireField.__PO_ID__,
        RequireField.__QUOTA_SUPPLIER__, RequireField.__SUPPLY_QTY__, RequireField.__SUPPLY_IDX__,
        RequireField.__BALANCE_CALC_SEQ__, RequireField.__IS_MERGE_, RequireField.__MERGE_REQQTY_,
        RequireField.__MERGE_REQBILL_ID_, RequireField.__MERGE_REQBILL_ENTRYID_, RequireField.__MERGE_REQBILL_NUM_,
        RequireField.__MERGE_REQBILL_ENTRYSEQ_, RequireField.__INTERNAL_OCCUPY_SUPPLY__,
        RequireField.__INTERNAL_SURPLUS_QTY__, RequireField.__INTERNAL_TRANSFER_UUID__, RequireField.__IS_SRC_INTERNAL_,
        RequireField.__IS_SUB_INTERNAL_, RequireField.__IS_INTERNAL_GROSS_DEMAND__, RequireField.__REPLACE_STRUCT__,
        RequireField.__REPLACE_QTY__, RequireField.__BENCHMARK_STRUCT__, RequireField.__BENCH_TYPE__,
        RequireField.__ORDER_DATE__, RequireField.__START_DATE__, RequireField.__END_DATE__, RequireField._LAST_DATE_,
        RequireField.__UNUSED_REC_QTY__,
    };

    /** 父需求的物料计划字段（提前期、批量、计划方式等），子项平衡时按子项物料计划补全 */
    private static final RequireField[] PARENT_PLAN_FIELDS = {
        RequireField.__MATERIALPLAN__, RequireField.PLANMODE, RequireField.DEMANDMERGERULE, RequireField.SUPPLY_NETWORK,
        RequireField.BATCHPOLICY, RequireField.FIXEDPERIOD, RequireField.DYNAMICCYCLE, RequireField.SPECIFIEDPERIOD,
        RequireField.LEADTYPE, RequireField.FIXEDLEADDAYS, RequireField.DYNAMICLEADDAYS, RequireField.DYNAMICBATCH,
        RequireField.INSPECTLEADDAYS, RequireField.PREPROCESSDAYS, RequireField.POSTPROCESSDAYS,
        RequireField.REORDERPOINT, RequireField.MIN, RequireField.MAX, RequireField.PLAN_STRATEGY,
    };

    private DataBalanceUtil() {
    }

    // ------------------------------------------------------------------ occupation

    /**
     * Takes the free supplies dated on the requirement's day, up to its open quantity. Returns the
     * requirement's occupied supply rows; the requirement is balanced when nothing stays open.
     */
    public static List<Integer> singleSamePeriodOccupy(RequireRowData require, IMRPEnvProvider ctx) {
        List<Integer> occupys = require.getOccupys();
        if (require.isBalanced()) {
            return occupys;
        }
        BigDecimal rQty = openQty(require);
        if (rQty.signum() > 0 && takesSupply(require)) {
            long day = day(require.getLong(RequireField.DATE.getName()));
            SupplymentDataTable supplyTbl = ctx.supplyDatas();
            for (Integer idx : candidates(ctx, require)) {
                RowData supply = supplyTbl.fetchRow(idx);
                if (!isFree(supply) || day(supply.getLong(SupplyField.DATE.getName())) != day) {
                    continue;
                }
                rQty = take(ctx, require, supply, noAdjust(), rQty);
                if (rQty.signum() <= 0) {
                    break;
                }
            }
        }
        require.setNewQrequireQty(rQty.max(BigDecimal.ZERO));
        require.setBalanced(rQty.signum() <= 0);
        return occupys;
    }

    /**
     * Takes further supplies for the open quantity and locks all the requirement's supplies to it.
     * occupyData receives copies of the occupied rows. EQUAL when the requirement is met, LESS
     * otherwise; null when nothing was open.
     */
    public static MatchType singleModifyOccupy(RequireRowData require, IMRPEnvProvider ctx, List<RowData> occupyData) {
        BigDecimal rQty = openQty(require);
        if (require.isBalanced() || rQty.signum() <= 0) {
            return null;
        }
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        // 库存水位需求（计划的空需求）在此先占用库存，其余部分由计划订单补足
        if (takesSupply(require) || MRPUtil.convert(require.getValue(RequireField.IS_INV_WATER_LEVEL.getName()), Boolean.FALSE)) {
            for (Integer idx : candidates(ctx, require)) {
                RowData supply = supplyTbl.fetchRow(idx);
                if (!isFree(supply)) {
                    continue;
                }
                AdjustSuggestTable suggest = adjustSuggestTable(ctx, require, supply);
                if (suggest == null) {
                    continue;
                }
                rQty = take(ctx, require, supply, suggest, rQty);
                if (rQty.signum() <= 0) {
                    break;
                }
            }
        }
        occupyData.addAll(supplyTbl.fetchRow(require.getOccupys(), true));
        supplyTbl.lock(require.getOccupys(), require.getRowIdx());
        require.setNewQrequireQty(rQty.max(BigDecimal.ZERO));
        require.setBalanced(rQty.signum() <= 0);
        return rQty.signum() <= 0 ? MatchType.EQUAL : MatchType.LESS;
    }

    private static BigDecimal openQty(RequireRowData require) {
        BigDecimal qty = require.getNewQrequireQty();
        return qty != null ? qty : MRPUtil.convert(require.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
    }

    /** 在制、主计划需求不占用供应；库存水位需求不占用同期供应 */
    private static boolean takesSupply(RequireRowData require) {
        return !MRPUtil.convert(require.getValue(RequireField.__ISONWORK__.getName()), Boolean.FALSE)
                && !MRPUtil.convert(require.getValue(RequireField.ISMPSREQUIRE.getName()), Boolean.FALSE)
                && !MRPUtil.convert(require.getValue(RequireField.IS_INV_WATER_LEVEL.getName()), Boolean.FALSE);
    }

    private static List<Integer> candidates(IMRPEnvProvider ctx, RequireRowData require) {
        List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, require, ctx);
        supplys.sort(new DataMatchUtils.SupplySortComparator(ctx));
        supplys.sort(new DataMatchUtils.SupplySortByRequireComparator(ctx, require));
        return ctx.supplyDatas().sortSupplyByReserve(ctx, supplys, require);
    }

    private static boolean isFree(RowData supply) {
        return supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()) == null
                && !MRPUtil.convert(supply.getValue(SupplyField.__IS_OCCUPIED__.name()), Boolean.FALSE)
                && MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO).signum() > 0;
    }

    /**
     * The requirement takes the supply, or the part of it it needs; returns the quantity still open.
     */
    private static BigDecimal take(IMRPEnvProvider ctx, RequireRowData require, RowData supply,
            AdjustSuggestTable suggest, BigDecimal rQty) {
        if (InvPlanUtil.isNewCreateSupplyBill(ctx, supply)) {
            suggest = noAdjust();
        }
        BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
        if (sQty.compareTo(rQty) <= 0) {
            lessOrEqualsDataBalance(ctx, supply, suggest);
            require.getOccupys().add(supply.getRowIdx());
            return rQty.subtract(sQty);
        }
        require.getOccupys().add(surplusDataBalance(ctx, supply, suggest, ctx.supplyDatas(), sQty.subtract(rQty)));
        return BigDecimal.ZERO;
    }

    /**
     * A supply taken whole: it carries the suggestion.
     */
    public static void lessOrEqualsDataBalance(IMRPEnvProvider ctx, RowData supply, AdjustSuggestTable suggest) {
        applySuggest(supply, suggest);
        if (suggest != null && suggest.isAdjust() && MRPUtil.getStrategy(ctx, supply) == BillSplitStrategy.WHOLE) {
            supply.update(SupplyField.__HAS_WHOLE_ADJUST__.name(), Boolean.TRUE);
        }
    }

    /**
     * A supply taken in part: the taken part is split off into a new row that carries the
     * suggestion, the supply keeps remainQty. A bill that may not be split (WHOLE, NONE) is marked
     * as used as a whole, and the first part split off it as such. Returns the new row's index.
     */
    public static int surplusDataBalance(IMRPEnvProvider ctx, RowData supply, AdjustSuggestTable suggest,
            SupplymentDataTable supplyTbl, BigDecimal remainQty) {
        BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
        RowData part = supplyTbl.split(supply, sQty.subtract(remainQty), ctx);
        applySuggest(part, suggest);
        BillSplitStrategy strategy = MRPUtil.getStrategy(ctx, supply);
        if (strategy == BillSplitStrategy.WHOLE || strategy == BillSplitStrategy.NONE) {
            if (supply.get(SupplyField.__HAS_WHOLE_ADJUST__.name()) == null) {
                part.update(SupplyField.__WHOLE_ADJUST_FIRST_SPLIT__.name(), Boolean.TRUE);
            }
            supply.update(SupplyField.__HAS_WHOLE_ADJUST__.name(), Boolean.TRUE);
        }
        return supplyTbl.fill(part);
    }

    private static void applySuggest(RowData supply, AdjustSuggestTable suggest) {
        if (suggest != null && suggest.isAdjust()) {
            supply.update(SupplyField.__ADJUST_FLAG__.name(), suggest.getAdjustFlag());
            supply.update(SupplyField.__ADJUST_PLAN_DATE__.name(), suggest.getAdjustPlanDate());
            supply.update(SupplyField.__ADJUST_QTY__.name(), supply.getValue(SupplyField.QTY.getName()));
        } else {
            supply.update(SupplyField.__ADJUST_FLAG__.name(), BillAdjustStrategy.NONE.getValue());
            supply.update(SupplyField.__ADJUST_PLAN_DATE__.name(), null);
            supply.update(SupplyField.__ADJUST_QTY__.name(), null);
        }
    }

    /**
     * Frees a supply again and drops its adjustment, on the supply row of the table too.
     */
    public static void unLockSupplyAndClearAdjustSuggest(IMRPEnvProvider ctx, RowData supply) {
        String[] fields = {SupplyField.__IS_OCCUPIED__.name(), SupplyField.__ADJUST_FLAG__.name(),
            SupplyField.__ADJUST_PLAN_DATE__.name(), SupplyField.__ADJUST_QTY__.name()};
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        int idx = supply.getRowIdx();
        for (String field : fields) {
            supply.update(field, null);
            if (idx >= 0 && idx < supplyTbl.size()) {
                supplyTbl.updateValue(field, idx, null);
            }
        }
    }

    private static AdjustSuggestTable noAdjust() {
        AdjustSuggestTable suggest = new AdjustSuggestTable();
        suggest.setAdjust(false);
        suggest.setAdjustFlag(BillAdjustStrategy.NONE.getValue());
        suggest.setAdjustPlanDate(null);
        return suggest;
    }

    // ------------------------------------------------------------------ adjustment

    /**
     * The requirement's time window and tolerances, in working days, from the plan of its
     * material.
     */
    public static AdjustParameter getAdjustParameter(IMRPEnvProvider ctx, RequireRowData require) {
        Map<String, Object> info = ctx.getMaterialPlanInfo(String.valueOf((Object) require.getValue(RequireField.MATERIAL.getName())),
                String.valueOf(DataMatchUtils.supplyOrg(require)), new HashMap<>(InvPlanUtil.getExtendValMap(ctx, require, 0)));
        if (info == null) {
            info = new HashMap<>(0);
        }
        return new AdjustParameter(MRPUtil.convert(info.get(ADVANCE_ADJUST), 0),
                MRPUtil.convert(info.get(DELAY_ADJUST), UNLIMITED_DAYS),
                MRPUtil.convert(info.get(TOLER_OF_DELAY), 0), MRPUtil.convert(info.get(TOLER_OF_FORWARD), 0));
    }

    /**
     * Suggestion for a supply in the requirement's window (working-day sequences of both dates):
     * none when on time, inventory, or an early supply beyond the delay tolerance; ADVANCE to the
     * requirement date for a late supply within the forward tolerance, DELAY to it for an early one
     * within the delay tolerance. Null for a late supply beyond the forward tolerance (not usable).
     */
    public static AdjustSuggestTable getAdjustSuggestTable(IMRPEnvProvider ctx, RequireRowData require, RowData supply,
            int requirePeriod, int supplyPeriod, int tolerOfDelay, int tolerOfForward, OrgBasedCalendarModel cal) {
        boolean isStorage = MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE);
        if (isStorage || supplyPeriod == requirePeriod) {
            return noAdjust();
        }
        int days = Math.abs(supplyPeriod - requirePeriod);
        boolean late = supplyPeriod > requirePeriod;
        if (late && days > tolerOfForward) {
            return null;
        }
        if (!late && days > tolerOfDelay) {
            return noAdjust();
        }
        Long date = MRPUtil.convert(require.getValue(RequireField.DATE.getName()), 0L);
        AdjustSuggestTable suggest = new AdjustSuggestTable();
        suggest.setAdjust(true);
        suggest.setAdjustFlag((late ? BillAdjustStrategy.ADVANCE : BillAdjustStrategy.DELAY).getValue());
        suggest.setAdjustPlanDate(cal == null ? date : cal.getDate(new Date(date), true).getTimeInMillis());
        return suggest;
    }

    /**
     * Suggestion for the requirement taking the supply, on the calendar of the supply's and the
     * requirement's organizations; null when the supply lies outside the requirement's window or
     * beyond the forward tolerance.
     */
    public static AdjustSuggestTable adjustSuggestTable(IMRPEnvProvider ctx, RequireRowData require, RowData supply) {
        Long rDate = MRPUtil.convert(require.getValue(RequireField.DATE.getName()), 0L);
        Long sDate = MRPUtil.convert(supply.getValue(SupplyField.DATE.getName()), rDate);
        Object sOrg = supply.getValue(SupplyField.SUPPLYORGUNIT.getName());
        if (sOrg == null) {
            sOrg = require.getValue(RequireField.SUPPLYORGUNIT.getName());
        }
        OrgBasedCalendarModel cal = ctx.dateManager().get(String.valueOf(sOrg),
                String.valueOf((Object) require.getValue(RequireField.PRODUCTIONORGUNIT.getName())));
        int requirePeriod = cal.getWorkDaySeq(new Date(rDate));
        int supplyPeriod = cal.getWorkDaySeq(new Date(sDate));
        AdjustParameter param = getAdjustParameter(ctx, require);
        if (supplyPeriod > requirePeriod + param.getAdvanceAdjust() || supplyPeriod < requirePeriod - param.getDelayAdjust()) {
            return null;
        }
        return getAdjustSuggestTable(ctx, require, supply, requirePeriod, supplyPeriod, param.getTolerOfDelay(),
                param.getTolerOfForward(), cal);
    }

    // ------------------------------------------------------------------ quantities

    /**
     * The quantity the mapping was made for (__SUPPLY_QTY__; steps that re-balance a mapping set
     * it, with the requirement's QTY then the net part), else the requirement quantity, less the
     * quantity of its real supplies; never negative.
     */
    public static BigDecimal calcNetDemand(RSMapping mapping) {
        Object gross = mapping.getRequire().getValue(RequireField.__SUPPLY_QTY__.getName());
        BigDecimal qty = MRPUtil.convert(gross != null ? gross : mapping.getRequire().getValue(RequireField.QTY.getName()),
                BigDecimal.ZERO);
        if (mapping.getSupplys() != null) {
            for (RowData supply : mapping.getSupplys()) {
                if (!MRPUtil.convert(supply.getValue(SupplyField.__VIRTUAL_SUPPLY__.getName()), Boolean.FALSE)) {
                    qty = qty.subtract(MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO));
                }
            }
        }
        return qty.max(BigDecimal.ZERO);
    }

    /**
     * Detail quantity of a plan order of a mapping: the part its virtual supplies (supplier
     * capacity) do not already show.
     */
    public static BigDecimal getDetailQty(BigDecimal qty, BigDecimal virtualQty, RequireRowData require) {
        if (virtualQty == null || virtualQty.signum() <= 0) {
            return qty;
        }
        return qty.subtract(virtualQty).max(BigDecimal.ZERO);
    }

    /**
     * Quantity of the free supplies the requirement may use.
     */
    public static BigDecimal calcUsableSupplyQty(RequireRowData require, IMRPEnvProvider ctx, boolean isCenterWarehouseCycle) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        BigDecimal qty = BigDecimal.ZERO;
        for (Integer idx : DataMatchUtils.findSupplysUtil(isCenterWarehouseCycle, require, ctx)) {
            RowData supply = supplyTbl.fetchRow(idx);
            if (isFree(supply)) {
                qty = qty.add(MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO));
            }
        }
        return qty;
    }

    // ------------------------------------------------------------------ dependent requirements

    /**
     * Drops the balancing data and the material plan fields a dependent requirement copied from
     * its parent (its own balance fills the plan fields from the child's material plan).
     */
    public static void clearRequireData(RequireRowData dependent) {
        for (RequireField field : PARENT_BALANCE_FIELDS) {
            dependent.update(field.getName(), null);
        }
        for (RequireField field : PARENT_PLAN_FIELDS) {
            dependent.update(field.getName(), null);
        }
    }

    /**
     * Adds the dependent requirement to the requirement table (its origin date being its own date)
     * and returns the row as stored, with the BOM entry row it came from.
     */
    public static RequireRowData fillDependentRequire(RowData bomEntryRow, RequireRowData dependent, IMRPEnvProvider ctx) {
        dependent.update(RequireField.__ORIGIN_DEMAND_DATE__.getName(), dependent.getValue(RequireField.DATE.getName()));
        if (bomEntryRow != null && dependent.getValue(RequireField.__BOM_IDX__.getName()) == null) {
            dependent.update(RequireField.__BOM_IDX__.getName(), bomEntryRow.getRowIdx());
        }
        RequirementDataTable requireTbl = ctx.requireDatas();
        RequireRowData row = requireTbl.fetchRow(requireTbl.fill(dependent));
        row.setBomRow(bomEntryRow);
        return row;
    }

    /**
     * A requirement whose material plan belongs to an MPS requirement of the round (MPS
     * recalculation) and that is no MPS requirement itself: it is not exploded further.
     */
    @SuppressWarnings("unchecked")
    public static boolean isNotExpendDependRequire(IMRPEnvProvider ctx, RequireRowData require) {
        Object ids = ctx.getLocalParams(LocalParamField.MPS_MATERIAL_PLANINFO_IDS.name());
        if (!(ids instanceof Set) || ((Set<Long>) ids).isEmpty()
                || MRPUtil.convert(require.getValue(RequireField.ISMPSREQUIRE.getName()), Boolean.FALSE)) {
            return false;
        }
        Long planId = MRPUtil.convert(require.getValue(RequireField.__MATERIALPLAN__.getName()), 0L);
        return ((Set<Long>) ids).contains(planId);
    }

    /**
     * Inventory of an organization outside the plan's requirement and supply organizations.
     */
    public static boolean isRemoveStorageSupply(IMRPEnvProvider ctx, RowData supply) {
        if (!MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE)) {
            return false;
        }
        String org = String.valueOf((Object) supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        PlanModel planModel = ctx.getService(PlanModel.class);
        return !ctx.getRequirorgs().contains(org) && !planModel.getSupplyorgs().contains(org);
    }

    // ------------------------------------------------------------------ plan scopes

    /**
     * The organization whose plan scope a requirement belongs to: its supplier organization, else
     * its supplying, else its production organization.
     */
    public static Long getPlanScopeRequireOrg(RequireRowData require) {
        RequireField[] orgs = {RequireField.SUPPLIER_ORG, RequireField.SUPPLYORGUNIT, RequireField.PRODUCTIONORGUNIT};
        for (RequireField field : orgs) {
            Long org = MRPUtil.convert(require.getValue(field.getName()), 0L);
            if (org > 0L) {
                return org;
            }
        }
        return 0L;
    }

    /**
     * The plan scope of the warehouse in the organization, else the organization's, else defScope.
     */
    public static Long getPlanScopeByWareHouse(IMRPEnvProvider ctx, SupplyStruct ss, Long orgId, String materialId,
            boolean isSupply, String cacheKey, long defScope, Long warehouse, boolean isWarehouseFirst) {
        if (warehouse != null && warehouse > 0L) {
            Long scope = ctx.getService(CacheDatas.class).getPlanScope4orgAndWarehouse(orgId, warehouse);
            if (scope != null && scope > 0L) {
                return scope;
            }
        }
        Long scope = ss == null ? null : ss.getPlanScope();
        return scope != null && scope > 0L ? scope : defScope;
    }

    /**
     * The plan scope of a supply: its own, else that of its warehouse or organization (kept per
     * organization and warehouse for the step).
     */
    @SuppressWarnings("unchecked")
    public static Long getSupplyPlanScope(IMRPEnvProvider ctx, SupplyStruct ss, Long supplyOrg, String material,
            boolean isSupply, String cacheKey, RowData supply) {
        Long scope = MRPUtil.convert(supply.getValue(SupplyField.PLANSCOPE.getName()), 0L);
        if (scope > 0L) {
            return scope;
        }
        Long warehouse = MRPUtil.convert(supply.getValue(SupplyField.WAREHOUSE.getName()), 0L);
        Object cache = ctx.getLocalParams(SUPPLY_PLAN_SCOPE_CACHE);
        if (!(cache instanceof Map)) {
            cache = new HashMap<String, Long>(4);
            ctx.putLocalParam(SUPPLY_PLAN_SCOPE_CACHE, cache);
        }
        return ((Map<String, Long>) cache).computeIfAbsent(supplyOrg + "\u0001" + warehouse,
                k -> getPlanScopeByWareHouse(ctx, ss, supplyOrg, material, isSupply, cacheKey, 0L, warehouse, true));
    }

    private static long day(Long millis) {
        return millis == null ? Long.MIN_VALUE : MRPUtil.normalize(new Date(millis)).getTime();
    }
}
