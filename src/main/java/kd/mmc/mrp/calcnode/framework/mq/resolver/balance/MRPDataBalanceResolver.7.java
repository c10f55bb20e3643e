/*
 * Groups MRP require-supply mappings into planning cycles and then allocates purchase quotas
 * within each cycle. Mappings are bucketed by material plan and by period type (fixed, dynamic or
 * specified), and each bucket goes to the matching MRPUtil cycle routine; the purchase-quota
 * variants merge mappings into cycles themselves. Those variants then walk the merged groups in
 * ascending key order. When the batch policy is on, each group's quantity is recomputed from the
 * quota supply before allocation. Within one call, every step shares a single cache of match
 * results.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.QuotaAllocationUtil;
import kd.mmc.mrp.vo.DynamicCycleVo;

public class MRPDataBalanceResolver implements IEventResolver {

    /**
     * Used by executeCycleBatch; the purchase-quota methods take their context as a parameter
     * instead.
     */
    protected IMRPEnvProvider ctx;


    protected void dealPurQuotaDynamicCycles(IMRPEnvProvider ctx, List<DataBalanceTable.RSMapping> mappings,
                                             int dynamicperiod, List<DataBalanceTable.RSMapping> purQuotaRich) {
        // Sorting first means each mapping can only join a cycle opened by an earlier one, and
        // rsMappingMap keys are later walked in ascending order.
        MRPUtil.sortRsMappingsByRequireDate(mappings);
        // Holds match results for requireMatch, richMappingSupply and executePurQuotaAllocation
        // across the whole call.
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
        Map<Long, List<DataBalanceTable.RSMapping>> rsMappingMap = new TreeMap<>();
        List<DynamicCycleVo> dynamicCycleVos = new ArrayList<>(dynamicperiod);
        // 合并
        for (DataBalanceTable.RSMapping nxMapping : mappings) {
            // The pre-merge quantity is recorded only once, so a repeated call keeps the first
            // value.
            if (nxMapping.getBeforeMergedQty() == null)
                nxMapping.setBeforeMergedQty(nxMapping.getrQty());
            Date nxDate = new Date((Long) nxMapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));

            // The first mapping always opens a cycle without any matching.
            if (dynamicCycleVos.isEmpty()) {
                QuotaAllocationUtil.addNewDynamicVo(nxDate, rsMappingMap, dynamicCycleVos, nxMapping);
                continue;
            }
            // 检查未达到最大周期需求
            boolean isMatch = false;
            for (DynamicCycleVo dynamicCycleVo : dynamicCycleVos) {
                DataBalanceTable.RSMapping dsMapping = dynamicCycleVo.getRsMapping();
                Date mergeDate = new Date((Long) dsMapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
                // A cycle is skipped only when its count has reached dynamicperiod and its head
                // date differs from this mapping's date. For example, with dynamicperiod 2 and a
                // count of 2, a same-date mapping can still join, but a later date starts or finds
                // another cycle.
                if (!((dynamicCycleVo.getCount() >= dynamicperiod) && mergeDate.compareTo(nxDate) != 0)) {
                    if (QuotaAllocationUtil.requireMatch(ctx, dsMapping, nxMapping, cache)) {
                        // Only a new date uses up a slot in the cycle. Same-date mappings join
                        // without raising the count.
                        if (mergeDate.compareTo(nxDate) != 0)
                            dynamicCycleVo.setCount(dynamicCycleVo.getCount() + 1);
                        // Moves the mapping's working DATE onto the cycle head's origin date. The
                        // origin demand date is left unchanged, so later comparisons still use the
                        // true date.
                        nxMapping.getRequire().update(RequireField.DATE.getName(), mergeDate.getTime());
                        isMatch = true;
                        break;
                    }
                }
            }
            // No open, matching cycle accepted the mapping, so it heads a new one.
            if (!isMatch) {
                QuotaAllocationUtil.addNewDynamicVo(nxDate, rsMappingMap, dynamicCycleVos, nxMapping);
            }
        }

        // 采购配额定流批
        PlanModel planModel = ctx.getService(PlanModel.class);
        // Batch policy defaults to true when the plan has no value for it.
        boolean isbatchpolicy = planModel.getPlanDataByParam("isbatchpolicy", true);
        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            for (DataBalanceTable.RSMapping rsMapping : rsMappingListEntry.getValue()) {
                Map<Long, BigDecimal> supplierRatio = null;
                // A fresh map for each mapping, handed both to getSupplierRatio and to
                // executePurQuotaAllocation.
                Map<Long, Integer> leadDayMap = new HashMap<>(16);
                if (isbatchpolicy) {
                    // 配额可供量按批量
                    BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, rsMapping, purQuotaRich, cache);
                    // When the batch policy is off, supplierRatio stays null and the allocation
                    // receives it as null.
                    supplierRatio = getSupplierRatio(rsMapping.getRequire(), rQty, leadDayMap);
                    // Overwrites the mapping quantity with the quota-based supply; the original is
                    // kept in beforeMergedQty.
                    rsMapping.setrQty(rQty);
                }
                executePurQuotaAllocation(ctx, rsMapping, purQuotaRich, cache, supplierRatio, leadDayMap);
            }
        }
    }

    protected void dealPurQuotaFixedCycles(IMRPEnvProvider ctx, List<DataBalanceTable.RSMapping> mappings,
                                           int fixedperiod, List<DataBalanceTable.RSMapping> purQuotaRich) {
        MRPUtil.sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
        Map<Long, List<DataBalanceTable.RSMapping>> rsMappingMap = new TreeMap<>();
        // The window start is set only from the first mapping and afterwards only moves forward in
        // steps of fixedperiod.
        Date startdate = null;
        Date nxdate = null;
        Date endDate = null;
        for (DataBalanceTable.RSMapping nxmapping : mappings) {
            if (nxmapping.getBeforeMergedQty() == null)
                nxmapping.setBeforeMergedQty(nxmapping.getrQty());
            if (startdate == null) {
                startdate = new Date((Long) nxmapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
            }
            nxdate = new Date((Long) nxmapping.getRequire().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()));
            // For example, with fixedperiod 7, a start on day 1 and a mapping on day 16: the end
            // is day 8. The loop moves the window to days 8–15 and then 15–22, so the mapping
            // merges under day 15.
            endDate = MRPUtil.addDays(startdate, fixedperiod);
            while (nxdate.compareTo(endDate) >= 0) {
                startdate = MRPUtil.addDays(startdate, fixedperiod);
                endDate = MRPUtil.addDays(startdate, fixedperiod);
            }
            // After the loop nxdate is always before endDate, so only the start bound can fail
            // here. That happens when a mapping's origin date lies before the current window. Such
            // a mapping is merged under its own date instead.
            if (nxdate.compareTo(startdate) >= 0 && nxdate.compareTo(endDate) <= 0) {
                QuotaAllocationUtil.mergeCycleRsMapping(ctx, startdate, rsMappingMap, nxmapping, cache);
            } else {
                QuotaAllocationUtil.mergeCycleRsMapping(ctx, nxdate, rsMappingMap, nxmapping, cache);
            }
        }
        // 周期流批
        PlanModel planModel = ctx.getService(PlanModel.class);
        // Same batch-policy default and per-mapping allocation flow as in the dynamic-cycle
        // variant.
        boolean isbatchpolicy = planModel.getPlanDataByParam("isbatchpolicy", true);
        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            for (DataBalanceTable.RSMapping rsMapping : rsMappingListEntry.getValue()) {
                Map<Long, BigDecimal> supplierRatio = null;
                Map<Long, Integer> leadDayMap = new HashMap<>(16);
                if (isbatchpolicy) {
                    //配额可供量按批量流批
                    BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, rsMapping, purQuotaRich, cache);
                    supplierRatio = getSupplierRatio(rsMapping.getRequire(), rQty, leadDayMap);
                    rsMapping.setrQty(rQty);
                }
                executePurQuotaAllocation(ctx, rsMapping, purQuotaRich, cache, supplierRatio, leadDayMap);
            }
        }
    }

    /**
     * 初始化周期需求匹配
     */
    private void initCycleMappings(Map<Long, List<DataBalanceTable.RSMapping>> specialMappings, Map<Long,
            List<DataBalanceTable.RSMapping>> dynamicMappings, Map<Long, List<DataBalanceTable.RSMapping>> fixedMappings, DataBalanceTable.RSMapping mapping) {
        RequireRowData require = mapping.getRequire();
        // Missing period values convert to 0, which counts as "no such period".
        Integer fixedperiod = MRPUtil.convert(require.getValue(RequireField.FIXEDPERIOD.getName()), 0);
        Integer dynamicperiod = MRPUtil.convert(require.getValue(RequireField.DYNAMICCYCLE.getName()), 0);
        Long specialperiod = MRPUtil.convert(require.getValue(RequireField.SPECIFIEDPERIOD.getName()), 0L);
        Long materialPlanId = MRPUtil.convert(require.getValue(RequireField.__MATERIALPLAN__.getName()), 0L);
        // Mappings without a positive material plan id are not bucketed.
        if (materialPlanId != null && materialPlanId > 0) {
            // Only the first positive period is used, in the order fixed, dynamic, specified. A
            // mapping with none of them is not added to any bucket.
            if (fixedperiod > 0) {
                /* 固定周期 */
                addRSMapping(fixedMappings, materialPlanId, mapping);
            } else if (dynamicperiod > 0) {
                /* 动态周期 */
                addRSMapping(dynamicMappings, materialPlanId, mapping);
            } else if (specialperiod > 0) {
                /* 特定周期 */
                addRSMapping(specialMappings, materialPlanId, mapping);
            }
        }
    }

    /**
     * 需求周期匹配
     */
    private void executeCycleBatch(Map<Long, List<DataBalanceTable.RSMapping>> specialMappings,
                                   Map<Long, List<DataBalanceTable.RSMapping>> dynamicMappings, Map<Long,
            List<DataBalanceTable.RSMapping>> fixedMappings) {

        // Buckets run in the order specified, dynamic, fixed, and all of them use the shared ctx
        // field.
        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> specialentry : specialMappings.entrySet()) {
            List<DataBalanceTable.RSMapping> specialList = specialentry.getValue();
            // Buckets are created with at least one mapping, so get(0) has an element. The first
            // mapping's period applies to the whole bucket.
            RequireRowData require = specialList.get(0).getRequire();
            // A missing period becomes 0 before it is passed on.
            long specialperiod = require.getLong(RequireField.SPECIFIEDPERIOD.getName()) == null ? 0 : require
                    .getLong(RequireField.SPECIFIEDPERIOD.getName());
            MRPUtil.dealSpecialCycles(ctx, specialList, specialperiod);
        }
        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> dynamicentry : dynamicMappings.entrySet()) {
            List<DataBalanceTable.RSMapping> dynamicList = dynamicentry.getValue();
            RequireRowData require = dynamicList.get(0).getRequire();
            Integer dynamicperiod = require.getInteger(RequireField.DYNAMICCYCLE.getName()) == null ? 0 : require
                    .getInteger(RequireField.DYNAMICCYCLE.getName());
            MRPUtil.dealDynamicCycles(ctx, dynamicList, dynamicperiod);
        }

        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> fixedEntry : fixedMappings.entrySet()) {
            List<DataBalanceTable.RSMapping> fixedList = fixedEntry.getValue();
            RequireRowData require = fixedList.get(0).getRequire();
            Integer fixedperiod = require.getInteger(RequireField.FIXEDPERIOD.getName()) == null ? 0 : require
                    .getInteger(RequireField.FIXEDPERIOD.getName());
            // 固定周期、物料计划流批耗时点
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.executeCycleBatch-dealFixedCycles",
                    "executeCycleBatch-dealFixedCycles")) {
                MRPUtil.dealFixedCycles(ctx, fixedList, fixedperiod);
            }
        }
    }

    /**
     * Appends the mapping to its material plan's list, creating the list on first use, so each
     * list keeps the order in which mappings were added.
     */
    private void addRSMapping(Map<Long, List<DataBalanceTable.RSMapping>> map, long materialPlanId, DataBalanceTable.RSMapping mapping) {
        if (map.get(materialPlanId) == null) {
            List<DataBalanceTable.RSMapping> mappingList = new LinkedList<>();
            mappingList.add(mapping);
            map.put(materialPlanId, mappingList);
        } else {
            List<DataBalanceTable.RSMapping> mappingList = map.get(materialPlanId);
            mappingList.add(mapping);
        }

    }

}
