/*
 * Re-allocates supply across a set of demand rows, including substitute-material rows that share
 * one replace-require key, by solving one combined allocation instead of balancing row by row.
 * executeImpl gathers the demands and the supply they already occupy, adds free eligible supplies,
 * drops rows whose material is outside the collected set, sorts demands by priority and merges
 * similar demands and supplies into groups. batchOpt passes the group heads to
 * MaterialAllocationLinearV2 and records the per-row result in require2supplyQty. That result can
 * optionally be shifted toward higher-priority leftover supply, then is written back into the
 * balance mappings and the substitute struct. Each require/supply pair also becomes a detail map
 * stored through MRPCacheManager; detailCnt and savedBatchCnt carry split-saving progress between
 * addDetails and putOptimumDetails.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
import kd.mmc.mrp.calcnode.framework.step.algo.AllocationPrecisionContext;
import kd.mmc.mrp.calcnode.framework.step.algo.MRPCalculateService;
import kd.mmc.mrp.calcnode.framework.step.algo.MRPSupplyOptService;
import kd.mmc.mrp.calcnode.framework.step.algo.MaterialAllocationLinear.DemandData;
import kd.mmc.mrp.calcnode.framework.step.algo.MaterialAllocationLinear.SupplyData;
import kd.mmc.mrp.calcnode.framework.step.algo.MaterialAllocationLinearV2;
import kd.mmc.mrp.calcnode.framework.step.comparator.RequirePriorityComparatorByIdx;
import kd.mmc.mrp.calcnode.framework.step.comparator.SupplyDataSortComparator;
import kd.mmc.mrp.calcnode.framework.step.comparator.SupplySortComparator;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.replace.ReplaceMethod;
import kd.mmc.mrp.model.struct.Fraction;
import kd.mmc.mrp.model.struct.ReplaceDataBalanceStruct;
import kd.mmc.mrp.model.struct.ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.MRPUtil.UnitPrecisionParam;

/**
 * 全局寻找最优解
 */
public class MRPRepalceGlobalOptimumStep extends MRPMDataBalanceByReplaceStep {
    /**
     * Require row indices to optimize, walked in order by initRequireAndOccupySupply; rows with a
     * non-positive original quantity, an exception number, or an on-work or MPS flag are skipped
     * there.
     */
    protected final List<Integer> generalReplaceRequireIdxs;

    /**
     * Number of detail maps accepted by addDetails during this step; in BY_SPLIT mode a batch is
     * flushed each time it reaches a multiple of the batch size, and its final value is stored
     * under the split key.
     */
    private int detailCnt = 0;

    /**
     * Sequence number passed to setReplaceOptimumDetails2 and incremented after each saved batch,
     * so every flushed batch gets a distinct number.
     */
    private int savedBatchCnt = 0;

    /**
     * calcSeq is an inherited field; it seeds the sequence that adjustRequireOccupySupply passes
     * to setNewOccupySupply and advances once per require row it visits.
     */
    public MRPRepalceGlobalOptimumStep(IMRPEnvProvider ctx, boolean isReplaceBalance, String materialId,
                                       ReplaceDataBalanceStruct replaceDataBalanceStruct,
                                       List<Integer> generalReplaceRequireIdxs,
                                       int calcSeq) {
        super(ctx, isReplaceBalance, materialId, replaceDataBalanceStruct);
        this.generalReplaceRequireIdxs = generalReplaceRequireIdxs;
        this.calcSeq = calcSeq;
    }

    /**
     * Every path returns null; the results are written into ctx balance details,
     * replaceDataBalanceStruct and the cache. Nothing changes when no demand or supply is found,
     * when neither a remaining quantity nor ENABLE_REPLACE_OPT_BY_ANY asks for optimization, or
     * when no free supply qualifies.
     */
    @Override
    protected IMRPResult executeImpl() {
        Map<Integer, List<Integer>> allNextRequires = new HashMap<>(2);
        List<SupplyData> supplyDataList = new ArrayList<>(1);
        List<DemandData> demandDataList = new ArrayList<>(generalReplaceRequireIdxs.size());
        Set<String> allMaterials = new HashSet<>(2);

        // Fills the demand list, the supplies already occupied by those rows and their lower-level
        // rows, and the materials of substitute rows; isOpt is true when some row still has an
        // uncovered quantity or the option forces optimization.
        boolean isOpt = initRequireAndOccupySupply(supplyDataList, demandDataList, allNextRequires, allMaterials);

        if (supplyDataList.isEmpty() || demandDataList.isEmpty() || !isOpt) {
            return null;
        }

        // Appends free supplies of the collected materials to the same list; both checks must
        // pass, so optimization needs something to improve and free supply to use, unless the
        // option forces it.
        isOpt = initCancelSupply(supplyDataList, allMaterials);
        if (!isOpt) {
            return null;
        }
        if (removeDemandAndSpByMaterials(demandDataList, supplyDataList, allMaterials)) {
            // 过滤后没有需求或供应，不进行优化
            return null;
        }
        // Only logs the combined size, as a hint for slow solver runs; it does not limit the
        // input.
        if (supplyDataList.size() + demandDataList.size() >= 1000) {
            logger.warn(String.format("mrprunner-globalopt-require size: %s, supply size: %s",
                    demandDataList.size(), supplyDataList.size()));
        }

        // 需求按优先级排序后，需求与供应分别合并
        RequirePriorityComparatorByIdx requirePriorityComparatorByIdx = new RequirePriorityComparatorByIdx(ctx, null,
                "");
        // DemandData ids are require row indices, so the index comparator can order them. The
        // order matters: demandGroupBy makes higher-priority rows group heads first, and inside
        // each group batchOpt lets earlier members consume the shared solution first.
        demandDataList.sort((o1, o2) -> requirePriorityComparatorByIdx.compare(o1.getId(), o2.getId()));
        // The original SupplyData objects, not the group-head clones; subGroupSupplyByOrigSupply
        // reduces their curQty, so after batchOpt these hold the leftover that
        // adjustSupplyByPriority can swap in.
        List<SupplyData> origSupplys = new ArrayList<>(supplyDataList);
        // Grouping must follow sorting because both group maps keep insertion order, which becomes
        // the order of the solver input and of the write-back.
        Map<SupplyData, List<SupplyData>> origSupply2List = supplyGroupBy(supplyDataList);
        Map<DemandData, List<DemandData>> origDemand2List = demandGroupBy(demandDataList);
        if (origSupply2List.size() + origDemand2List.size() >= 100) {
            logger.warn(String.format("mrprunner-globalopt-mergerequire size: %s, mergesupply size: %s",
                    origDemand2List.size(), origSupply2List.size()));
        }
        // Shared calculation service used for row lookup, ratio and match checks in every later
        // phase of this run.
        MRPCalculateService mrpCalculateService = new MRPCalculateService(ctx, new HashMap<>(0));
        supplyDataList = new ArrayList<>(origSupply2List.keySet());
        List<Integer> allRequires = new ArrayList<>(demandDataList.size());
        // Built by batchOpt: require row index to a map of supply row index to occupied quantity;
        // later read by adjustSupplyByPriority and adjustRequireOccupySupply.
        Map<Integer, Map<Integer, BigDecimal>> require2supplyQty = new HashMap<>(demandDataList.size());
        supplyDataList = batchOpt(new ArrayList<>(origDemand2List.keySet()), supplyDataList, mrpCalculateService,
                allRequires,
                require2supplyQty, origDemand2List, origSupply2List);
        // Priority-based swapping of occupied supply for leftover supply runs only when this
        // config value converts to true; it defaults to false.
        boolean enableCancelSpAdjust = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.REPLACE_OPT_ENABLE_CANCEL_SP_ADJUST),
                Boolean.FALSE);
        if (enableCancelSpAdjust) {
            adjustSupplyByPriority(demandDataList, origSupplys, require2supplyQty, mrpCalculateService);
        }
        List<Map<String, Object>> details = new ArrayList<>(16);
        // After batchOpt each demand's curQty holds its unmet remainder, which decides the match
        // type and the remaining quantity written to the substitute struct.
        for (DemandData demand : demandDataList) {
            BigDecimal rQty = demand.getCurQty();
            UnitPrecisionParam unit = MRPUtil.getUnitPrecisionParam(
                    ctx.requireDatas().getValue(RequireField.BASEUNIT.getName(), demand.getId()), ctx);
            // A remainder that rounds to zero at the require unit's scale is treated as zero, so
            // rounding dust does not mark the row as short.
            if (MRPCalculateService.areAlmostEqual(rQty, BigDecimal.ZERO, unit.scale, unit.roundingMode)) {
                rQty = BigDecimal.ZERO;
            }
            // LESS when demand is left uncovered, otherwise EQUAL; the type is used only when
            // adjustRequireOccupySupply creates a new mapping.
            MatchType matchType = rQty.compareTo(BigDecimal.ZERO) > 0 ? MatchType.LESS : MatchType.EQUAL;
            // Plain demands write back their own row and its lower-level rows; substitute demands
            // write back one row per material key.
            if (demand.getMaterial2Id().isEmpty()) {
                adjustRequireOccupySupply(demand, demand.getId(), require2supplyQty, matchType, mrpCalculateService,
                        details);
            } else {
                // The struct lookup needs no null check here, since material2Id is filled only for
                // rows whose sub struct exists.
                String replaceRequireKey = String.valueOf((Object)
                        ctx.requireDatas().getValue(RequireField.__REPLACE_REQUIRE_KEY__.getName(),
                                demand.getId().intValue()));
                ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(
                        replaceRequireKey);
                // Stores the unmet remainder against the unchanged original quantity before the
                // per-material occupied quantities are rebuilt below.
                replaceDataBalanceSubStruct.setQty(rQty, replaceDataBalanceSubStruct.getOriQty());
                BigDecimal oriQty = replaceDataBalanceSubStruct.getOriQty();
                // oriQty tracks how much original quantity is still unassigned as each material's
                // occupied supply is taken off; materials are visited in the order they were added
                // to the LinkedHashMap.
                for (Map.Entry<String, Integer> entry : demand.getMaterial2Id().entrySet()) {
                    Integer requireIdx = entry.getValue();
                    BigDecimal allSpQty = adjustRequireOccupySupply(demand, requireIdx, require2supplyQty, matchType,
                            mrpCalculateService, details);
                    Fraction ratio = demand.getMaterial2Ratio().getOrDefault(entry.getKey(), Fraction.ONE);
                    // Supply quantities are in the material's own unit, so they are scaled by its
                    // replace ratio (ONE when missing) to 10 decimals before comparing with the
                    // main quantity.
                    allSpQty = ratio.multiply(allSpQty, 10, RoundingMode.HALF_UP);
                    // When what is left after this material differs from the remainder only by
                    // rounding, the occupied quantity is set exactly, for example oriQty 40 and
                    // remainder 10 give 30, so occupied plus remainder equals the original.
                    if (MRPCalculateService.areAlmostEqual(rQty, oriQty.subtract(allSpQty), unit.scale,
                            unit.roundingMode)) {
                        allSpQty = oriQty.subtract(rQty);
                    }
                    oriQty = oriQty.subtract(allSpQty);
                    replaceDataBalanceSubStruct.initOccupyQtyByRepMaterialKey(entry.getKey(), allSpQty);
                }
            }
        }

        // Flushes whatever addDetails has not yet saved; in BY_SPLIT mode earlier full batches
        // were already stored.
        putOptimumDetails(details);
        return null;
    }

    /**
     * 按供应优先级调整已分配的供应，由参数控制是否启用。
     * 优先级更高（优先级相同时日期更早）的剩余供应替换需求当前占用的供应。
     * <p>
     * cancelSupplyQtyMap 结构为 Map<mid, Map<supplyIdx, supplyqty>>，内层按供应排序
     */
    private void adjustSupplyByPriority(List<DemandData> demandDataList, List<SupplyData> origSupplys,
                                        Map<Integer, Map<Integer, BigDecimal>> require2supplyQty,
                                        MRPCalculateService mrpCalculateService) {
        // Orders candidate leftover supplies of one material so the scan below tries them in
        // supply-sort order.
        SupplySortComparator supplyDataSortComparator = new SupplySortComparator(ctx);
        // The row-index tie-break keeps supplies that the sort comparator ranks equal as separate
        // TreeMap keys instead of overwriting one another.
        SpNoRepSortComparator spNoRepSortComparator = new SpNoRepSortComparator(supplyDataSortComparator);
        // Pool of leftover supply per material key; supplies released from demands are added back
        // into it during the swaps.
        Map<String, TreeMap<Integer, BigDecimal>> cancelSupplyQtyMap = new HashMap<>(4);
        for (SupplyData supplyData : origSupplys) {
            // Only supplies with leftover quantity after batchOpt enter the pool; fully used ones
            // cannot replace anything.
            if (supplyData.getCurQty().compareTo(BigDecimal.ZERO) > 0) {
                Map<Integer, BigDecimal> map = cancelSupplyQtyMap.computeIfAbsent(supplyData.getMaterial(), k -> new TreeMap<>(spNoRepSortComparator));
                map.put(supplyData.getId(), supplyData.getCurQty());
            }
        }

        // Repeats full passes until one pass makes no swap; a swap needs the new supply to rank
        // strictly higher, and ties are rejected by isHightPrioritySp.
        boolean isAdjust = !cancelSupplyQtyMap.isEmpty();
        while (isAdjust) {
            // 有调整时重复处理，直到没有可调整的供应
            isAdjust = false;
            for (DemandData demand : demandDataList) {
                // Copy of the demand's material keys; each one is tried as a source of replacement
                // supply for every material row of the demand.
                Set<String> replaceMaterials = new HashSet<>(demand.getMaterial2Id().keySet());
                for (Map.Entry<String, Integer> entry : demand.getMaterial2Id().entrySet()) {
                    // The row for this material plus all its lower-level rows, because occupations
                    // may be recorded on any of them.
                    List<Integer> rIdxs = mrpCalculateService.getAllRequireIdxs(demand, entry.getValue());
                    for (Integer rIdx : rIdxs) {
                        Map<Integer, BigDecimal> supplyQtyMaps = require2supplyQty.get(rIdx);
                        if (supplyQtyMaps == null || supplyQtyMaps.isEmpty()) {
                            continue;
                        }
                        // Same fallback as getSupplyOrgByRequire: supply org, or production org
                        // when that is zero or missing.
                        RequireRowData requireRowData = ctx.requireDatas().fetchRow(rIdx);
                        Long requireOrg = MRPUtil.convert(
                                requireRowData.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
                        if (requireOrg <= 0) {
                            requireOrg = MRPUtil.convert(
                                    requireRowData.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
                        }
                        for (String mid : replaceMaterials) {
                            // Quantities taken from the pool are gathered here and merged into
                            // require2supplyQty after the iteration, so supplyQtyMaps is not
                            // changed while it is being iterated.
                            Map<Integer, BigDecimal> newSupplyQtyMaps = new HashMap<>(2);
                            Iterator<Map.Entry<Integer, BigDecimal>> spEntryIts = supplyQtyMaps.entrySet().iterator();
                            while (spEntryIts.hasNext()) {
                                Map.Entry<Integer, BigDecimal> spEntry = spEntryIts.next();
                                RowData sp = ctx.supplyDatas().fetchRow(spEntry.getKey());
                                BigDecimal qty = spEntry.getValue();
                                Long org = MRPUtil.convert(sp.getValue(SupplyField.SUPPLYORGUNIT.getName()), 0L);
                                // isMatchSupply gets whether the occupied supply comes from the
                                // requiring org, which the swap candidates are checked against.
                                boolean isSelfOrgSp = requireOrg.equals(org);

                                TreeMap<Integer, BigDecimal> cancelSps = cancelSupplyQtyMap.get(mid);
                                if (cancelSps != null) {
                                    // Keys are copied because cancelSps is updated or shrunk
                                    // inside this loop.
                                    Set<Integer> keySets = new HashSet<>(cancelSps.keySet());
                                    for (Integer key : keySets) {
                                        RowData newSp = ctx.supplyDatas().fetchRow(key);
                                        BigDecimal newQty = cancelSps.getOrDefault(key, BigDecimal.ZERO);
                                        // A candidate must have leftover quantity and outrank the
                                        // occupied supply; otherwise it is skipped and the scan
                                        // continues.
                                        if (newQty.compareTo(BigDecimal.ZERO) > 0
                                                && isHightPrioritySp(demand, mrpCalculateService, sp, newSp, isSelfOrgSp)) {
                                            TreeMap<Integer, BigDecimal> newCancelSps = cancelSupplyQtyMap.computeIfAbsent(
                                                    entry.getKey(), k -> new TreeMap<>(spNoRepSortComparator));
                                            isAdjust = true;
                                            // Both quantities are converted by their own ratios so
                                            // the smaller one decides how much is swapped. With
                                            // ratios of ONE, occupied 30 against leftover 20
                                            // leaves ratioQty 10 and newRatioQty 0: 20 returns to
                                            // the pool, 20 of the new supply is occupied, and 10
                                            // stays on the old supply.
                                            Fraction ratio1 = demand.getMaterial2Ratio()
                                                    .getOrDefault(entry.getKey(), Fraction.ONE);
                                            BigDecimal ratioQty = ratio1.multiply(qty, 10, RoundingMode.HALF_UP);
                                            Fraction ratio2 = demand.getMaterial2Ratio()
                                                    .getOrDefault(mid, Fraction.ONE);
                                            BigDecimal newRatioQty = ratio2.multiply(newQty, 10, RoundingMode.HALF_UP);
                                            // 按替代比例换算后比较数量
                                            if (ratioQty.compareTo(newRatioQty) <= 0) {
                                                newRatioQty = newRatioQty.subtract(ratioQty);
                                                ratioQty = BigDecimal.ZERO;
                                            } else {
                                                ratioQty = ratioQty.subtract(newRatioQty);
                                                newRatioQty = BigDecimal.ZERO;
                                            }
                                            // Amounts are converted back through each ratio;
                                            // addNewSpQty records the difference as moved quantity
                                            // and returns what stays.
                                            qty = addNewSpQty(newCancelSps, sp.getRowIdx(), qty,
                                                    ratio1.dividedBy(ratioQty, 10, RoundingMode.HALF_DOWN));
                                            newQty = addNewSpQty(newSupplyQtyMaps, newSp.getRowIdx(), newQty,
                                                    ratio2.dividedBy(newRatioQty, 10, RoundingMode.HALF_DOWN));
                                            // An exhausted candidate leaves the pool so later rows
                                            // do not try it again.
                                            if (newQty.compareTo(BigDecimal.ZERO) <= 0) {
                                                cancelSps.remove(key);
                                            } else {
                                                cancelSps.put(key, newQty);
                                            }
                                        }
                                        // Once the occupied supply is fully released, no further
                                        // candidates are needed for it.
                                        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                                            break;
                                        }
                                    }
                                }
                                // Updates the occupied quantity in place, or drops the entry
                                // through the iterator when nothing is left.
                                setOrRemoveEntry(spEntryIts, spEntry, qty);
                            }
                            // The newly taken supply is assigned to a row found from its own
                            // replace key, which can be a different material row of the same
                            // demand.
                            addRequire2supplyQty(newSupplyQtyMaps, demand, require2supplyQty, mrpCalculateService);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds origQty minus curQty to the entry for idx and returns curQty, so one call both records
     * the moved amount and gives back the kept amount; for example 30 and 10 add 20 and return 10.
     */
    private BigDecimal addNewSpQty(Map<Integer, BigDecimal> newSupplyQtyMaps, Integer idx,
                                   BigDecimal origQty, BigDecimal curQty) {
        BigDecimal addQty = origQty.subtract(curQty);
        BigDecimal defQty = newSupplyQtyMaps.getOrDefault(idx, BigDecimal.ZERO);
        defQty = defQty.add(addQty);
        newSupplyQtyMaps.put(idx, defQty);
        return curQty;
    }

    /**
     * Removing through the iterator rather than the map avoids ConcurrentModificationException in
     * the caller's loop.
     */
    private void setOrRemoveEntry(Iterator<Map.Entry<Integer, BigDecimal>> spEntryIts,
                                  Map.Entry<Integer, BigDecimal> spEntry, BigDecimal qty) {
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            spEntryIts.remove();
        } else {
            spEntry.setValue(qty);
        }
    }

    /**
     * Supply-index comparator for the TreeMaps in adjustSupplyByPriority: supply sort order first,
     * then row index, so it returns zero only for the same row.
     */
    private static class SpNoRepSortComparator implements Comparator<Integer> {
        private final SupplySortComparator supplyDataSortComparator;

        private SpNoRepSortComparator(SupplySortComparator supplyDataSortComparator) {
            this.supplyDataSortComparator = supplyDataSortComparator;
        }

        @Override
        public int compare(Integer o1, Integer o2) {
            int cp = supplyDataSortComparator.compare(o1, o2);
            return cp != 0 ? cp : o1.compareTo(o2);
        }
    }

    /**
     * Merges quantities into existing entries by adding, so a supply already occupied by the row
     * keeps its earlier share plus the new one.
     */
    private void addRequire2supplyQty(Map<Integer, BigDecimal> newSupplyQtyMaps, DemandData demand,
                                      Map<Integer, Map<Integer, BigDecimal>> require2supplyQty,
                                      MRPCalculateService mrpCalculateService) {
        for (Map.Entry<Integer, BigDecimal> entry : newSupplyQtyMaps.entrySet()) {
            RowData sp = ctx.supplyDatas().fetchRow(entry.getKey());
            // The supply's replace key picks the demand's material row, then getRequireIdxBySupply
            // picks among that row and its lower-level rows by org or group key.
            Integer rIdx = mrpCalculateService.getRequireIdxByData(ReplaceUtil.getSupplyReplaceKey(ctx, sp), demand);
            List<Integer> rIdxList = mrpCalculateService.getAllRequireIdxs(demand, rIdx);
            rIdx = getRequireIdxBySupply(rIdxList, sp.getRowIdx());
            Map<Integer, BigDecimal> map = require2supplyQty.computeIfAbsent(rIdx, k -> new HashMap<>(2));
            BigDecimal defQty = map.getOrDefault(entry.getKey(), BigDecimal.ZERO);
            defQty = defQty.add(entry.getValue());
            map.put(entry.getKey(), defQty);
        }
    }

    /**
     * newSp的新优先级是否大于sp的
     */
    private boolean isHightPrioritySp(DemandData demand,
                                      MRPCalculateService mrpCalculateService,
                                      RowData sp,
                                      RowData newSp, boolean isSelfOrgSp) {
        // A supply never outranks itself, and a candidate that isMatchSupply rejects for this
        // demand never qualifies.
        String mid = ReplaceUtil.getSupplyReplaceKey(ctx, newSp);
        if (sp.getRowIdx().equals(newSp.getRowIdx()) || !mrpCalculateService.isMatchSupply(demand, newSp, mid,
                isSelfOrgSp)) {
            return false;
        }
        // A missing priority converts to -1, so it ranks below any set priority.
        Integer p1 = MRPUtil.convert(sp.getValue(SupplyField.__PRIORITY_LEVEL__.getName()), -1);
        Integer p2 = MRPUtil.convert(newSp.getValue(SupplyField.__PRIORITY_LEVEL__.getName()), -1);

        // A larger number wins; for example 3 outranks 2. With equal priority the earlier date
        // wins, and equal priority and date return false, which stops ties from swapping back and
        // forth.
        if (!p1.equals(p2)) {
            return p2 > p1; //优先级越大，优先级越高
        }
        Long date1 = MRPUtil.convert(sp.getValue(SupplyField.DATE.getName()), 0L);
        Long date2 = MRPUtil.convert(newSp.getValue(SupplyField.DATE.getName()), 0L);
        return date2 < date1;
    }

    private boolean removeDemandAndSpByMaterials(List<DemandData> demandDataList, List<SupplyData> supplyDataList,
                                                 Set<String> allMaterials) {
        // Substitute demands are always kept; a plain demand is dropped when its material is not
        // among the substitute materials.
        demandDataList.removeIf(demandData -> {
            RequireRowData requireData = ctx.requireDatas().fetchRow(demandData.getId());
            String material = String.valueOf((Object) requireData.getValue(RequireField.MATERIAL.getName()));
            return demandData.getMaterial2Id().isEmpty() && !allMaterials.contains(material);
        });
        // allMaterials is filled only from substitute rows, so without substitute demands every
        // supply is dropped here.
        supplyDataList.removeIf(supplyData -> {
            RowData sp = ctx.supplyDatas().fetchRow(supplyData.getId());
            String material = String.valueOf((Object) sp.getValue(SupplyField.MATERIAL.getName()));
            return !allMaterials.contains(material);
        });
        // True means nothing is left to optimize, and the caller stops.
        return demandDataList.isEmpty() || supplyDataList.isEmpty();
    }

    /**
     * Merges supplies with the same supply org, replace key and priority (missing values
     * converting to 0, 0 and -1) into groups keyed by a clone of the first member, whose original
     * quantity collects the members'.
     */
    private Map<SupplyData, List<SupplyData>> supplyGroupBy(List<SupplyData> supplyDataList) {
        Map<SupplyData, List<SupplyData>> origSupply2List = new LinkedHashMap<>(4);
        for (SupplyData sp : supplyDataList) {
            boolean isMerge = false;
            RowData supply1 = ctx.supplyDatas().fetchRow(sp.getId());
            // Every supply in the input is unlocked and its adjust suggestion cleared before
            // grouping, whether or not it is merged.
            DataBalanceUtil.unLockSupplyAndClearAdjustSuggest(ctx, supply1);
            // A linear scan over the existing group heads; the first matching head takes the
            // supply.
            for (Map.Entry<SupplyData, List<SupplyData>> entry : origSupply2List.entrySet()) {
                SupplyData origSupply = entry.getKey();
                RowData supply2 = ctx.supplyDatas().fetchRow(origSupply.getId());
                List<SupplyData> list = entry.getValue();
                Long org1 = MRPUtil.convert(supply1.getValue(SupplyField.SUPPLYORGUNIT.getName()), 0L);
                Long org2 = MRPUtil.convert(supply2.getValue(SupplyField.SUPPLYORGUNIT.getName()), 0L);
                if (org1.equals(org2)) {
                    String mid1 = ReplaceUtil.getSupplyReplaceKey(ctx, supply1);
                    String mid2 = ReplaceUtil.getSupplyReplaceKey(ctx, supply2);
                    if (mid1.equals(mid2)) {
                        Integer p1 = MRPUtil.convert(supply1.getValue(SupplyField.__PRIORITY_LEVEL__.getName()), -1);
                        Integer p2 = MRPUtil.convert(supply2.getValue(SupplyField.__PRIORITY_LEVEL__.getName()), -1);
                        if (p1.equals(p2)) {
                            isMerge = true;
                        }
                    }
                }
                if (isMerge) {
                    list.add(sp);
                    origSupply.addOrigQty(sp.getOrigQty());
                    break;
                }
            }
            if (!isMerge) {
                // The head is a clone so the solver can reduce it without touching the member,
                // whose quantity is reduced later through subGroupSupplyByOrigSupply.
                SupplyData origSupply = sp.clone();
                List<SupplyData> list = origSupply2List.computeIfAbsent(origSupply, k -> new ArrayList<>(7));
                list.add(sp);
            }
        }
        // Members are sorted so subGroupSupplyByOrigSupply drains them in supply-sort order.
        SupplyDataSortComparator supplyDataSortComparator = new SupplyDataSortComparator();
        SpSortComparator spSortComparator = new SpSortComparator(supplyDataSortComparator, ctx);
        for (Map.Entry<SupplyData, List<SupplyData>> entry : origSupply2List.entrySet()) {
            List<SupplyData> spList = entry.getValue();
            spList.sort(spSortComparator);
        }
        return origSupply2List;
    }

    /**
     * Adapts the row-based SupplyDataSortComparator to SupplyData by fetching each row by id.
     */
    private static class SpSortComparator implements Comparator<SupplyData> {

        private final SupplyDataSortComparator supplyDataSortComparator;
        private final IMRPEnvProvider ctx;

        private SpSortComparator(SupplyDataSortComparator supplyDataSortComparator, IMRPEnvProvider ctx) {
            this.supplyDataSortComparator = supplyDataSortComparator;
            this.ctx = ctx;
        }

        @Override
        public int compare(SupplyData o1, SupplyData o2) {
            RowData sp1 = ctx.supplyDatas().fetchRow(o1.getId());
            RowData sp2 = ctx.supplyDatas().fetchRow(o2.getId());
            return this.supplyDataSortComparator.compare(sp1, sp2);
        }

    }

    /**
     * Merges demands with the same org and the same replace ratios (or the same replace key when
     * they have none) into groups keyed by a clone of the first member, whose original quantity
     * collects the members'.
     */
    private Map<DemandData, List<DemandData>> demandGroupBy(List<DemandData> demandDataList) {
        boolean enableSplitOptByRequireDate = MRPUtil.convert(
                ctx.getCfgValue(EnvCfgItem.ENABLE_SPLIT_REPLACE_OPT_BY_REQUIRE_DATE), Boolean.FALSE);
        // The batch size defaults to 50 when unset or non-positive and is capped at 200.
        int batch = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.REPLACE_OPT_REQUIRE_BATCH), 0);
        if (batch <= 0) {
            batch = 50;
        }
        // Once this many heads exist, the date rule is dropped so further demands merge by org and
        // ratios alone; for example with 50 heads a demand of a new date joins a matching head.
        batch = Math.min(batch, 200);
        Map<DemandData, List<DemandData>> origDemand2List = new LinkedHashMap<>(8);
        List<DemandData> oriDemands = new ArrayList<>(8);
        Long planDate = ctx.getPlanDate().getTime();
        for (DemandData demandData : demandDataList) {
            boolean isMerge = false;
            RequireRowData rowData1 = ctx.requireDatas().fetchRow(demandData.getId());
            Long requireDate1 = getRequireDate(rowData1, planDate);
            // Heads are scanned newest first, so a demand joins the latest compatible group.
            for (int i = oriDemands.size() - 1; i >= 0; i--) {
                DemandData origDemand = oriDemands.get(i);
                // Every head was added to the map on creation, so this only fetches its member
                // list.
                List<DemandData> list = origDemand2List.computeIfAbsent(origDemand, k -> new ArrayList<>(7));
                RequireRowData rowData2 = ctx.requireDatas().fetchRow(origDemand.getId());
                Long requireDate2 = getRequireDate(rowData2, planDate);
                // With date splitting off, or past the batch size, only isMergeDemand decides;
                // otherwise the clamped require dates must also be equal.
                if (!enableSplitOptByRequireDate || oriDemands.size() >= batch) {
                    isMerge = isMergeDemand(demandData, rowData1, origDemand, rowData2);
                } else {
                    isMerge = requireDate1.equals(requireDate2) && isMergeDemand(demandData, rowData1, origDemand,
                            rowData2);
                }

                if (isMerge) {
                    list.add(demandData);
                    origDemand.addOrigQty(demandData.getOrigQty());
                    break;
                }
            }
            if (!isMerge) {
                DemandData origDemand = demandData.clone();
                oriDemands.add(origDemand);
                List<DemandData> list = origDemand2List.computeIfAbsent(origDemand, k -> new ArrayList<>(7));
                list.add(demandData);
            }
        }
        return origDemand2List;
    }

    /**
     * A missing date becomes the plan date, and any earlier date is clamped up to it, so all
     * overdue demands share one date when merging.
     */
    private Long getRequireDate(RowData rowData, Long planDate) {
        Long requireDate = MRPUtil.convert(rowData.getValue(RequireField.DATE.getName()), planDate);
        requireDate = requireDate < planDate ? planDate : requireDate;
        return requireDate;
    }

    /**
     * Equal ratio maps compare key by key; since sizes match, a key missing in the second map
     * gives a null ratio that does not equal the first.
     */
    private boolean isMergeDemand(DemandData demandData, RequireRowData rowData1, DemandData origDemand,
                                  RequireRowData rowData2) {
        boolean isMerge = false;
        // 需求组织分组
        Long org1 = getSupplyOrgByRequire(rowData1);
        Long org2 = getSupplyOrgByRequire(rowData2);
        // getSupplyOrgByRequire falls back to the production org, so rows without a supply org
        // group by production org.
        if (org1.equals(org2)) {
            // 替代比例集合一致才合并
            Map<String, Fraction> material2Ratio1 = demandData.getMaterial2Ratio();
            Map<String, Fraction> material2Ratio2 = origDemand.getMaterial2Ratio();
            // A demand with substitutes never merges with one without, because their ratio maps
            // differ in size.
            if (material2Ratio1.size() == material2Ratio2.size()) {
                // 无替代件换料
                if (material2Ratio1.isEmpty()) {
                    String mid1 = ReplaceUtil.getReplaceKey(ctx, rowData1);
                    String mid2 = ReplaceUtil.getReplaceKey(ctx, rowData2);
                    isMerge = mid1.equals(mid2);
                } else {
                    // Every ratio of the first map must equal the ratio under the same key in the
                    // second.
                    isMerge = true;
                    for (Map.Entry<String, Fraction> m2ratioEntry : material2Ratio1.entrySet()) {
                        Fraction ratio1 = m2ratioEntry.getValue();
                        Fraction ratio2 = material2Ratio2.get(m2ratioEntry.getKey());
                        if (!Objects.equals(ratio1, ratio2)) {
                            isMerge = false;
                            break;
                        }
                    }
                }
            }
        }
        return isMerge;
    }

    /**
     * @param origDemand2List 合并后的需求到原始需求明细的映射
     */
    private List<SupplyData> batchOpt(List<DemandData> entryDemandDatas, List<SupplyData> supplyDataList,
                                      MRPCalculateService mrpCalculateService,
                                      List<Integer> allRequires,
                                      Map<Integer, Map<Integer, BigDecimal>> require2supplyQty,
                                      Map<DemandData, List<DemandData>> origDemand2List,
                                      Map<SupplyData, List<SupplyData>> origSupply2List) {

        // solution stays null when there are no supplies, and every demand then keeps its full
        // curQty.
        double[] solution = null;
        Map<String, Integer> key2objIdx = new HashMap<>(entryDemandDatas.size());
        if (!supplyDataList.isEmpty()) {
            // The solver gets the finest unit scale among all supplies so no supply's allowed
            // precision is lost.
            int maxPrecision = 0;
            for (SupplyData supply : supplyDataList) {
                RowData supplyRowData = ctx.supplyDatas().fetchRow(supply.getId());
                UnitPrecisionParam unit = MRPUtil.getUnitPrecisionParam(
                        supplyRowData.getValue(SupplyField.BASEUNIT.getName()), ctx);
                maxPrecision = Math.max(maxPrecision, unit.scale);
            }
            AllocationPrecisionContext precisionContext = new AllocationPrecisionContext(maxPrecision);

            MaterialAllocationLinearV2 materialAllocationLinear = new MaterialAllocationLinearV2(supplyDataList, entryDemandDatas,
                    mrpCalculateService, precisionContext);
            // The benchmark group number from local params is passed to the solver as well as
            // stored in each detail.
            String benchMarkGroupNo = (String) ctx.getLocalParams(LocalParamField.BENCH_MARK_GROUPNO.name());
            solution = materialAllocationLinear.allocation(key2objIdx, benchMarkGroupNo);
        }
        // Positions in supplyDataList of heads the allocation used up, removed in one pass at the
        // end.
        Set<Integer> delSps = new HashSet<>(2);
        for (DemandData demand : entryDemandDatas) {
            // Demands passed without a group entry are treated as a group of one.
            List<DemandData> realDemands = origDemand2List.get(demand);
            if (realDemands == null) {
                realDemands = new ArrayList<>(1);
                realDemands.add(demand);
            }
            for (DemandData realDemand : realDemands) {
                // 收集需求及其下阶需求
                if (realDemand.getMaterial2Id().isEmpty()) {
                    // Collects the demand's rows and their lower-level rows into allRequires.
                    allRequires.addAll(
                            mrpCalculateService.getAllRequireIdxs(realDemand, realDemand.getId()));
                } else {
                    for (Map.Entry<String, Integer> entry : realDemand.getMaterial2Id()
                            .entrySet()) {
                        allRequires.addAll(mrpCalculateService.getAllRequireIdxs(realDemand, entry.getValue()));
                    }
                }
                // Allocations are summed in demand units, while supply quantities are reduced in
                // supply units after ratio conversion.
                BigDecimal sumAllocationQty = BigDecimal.ZERO;
                if (solution != null) {
                    // Supplies are tried in list order until this member's curQty is covered.
                    for (int sIdx = 0; sIdx < supplyDataList.size()
                            && realDemand.getCurQty().compareTo(sumAllocationQty) > 0; sIdx++) {
                        SupplyData supply = supplyDataList.get(sIdx);
                        String key = String.format("", demand.getId(), supply.getMaterial(),
                                supply.getId());
                        Integer idx = key2objIdx.get(key);
                        if (idx != null) {
                            // The group's solution value is shared by its members: each takes at
                            // most its remaining need. For example, 80 from one supply with
                            // members needing 50 and 40 gives 50, then 30.
                            double allocation = solution[idx];
                            allocation = Math.min(allocation,
                                    realDemand.getCurQty().subtract(sumAllocationQty).doubleValue());
                            if (allocation > 0) {
                                RowData supplyData = ctx.supplyDatas().fetchRow(supply.getId());
                                UnitPrecisionParam unit = MRPUtil.getUnitPrecisionParam(
                                        supplyData.getValue(SupplyField.BASEUNIT.getName()), ctx);
                                // The solver value is in demand units; the substitute ratio
                                // converts it to a supply quantity rounded at the supply unit's
                                // scale.
                                Fraction subRatio = mrpCalculateService.getSubRatioFraction(supply, realDemand,
                                        Fraction.ONE);
                                BigDecimal allocatQty = subRatio.dividedBy(BigDecimal.valueOf(allocation),
                                        unit.scale, unit.roundingMode);
                                // A result that differs from the head's remaining quantity only by
                                // rounding takes it exactly, so the head is not left with dust.
                                if (MRPCalculateService.areAlmostEqual(allocatQty, supply.getCurQty(),
                                        unit.scale, unit.roundingMode)) {
                                    allocatQty = supply.getCurQty();
                                }
                                if (allocatQty.compareTo(BigDecimal.ZERO) > 0) {
                                    // A head at or below zero is marked for removal from the list
                                    // returned to the caller.
                                    supply.subCurQty(allocatQty);
                                    if (supply.getCurQty().compareTo(BigDecimal.ZERO) <= 0) {
                                        delSps.add(sIdx);
                                    }
                                    // The occupation is recorded on the demand row matching the
                                    // supply's material, or on one of its lower-level rows chosen
                                    // by org or group key.
                                    Integer requireIdx = mrpCalculateService.getRequireIdxByData(supply, realDemand);
                                    if (requireIdx != null) {
                                        List<Integer> nexts = mrpCalculateService.getAllRequireIdxs(realDemand,
                                                requireIdx);
                                        // The head's allocation is spread over the original
                                        // supplies of its group, which are what get recorded.
                                        Integer i = getRequireIdxBySupply(nexts, supply.getId());
                                        Map<Integer, BigDecimal> supplyQtyMap = require2supplyQty.computeIfAbsent(i,
                                                k -> new HashMap<>(2));
                                        subGroupSupplyByOrigSupply(supplyQtyMap, supply, origSupply2List, allocatQty);
                                    }
                                }
                                // The uncapped solver value, not the converted supply quantity,
                                // counts toward the member's coverage.
                                sumAllocationQty = sumAllocationQty.add(BigDecimal.valueOf(allocation));
                            }
                            // Takes this member's share from the shared value so later members of
                            // the group see only what is left.
                            solution[idx] -= allocation;
                        }
                    }
                    RequireRowData requireRowData = ctx.requireDatas().fetchRow(realDemand.getId());
                    UnitPrecisionParam unit = MRPUtil.getUnitPrecisionParam(
                            requireRowData.getValue(RequireField.BASEUNIT.getName()), ctx);
                    // A total that differs from the need only by rounding is set equal, leaving a
                    // zero remainder.
                    if (MRPCalculateService.areAlmostEqual(sumAllocationQty, realDemand.getCurQty(), unit.scale,
                            unit.roundingMode)) {
                        sumAllocationQty = realDemand.getCurQty();
                    }
                }
                // curQty now holds the unmet remainder that executeImpl reads.
                realDemand.subCurQty(sumAllocationQty);
            }
        }
        // batchRemove builds a new list, since removing one by one would shift the stored
        // positions.
        if (!delSps.isEmpty()) {
            supplyDataList = batchRemove(supplyDataList, delSps);
        }
        return supplyDataList;
    }

    /**
     * Picks the row that receives a supply's occupation: null for no rows, the row itself when
     * there is one, else the first row whose org equals the supply org, else the first whose
     * demand-group key matches, else null.
     */
    private Integer getRequireIdxBySupply(List<Integer> requires, Integer supplyIdx) {
        if (requires.isEmpty()) {
            return null;
        }
        if (requires.size() == 1) {
            return requires.get(0);
        }

        // For example, rows r1, r2, r3 with supply org 7: if r2 has org 7 it is returned even when
        // r1's group key already matched.
        RowData supply = ctx.supplyDatas().fetchRow(supplyIdx);
        String supplyKey = MRPSupplyOptService.getSupplyKeyByDemandGroup(ctx, supply);
        Long sOrg = MRPUtil.convert(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()), 0L);
        Integer equalOrgIdx = null;
        Integer matchIdx = null;
        // Stops at the first org match, but keeps scanning after a key match because an org match
        // still takes precedence.
        for (Integer rIdx : requires) {
            // 优先取组织与供应一致的需求，否则取分组键匹配的第一个需求
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(rIdx);
            Long rOrg = getSupplyOrgByRequire(requireRowData);
            if (sOrg.equals(rOrg)) {
                equalOrgIdx = rIdx;
                break;
            }
            if (null == matchIdx) {
                String requireKey = MRPSupplyOptService.getRequireKeyByDemandGroup(ctx, requireRowData);
                if (supplyKey.equals(requireKey)) {
                    matchIdx = rIdx;
                }
            }
        }
        return equalOrgIdx != null ? equalOrgIdx : matchIdx;
    }

    /**
     * Zero or missing supply org falls back to production org; if both are missing the result is
     * 0.
     */
    private Long getSupplyOrgByRequire(RequireRowData requireRowData) {
        Long rOrg = MRPUtil.convert(requireRowData.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
        if (rOrg <= 0) {
            rOrg = MRPUtil.convert(requireRowData.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
        }
        return rOrg;
    }

    /**
     * Drains the group's original supplies in their sorted order: fully used members are removed
     * from the group so later calls skip them. For example, 50 over members of 30 and 40 takes 30
     * and 20, leaving 20 on the second.
     */
    private void subGroupSupplyByOrigSupply(Map<Integer, BigDecimal> supplyQtyMap, SupplyData origSupply,
                                            Map<SupplyData, List<SupplyData>> origSupply2List,
                                            BigDecimal allocatQty) {
        // If the supply is not a group head, the empty default list means nothing is recorded.
        List<SupplyData> groupSupplys = origSupply2List.getOrDefault(origSupply, new ArrayList<>(0));
        Iterator<SupplyData> ites = groupSupplys.listIterator();
        while (ites.hasNext() && allocatQty.compareTo(BigDecimal.ZERO) > 0) {
            SupplyData supplyData = ites.next();
            // put overwrites any earlier quantity recorded for the same supply in this row's map.
            if (allocatQty.compareTo(supplyData.getCurQty()) >= 0) {
                allocatQty = allocatQty.subtract(supplyData.getCurQty());
                supplyQtyMap.put(supplyData.getId(), supplyData.getCurQty());
                supplyData.subCurQty(supplyData.getCurQty());
                ites.remove();
            } else {
                supplyData.subCurQty(allocatQty);
                supplyQtyMap.put(supplyData.getId(), allocatQty);
                allocatQty = BigDecimal.ZERO;
            }
        }
    }

    /**
     * @return 该节点扣减供应数量
     */
    private BigDecimal adjustRequireOccupySupply(DemandData demand, Integer id,
                                                 Map<Integer, Map<Integer, BigDecimal>> require2supplyQty,
                                                 MatchType matchType, MRPCalculateService mrpCalculateService,
                                                 List<Map<String, Object>> details) {
        // Writes the new occupations of a demand row and its lower-level rows into the balance
        // mappings and returns the total supply quantity now occupied across them.
        List<Integer> rIdxs = mrpCalculateService.getAllRequireIdxs(demand, id);
        BigDecimal allSpQty = BigDecimal.ZERO;
        BigDecimal origQty = demand.getOrigQty();
        MRPSupplyOptService mrpSupplyOptService = new MRPSupplyOptService(ctx);
        // Rows without new occupations get an empty map, so an existing mapping is still cleared
        // of its optimizable supplies.
        for (Integer requireIdx : rIdxs) {
            Map<Integer, BigDecimal> occupySupplys = require2supplyQty.getOrDefault(requireIdx, new HashMap<>(0));
            RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireIdx);
            // The sequence advances for each row visited, even when nothing is written for it.
            int seq = this.calcSeq++;

            // With an existing mapping the detail is recorded twice: once with the supplies held
            // before this change and once after.
            if (rsMapping != null) {
                List<RowData> supplys = rsMapping.getSupplys();
                BigDecimal sumSp = BigDecimal.ZERO;
                if (supplys != null) {
                    putOptimumDetail(details, rsMapping.getRequire(), supplys, "", origQty);
                    // Optimizable supplies with a real row index are taken off because they were
                    // reallocated; the rest stay.
                    supplys.removeIf(sp -> sp.getRowIdx() >= 0 && mrpSupplyOptService.isOptSupply(sp));
                    // Kept supplies that are not newly created still count toward the occupied
                    // total.
                    for (RowData sp : supplys) {
                        if (!mrpSupplyOptService.isNewCreateSupply(sp)) {
                            sumSp = sumSp.add(MRPUtil.convert(
                                    sp.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO));
                        }
                    }
                } else {
                    supplys = new ArrayList<>(occupySupplys.size());
                }

                // setNewOccupySupply appends the new occupations and returns their quantity, which
                // is added to the kept total.
                sumSp = mrpSupplyOptService.setNewOccupySupply(rsMapping.getRequire(), occupySupplys, supplys, seq).add(
                        sumSp);
                // The row's remaining quantity is its supply quantity minus everything now
                // occupied.
                BigDecimal newRQty = MRPUtil.convert(
                        rsMapping.getRequire().getValue(RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
                newRQty = newRQty.subtract(sumSp);
                rsMapping.getRequire().update(RequireField.QTY.getName(), newRQty);
                allSpQty = allSpQty.add(sumSp);
                putOptimumDetail(details, rsMapping.getRequire(), supplys, "", origQty);
                // A mapping left without supplies is marked short.
                if (supplys.isEmpty()) {
                    rsMapping.setMt(MatchType.LESS);
                }
            } else if (!occupySupplys.isEmpty()) {
                RequireRowData requireRowData = ctx.requireDatas().fetchRow(requireIdx);
                List<RowData> supplys = new ArrayList<>(occupySupplys.size());
                BigDecimal sumSp = mrpSupplyOptService.setNewOccupySupply(requireRowData, occupySupplys, supplys, seq);
                ctx.calcBalanceDetails().addMapping(requireRowData, supplys, matchType);
                allSpQty = allSpQty.add(sumSp);
                putOptimumDetail(details, requireRowData, supplys, "", origQty);
            }
        }
        return allSpQty;
    }

    /**
     * Builds one detail map per supply, starting from the require fields; nothing is added when
     * supplys is empty.
     */
    private void putOptimumDetail(List<Map<String, Object>> details, RequireRowData require, List<RowData> supplys,
                                  String type, BigDecimal origQty) {
        Map<String, Object> entry = new HashMap<>(32);
        entry.put("type", type);
        // The main replace ratio converts each supply quantity into demand quantity, rounded down
        // to 10 decimals.
        Fraction ratio = ReplaceUtil.getMainReplaceRatio(require);
        entry.put("repqtyratio", ratio.toDecimal(10, RoundingMode.DOWN));
        entry.put("material", require.getValue(RequireField.MATERIAL.getName()));
        entry.put("demandbilltype", require.getValue(CommonField.__MODEL_NUMBER__.name()));
        entry.put("billid", require.getValue(RequireField.BILLID.getName()));
        entry.put("billno", require.getValue(RequireField.BILLNUMBER.getName()));
        // The source date takes precedence; the require date is used only when it is missing.
        Object date = require.getValue(RequireField.__SRC_DATE__.getName());
        if (date == null) {
            date = require.getValue(RequireField.DATE.getName());
        }
        entry.put("demanddate", date);
        entry.put("billentryid", require.getValue(RequireField.BILLENTRYID.getName()));
        entry.put("billentryseq", require.getValue(RequireField.BILLENTRYSEQ.getName()));
        entry.put("srcdemandqty", origQty);
        entry.put("requireorg", require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        entry.put("reqpriority", require.getValue(RequireField.__PRIORITY_LEVEL__.getName()));
        entry.put("origindemanddate", require.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
        entry.put("replaceplan", MRPUtil.convert(
                require.getValue(RequireField.REPLACEPLAN.getName()), 0L));
        entry.put("isreplaceplanmm",
                require.getValue(RequireField.ISREPLACEPLANMM.getName()));
        entry.put("reppriority",
                require.getValue(RequireField.REPLACEPRIORITY.getName()));
        entry.put("replacestra",
                require.getValue(RequireField.REPLACESTRA.getName()));
        entry.put("replacemethod",
                require.getValue(RequireField.REPLACEMETHOD.getName()));
        entry.put("replaceratio",
                require.getValue(RequireField.REPLACERATIO.getName()));
        entry.put("isratiosplit",
                require.getValue(RequireField.ISRATIOSPLIT.getName()));
        entry.put("",
                require.getValue(RequireField.ISBYQTY.getName()));
        entry.put("cpsreplacetype",
                require.getValue(RequireField.CPSREPLACETYPE.getName()));
        entry.put("grouprepclass",
                require.getValue(RequireField.GROUPREPCLASS.getName()));
        // A blank benchmark group number is stored as an empty value rather than null.
        String benchMarkGroupNo = (String) ctx.getLocalParams(LocalParamField.BENCH_MARK_GROUPNO.name());
        entry.put("replace_packageno", StringUtils.isNotBlank(benchMarkGroupNo) ? benchMarkGroupNo : "");

        entry.put("reqsourcebillno",
                require.getValue(RequireField.__REQUIRE_SOURCE__.getName()));
        // Each supply gets its own copy of the base map so supply fields do not leak between
        // details.
        for (RowData supply : supplys) {
            Map<String, Object> sEntry = new HashMap<>(entry);
            sEntry.put("supplybilltype", supply.getValue(CommonField.__MODEL_NUMBER__.name()));
            sEntry.put("suppriority",
                    supply.getValue(SupplyField.__PRIORITY_LEVEL__.getName()));
            BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
            sEntry.put("supplyqty", sQty);
            sEntry.put("demandqty", ratio.multiply(sQty, 10, RoundingMode.DOWN));
            sEntry.put("supplybillid",
                    supply.getValue(SupplyField.BILLID.getName()));
            sEntry.put("supplybillno",
                    supply.getValue(SupplyField.BILLNUMBER.getName()));
            sEntry.put("supplydate",
                    supply.getValue(SupplyField.DATE.getName()));
            sEntry.put("supplybillentryid",
                    supply.getValue(SupplyField.BILLENTRYID.getName()));
            sEntry.put("supplybillentryseq",
                    supply.getValue(SupplyField.BILLENTRYSEQ.getName()));
            sEntry.put("supplyorg",
                    supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
            sEntry.put("calc_seq",
                    supply.getValue(SupplyField.__BALANCE_CALC_SEQ__.getName()));
            sEntry.put("supplydetail",
                    MRPDataBalanceResolver.buildSupplyDetail(supply));
            addDetails(details, sEntry);
        }
    }

    /**
     * In BY_SPLIT mode the remaining details are saved as the next batch and the total count is
     * stored under the step's material; otherwise details are grouped by their material value and
     * each group and its size are stored under that material.
     */
    protected void putOptimumDetails(List<Map<String, Object>> details) {
        String detailSaveMode = (String) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
        // addDetails already flushed every full batch, so only the partial tail is left to save.
        if ("BY_SPLIT".equals(detailSaveMode)) {
            int batch = getDetailSaveBatch();
            if (!details.isEmpty()) {
                MRPCacheManager.getInst()
                        .setReplaceOptimumDetails2(ctx, materialId, details, batch, savedBatchCnt++);
            }
            MRPCacheManager.getInst()
                    .putData(ctx, MRPRuntimeConsts.getReplaceOptimumSplitKey(ctx.getMRPContextId(), materialId),
                            String.valueOf(detailCnt));

        } else {
            Map<String, List<Map<String, Object>>> detailMap = new HashMap<>(1);
            for (Map<String, Object> detail : details) {
                String material = String.valueOf(detail.get("material"));
                List<Map<String, Object>> ds = detailMap.computeIfAbsent(material, k -> new ArrayList<>(16));
                ds.add(detail);
            }
            for (Map.Entry<String, List<Map<String, Object>>> entry : detailMap.entrySet()) {
                MRPCacheManager.getInst().setReplaceOptimumDetails(ctx, entry.getKey(), entry.getValue());
                MRPCacheManager.getInst().putData(ctx,
                        MRPRuntimeConsts.getReplaceOptimumSplitKey(ctx.getMRPContextId(), entry.getKey()),
                        String.valueOf(entry.getValue().size()));
            }
        }
    }

    /**
     * Rejects a detail whose demand or supply quantity exceeds the limit checked by
     * MRPUtil.isExceededQty, reporting the larger of the two with the material's first data value,
     * bill number and entry sequence.
     */
    private void addDetails(List<Map<String, Object>> details, Map<String, Object> entry) {
        String mid = MRPUtil.convert(entry.get("material"), "");
        BigDecimal requireQty = MRPUtil.convert(entry.get("demandqty"), BigDecimal.ZERO);
        BigDecimal supplyQty = MRPUtil.convert(entry.get("supplyqty"), BigDecimal.ZERO);
        if (MRPUtil.isExceededQty(requireQty) || MRPUtil.isExceededQty(supplyQty)) {
            String[] strings = ctx.getMaterialDataById(mid);
            throw new MRPBizException(Errors.getDetailExceededQtyError(), strings[0],
                    entry.get("billno"),
                    entry.get("billentryseq"),
                    requireQty.compareTo(supplyQty) >= 0 ? requireQty.toPlainString() :
                            supplyQty.toPlainString());
        }
        // Only accepted details are counted, so flush points match the number of details actually
        // added.
        detailCnt++;
        details.add(entry);
        String detailSaveMode = (String) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
        if ("BY_SPLIT".equals(detailSaveMode)) {
            int batch = getDetailSaveBatch();
            // With a batch of 5000, flushes happen at 5000, 10000 and so on, and the list is
            // cleared each time.
            if (detailCnt % batch == 0) {
                MRPCacheManager.getInst()
                        .setReplaceOptimumDetails2(ctx, materialId, details, batch, savedBatchCnt++);
                details.clear();
            }
        }
    }

    /**
     * Positions refer to the list before removal; the size hint assumes every index exists in the
     * list.
     */
    private <T> List<T> batchRemove(List<T> list, Set<Integer> indices) {
        List<T> newList = new ArrayList<>(list.size() - indices.size());
        for (int i = 0; i < list.size(); i++) {
            if (!indices.contains(i)) {
                newList.add(list.get(i));
            }
        }
        return newList;
    }

    /**
     * A non-positive configured batch falls back to 5000.
     */
    private int getDetailSaveBatch() {
        int batch = (Integer) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_BATCH);
        if (batch <= 0) {
            batch = 5000;
        }
        return batch;
    }

    /**
     * 通用件需求与供应，以及下一部需求
     */
    private boolean initRequireAndOccupySupply(List<SupplyData> supplyDataList,
                                               List<DemandData> demandDataList,
                                               Map<Integer, List<Integer>> allNextRequires,
                                               Set<String> allMaterials) {
        // When this option is on, the method reports true even if no row has anything uncovered.
        boolean enableReplaceOptByAny = MRPUtil.convert(
                ctx.getCfgValue(EnvCfgItem.ENABLE_REPLACE_OPT_BY_ANY), Boolean.FALSE);
        Map<String, DemandData> replaceKey2Demand = new HashMap<>(4);
        boolean isOpt = false;
        MRPSupplyOptService mrpSupplyOptService = new MRPSupplyOptService(ctx);
        // Demand quantity is computed before the skip checks so rows with nothing to cover are
        // passed over first.
        for (Integer requireIdx : generalReplaceRequireIdxs) {
            // Later rows of an already collected replace key return the shared demand's current
            // original quantity, so once kept supply has used it up the remaining substitute rows
            // are skipped.
            BigDecimal quantity = getOrigQty(requireIdx, replaceKey2Demand);
            if (quantity.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            Map<String, Integer> material2Id = new LinkedHashMap<>(2);
            Map<String, Fraction> material2Ratio = new HashMap<>(2);
            Map<Integer, List<Integer>> nextRequires = new HashMap<>(0);
            RequireRowData requireData = ctx.requireDatas().fetchRow(requireIdx);
            // Rows with an exception number, on-work rows and MPS rows are left out of the
            // optimization.
            if (MRPUtil.hasException(
                    String.valueOf((Object) requireData.getValue(RequireField.EXCEPTIONNUMBER.getName())))) {
                continue;
            }
            boolean isOnWork = MRPUtil.convert(requireData.getValue(RequireField.__ISONWORK__.getName()),
                    Boolean.FALSE);
            boolean isMpsRequire = MRPUtil.convert(requireData.getValue(RequireField.ISMPSREQUIRE.getName()),
                    Boolean.FALSE);
            if (isOnWork || isMpsRequire) {
                continue;
            }

            // A sub struct exists only for substitute rows; plain rows take the else branch.
            String replaceRequireKey = requireData.getString(RequireField.__REPLACE_REQUIRE_KEY__.getName());
            ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(
                    replaceRequireKey);
            DemandData demandData = new DemandData(requireIdx, material2Id, quantity, material2Ratio, nextRequires);
            // Each substitute row adds its material to allMaterials, which later limits both
            // supplies and plain demands.
            if (replaceDataBalanceSubStruct != null) {
                String material = String.valueOf((Object) requireData.getValue(RequireField.MATERIAL.getName()));
                allMaterials.add(material);
                // 同一替代需求键共用一个需求
                if (replaceKey2Demand.get(replaceRequireKey) != null) {
                    // The new DemandData is discarded and the shared one's maps are filled
                    // instead, so all rows of one key form one demand.
                    demandData = replaceKey2Demand.get(replaceRequireKey);
                    material2Id = demandData.getMaterial2Id();
                    material2Ratio = demandData.getMaterial2Ratio();
                    nextRequires = demandData.getNextRequires();
                } else {
                    replaceKey2Demand.put(replaceRequireKey, demandData);
                    demandDataList.add(demandData);
                }
                // Each material key maps to its row and its main replace ratio, used later for
                // unit conversion and merging.
                material2Id.put(ReplaceUtil.getReplaceKey(ctx, requireData), requireIdx);
                material2Ratio.put(ReplaceUtil.getReplaceKey(ctx, requireData),
                        ReplaceUtil.getMainReplaceRatio(requireData));
                // A positive remaining quantity on the sub struct means this demand can still be
                // improved.
                if (replaceDataBalanceSubStruct.getQty().compareTo(BigDecimal.ZERO) > 0) {
                    isOpt = true;
                }
            } else {
                // A plain demand counts as improvable when its mapping still shows a positive
                // remaining quantity.
                demandDataList.add(demandData);
                // 非替代需求
                demandData.setMaterial(ReplaceUtil.getReplaceKey(ctx, requireData));
                RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireIdx);
                if (rsMapping != null && MRPUtil.convert(
                        rsMapping.getRequire().getValue(RequireField.QTY.getName()),
                        BigDecimal.ZERO).compareTo(BigDecimal.ZERO) > 0) {
                    isOpt = true;
                }
            }
            // Lower-level rows are collected level by level through getGrossOrgRequire, all levels
            // into one list in visiting order.
            List<Integer> nextIdxs = getGrossOrgRequire(ctx.requireDatas().fetchRow(requireIdx));
            List<Integer> innerRequires = new ArrayList<>(nextIdxs.size());
            if (!nextIdxs.isEmpty()) {
                nextRequires.put(requireIdx, innerRequires);
                allNextRequires.put(requireIdx, innerRequires);
                // 逐层收集下阶需求
                while (!nextIdxs.isEmpty()) {
                    // Each level is copied before clearing, since nextIdxs receives the next level
                    // during the loop.
                    List<Integer> srcIdxs = new ArrayList<>(nextIdxs);
                    nextIdxs.clear();
                    for (Integer n : srcIdxs) {
                        innerRequires.add(n);
                        RequireRowData rSub = ctx.requireDatas().fetchRow(n);
                        nextIdxs.addAll(getGrossOrgRequire(rSub));
                    }
                }
            }

            // Visits the row and every lower-level row to split their current occupations into
            // reallocatable supply and kept supply.
            Queue<Integer> queue = new LinkedList<>();
            queue.add(requireIdx);
            queue.addAll(innerRequires);
            while (!queue.isEmpty()) {
                Integer rIdx = queue.poll();
                RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(rIdx);

                // Rows without a mapping or supplies contribute nothing.
                if (rsMapping == null || rsMapping.getSupplys() == null) {
                    continue;
                }
                for (RowData supplyData : rsMapping.getSupplys()) {
                    BigDecimal sQty = MRPUtil.convert(supplyData.getValue(SupplyField.QTY.getName()),
                            BigDecimal.ZERO);
                    // 可优化的供应参与重新分配
                    if (supplyData.getRowIdx() >= 0 && mrpSupplyOptService.isOptSupply(supplyData)) {
                        // Optimizable supplies with a real row index go back into the pool with
                        // their occupied quantity.
                        SupplyData sp = new SupplyData(supplyData.getRowIdx(), sQty,
                                ReplaceUtil.getSupplyReplaceKey(ctx, supplyData));
                        supplyDataList.add(sp);
                    } else {
                        // 其余非新建供应的占用数量从需求数量中扣除
                        if (!mrpSupplyOptService.isNewCreateSupply(supplyData)) {
                            // Kept supply that is not newly created already covers part of the
                            // demand, so it is subtracted from the shared original quantity.
                            demandData.addOrigQty(sQty.negate());
                        }
                    }
                }
            }
        }
        // True when the option is on or some demand still has something to cover.
        return enableReplaceOptByAny || isOpt;
    }

    /**
     * Gives the quantity a row contributes to optimization: for substitute rows, the struct's
     * original quantity less what substitute-method materials already occupy; for plain rows, the
     * mapping's supply quantity, or zero without a mapping.
     */
    private BigDecimal getOrigQty(Integer rIdx, Map<String, DemandData> replaceKey2Demand) {
        RequireRowData requireData = ctx.requireDatas().fetchRow(rIdx);
        String replaceRequireKey = requireData.getString(RequireField.__REPLACE_REQUIRE_KEY__.getName());
        ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(
                replaceRequireKey);
        // The struct is looked up by the row's replace-require key.
        if (replaceDataBalanceSubStruct != null) {
            // All rows of one key share one demand, so its current original quantity is reused
            // instead of recomputed.
            if (replaceKey2Demand.get(replaceRequireKey) != null) {
                return replaceKey2Demand.get(replaceRequireKey).getOrigQty();
            }
            // 扣除替代方式为取代的替代料（最后一项除外）已占用的数量
            BigDecimal oriQty = replaceDataBalanceSubStruct.getOriQty();
            // The last material in sorted order is excluded. For example, with 100 and sorted A
            // (substitute, 30 occupied), B, C, the result is 70.
            List<ReplaceMaterialStruct> replaceMaterialStructs = sortReplaceStructList(
                    replaceDataBalanceSubStruct.getReplaceStruct());
            for (int i = 0; i < replaceMaterialStructs.size() - 1; i++) {
                ReplaceMaterialStruct struct = replaceMaterialStructs.get(i);
                if (ReplaceMethod.SUBSTITUTE.getValue().equals(struct.getReplaceMethod())) {
                    oriQty = oriQty.subtract(replaceDataBalanceSubStruct.getOccupyQtyByRepMaterialKey(
                            ReplaceUtil.getReplaceKey(ctx, struct)));
                }
            }
            return oriQty;
        } else {
            // Without a mapping the row returns zero and is skipped by the caller.
            RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(rIdx);
            if (rsMapping != null) {
                return MRPUtil.convert(
                        rsMapping.getRequire().getValue(RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
            } else {
                return BigDecimal.ZERO;
            }
        }
    }

    /**
     * 收集可参与重新分配的供应
     */
    private boolean initCancelSupply(List<SupplyData> supplyDataList, Set<String> allMaterials) {
        // Same override as in initRequireAndOccupySupply: the option makes the method report true
        // even without eligible supply.
        boolean enableReplaceOptByAny = MRPUtil.convert(
                ctx.getCfgValue(EnvCfgItem.ENABLE_REPLACE_OPT_BY_ANY), Boolean.FALSE);
        boolean isOpt = false;
        MRPSupplyOptService mrpSupplyOptService = new MRPSupplyOptService(ctx);
        // Scans every supply row, not only those occupied by the demands.
        for (int i = 0; i < ctx.supplyDatas().size(); i++) {
            RowData supply = ctx.supplyDatas().fetchRow(i);
            Object isLocked = supply.getValue(SupplyField.__IS_OCCUPIED__.name());
            Object isReplace = supply.getValue(SupplyField.__IS_REPLACE__.getName());
            Object isManualCop = supply.getValue(SupplyField.__MANUAL_CREATE_COP__.getName());
            // 排除新建的供应单据
            boolean isPoSup = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
            // A supply qualifies only if it is not a newly created bill, has positive quantity,
            // belongs to a collected material, is not manually created, occupied or replaced, has
            // no exception, is not a removed-storage supply, and isOptSupply accepts it.
            BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
            String mid = String.valueOf((Object) supply.getValue(SupplyField.MATERIAL.getName()));
            // The flags are read as nullable objects, so a missing flag counts as false.
            if (!isPoSup && sQty.compareTo(BigDecimal.ZERO) > 0 && allMaterials.contains(mid)
                    && (isManualCop == null || !(Boolean) isManualCop)
                    && (isLocked == null || !(Boolean) isLocked)
                    && (isReplace == null || !(Boolean) isReplace) && !MRPUtil.hasExceptionSupply(
                    String.valueOf((Object) supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName())))
                    && !DataBalanceUtil.isRemoveStorageSupply(ctx, supply)
                    && mrpSupplyOptService.isOptSupply(supply)) {
                isOpt = true;
                SupplyData sp = new SupplyData(supply.getRowIdx(),
                        sQty, ReplaceUtil.getSupplyReplaceKey(ctx, supply));
                supplyDataList.add(sp);
            }
        }
        // True when the option is on or at least one free supply was added.
        return enableReplaceOptByAny || isOpt;
    }
}
