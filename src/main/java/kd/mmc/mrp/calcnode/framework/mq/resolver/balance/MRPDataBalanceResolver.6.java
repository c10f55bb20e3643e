/*
 * Splits purchase requirements among suppliers by quota during MRP data balancing, then lets
 * lot-size policies split the resulting orders. executeCyclePurQuotaAllocation groups mappings by
 * period type and passes each group to a cycle handler. dealPurQuotaSpecialCycles merges mappings
 * into specified-period buckets and feeds each merged mapping to executePurQuotaAllocation. That
 * method either spreads a given supplier-to-quantity map over a mapping and its children, or calls
 * getSupplierRatio repeatedly and stamps order ids, numbers, suppliers and lead days. Remainders
 * are cloned onto the context's unvisited-mappings queue or into purQuotaRich for later passes,
 * and one cache map is passed to every helper.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import kd.bos.id.ID;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.QuotaAllocationUtil;
import kd.mmc.mrp.vo.MergeCycleVo;

/**
 * Event resolver whose quota methods use both a ctx argument and the ctx field, so the field must
 * be set before exeBatchByPolicy or executeCyclePurQuotaAllocation runs.
 */
public class MRPDataBalanceResolver implements IEventResolver {


    /**
     * Read by exeBatchByPolicy and executeCyclePurQuotaAllocation; this class never assigns it.
     */
    protected IMRPEnvProvider ctx;

    /**
     * orgiRatio selects the path: null means the quantity comes from richMappingSupply and
     * suppliers from getSupplierRatio; non-empty means those supplier quantities are spread over
     * the mapping and its children; empty means only the lot-size split runs. leadDayMap gives
     * each supplier's lead day, defaulting to 0.
     */
    protected void executePurQuotaAllocation(IMRPEnvProvider ctx, DataBalanceTable.RSMapping mapping, List<DataBalanceTable.RSMapping> purQuotaRich, Map<Integer, Boolean> cache, Map<Long, BigDecimal> orgiRatio, Map<Long, Integer> leadDayMap) {
        RequireRowData require = mapping.getRequire();
        PlanModel planModel = (PlanModel) ctx.getService(PlanModel.class);
        String batchpolicy = require.getString(DefaultField.RequireField.BATCHPOLICY.getName());
        boolean isbatchpolicy = (Boolean) planModel.getPlanDataByParam("isbatchpolicy", true);
        // With a given ratio the caller has already set rQty (dealPurQuotaSpecialCycles does so
        // just before the call); otherwise it is computed here against purQuotaRich.
        BigDecimal rQty = orgiRatio != null ? mapping.getrQty() : QuotaAllocationUtil.richMappingSupply(ctx, mapping, purQuotaRich, cache);
        // Zero or negative requirement: no supplier is assigned and no lot-size split is done.
        if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        if (orgiRatio != null && !orgiRatio.isEmpty()) {
            // 将父订单放入列表，方便订单拆分操作
            List<DataBalanceTable.RSMapping> mappingList = new ArrayList<>(mapping.getChildMappings() != null ? mapping.getChildMappings().size() + 1 : 1);
            mappingList.add(mapping);
            if (mapping.getChildMappings() != null) mappingList.addAll(mapping.getChildMappings());
            List<DataBalanceTable.RSMapping> parentMappings = new ArrayList<>(4);
            int i = 0;

            //针对每个供应商按照占比分配需求
            for (Map.Entry<Long, BigDecimal> entry : orgiRatio.entrySet()) {
                Long supplier = entry.getKey();
                Integer leadDay = leadDayMap.getOrDefault(supplier, 0);
                BigDecimal qty = entry.getValue();
                //需求已分配完，当前供应商只生成等待补货的空需求
                if (i >= mappingList.size()) {
                    DataBalanceTable.RSMapping clone = QuotaAllocationUtil.createRichEmptyRequire(ctx, mapping, qty, supplier, true, leadDay);
                    parentMappings.add(clone);
                    continue;
                }
                //给父订单赋值
                DataBalanceTable.RSMapping newRsMapping = mappingList.get(i);
                DataBalanceTable.RSMapping orgiMapping = newRsMapping;
                parentMappings.add(orgiMapping);
                newRsMapping.setGenPlanOrder(true);
                newRsMapping.setCreateDepentRequire(true);
                newRsMapping.setrQty(qty);
                List<DataBalanceTable.RSMapping> childs = new LinkedList<>();
                newRsMapping.setChildMappings(childs);

                //如果供应商汇总需求大于单个原始订单，则需要尝试合并订单
                while (i < mappingList.size() && qty.compareTo(mappingList.get(i).getBeforeMergedQty()) >= 0) {
                    newRsMapping = mappingList.get(i); //取出对应的子订单
                    BigDecimal mergeQty = newRsMapping.getBeforeMergedQty();
                    newRsMapping.getRequire().update(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(), supplier); //给订单指定供应商
                    newRsMapping.getRequire().update(DefaultField.RequireField.SUPLEADDAY.getName(), leadDay); //给订单指定供应提前期
                    if (newRsMapping != orgiMapping) {
                        newRsMapping.setrQty(mergeQty);
                        childs.add(newRsMapping);// 子订单挂载到父订单上
                    }
                    qty = qty.subtract(mergeQty);
                    i++;
                }
                //当前供应商不新增新需求，只补货，挂载到订单上等待后续处理
                if (i >= mappingList.size()) {
                    if (qty.compareTo(BigDecimal.ZERO) > 0) {
                        DataBalanceTable.RSMapping clone = QuotaAllocationUtil.createRichEmptyRequire(ctx, mapping, qty, supplier, false, leadDay);
                        childs.add(clone);
                    }
                } else {
                    // The supplier covers only part of this mapping. In the example, A has 10 left
                    // against 20: the mapping keeps 10 and a clone carries the other 10.
                    newRsMapping = mappingList.get(i);
                    BigDecimal mergeQty = newRsMapping.getBeforeMergedQty();
                    //当前订单产生新需求，该部分作为新的订单加入到队列中等待后续处理
                    if (qty.compareTo(BigDecimal.ZERO) > 0) {
                        DataBalanceTable.RSMapping clone = newRsMapping.clone();
                        clone.setGenPlanOrder(false);
                        clone.setCreateDepentRequire(false);
                        clone.setBeforeMergedQty(mergeQty.subtract(qty));
                        // The uncovered rest is queued as a new unvisited mapping with plan-order
                        // and dependent-require generation turned off.
                        ctx.calcBalanceDetails().getUnVisitedMappings().add(clone);
                        newRsMapping.setBeforeMergedQty(qty);
                        newRsMapping.getRequire().update(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(), supplier); //给订单指定供应商
                        newRsMapping.getRequire().update(DefaultField.RequireField.SUPLEADDAY.getName(), leadDay); //给订单指定供应提前期
                        newRsMapping.setSupplys(new ArrayList<>(0));
                        if (newRsMapping != orgiMapping) {
                            newRsMapping.setrQty(qty);
                            childs.add(newRsMapping);
                        }
                        // The next supplier starts on the remainder clone and not on the portion
                        // already given to this supplier.
                        mappingList.set(i, clone);
                    }
                }
            }

            //对每个父订单按照批量策略拆分订单
            if ("A".equals(batchpolicy) || "C".equals(batchpolicy)) {
                for (DataBalanceTable.RSMapping parent : parentMappings) {
                    try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByDirectLotPolicy", "splitOrdersByDirectLotPolicy")) {
                        MRPUtil.splitOrdersByDirectLotPolicy(ctx, parent, cache);
                    }
                }
            } else if ("B".equals(batchpolicy)) {
                for (DataBalanceTable.RSMapping parent : parentMappings) {
                    try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByFixedLotPolicy", "splitOrdersByFixedLotPolicy")) {
                        MRPUtil.splitOrdersByFixedLotPolicy(ctx, parent, cache);
                    }
                }
            }

            return;
        }

        // Empty ratio: no supplier split, only the lot-size split on the mapping itself.
        if (orgiRatio != null) {
            exeBatchByPolicy(batchpolicy, mapping, cache);
            return;
        }

        // origQty counts down while suppliers are requested. rQty keeps the full requirement for
        // the assignment phase below.
        BigDecimal origQty = rQty;
        List<Map<Long, BigDecimal>> sypplierList = new ArrayList<>(2);
        int size = 0;
        List<DataBalanceTable.RSMapping> list = new ArrayList<>(16);

        // Ends only when the returned quantities bring origQty to zero or below, or on the break
        // and return inside.
        while (origQty.compareTo(BigDecimal.ZERO) > 0) {
            Map<Long, BigDecimal> supplierRatio = this.getSupplierRatio(require, origQty, leadDayMap);
            //如果没有供应商，但是启用了批量策略，则停止分配
            if (supplierRatio.isEmpty() && isbatchpolicy) {
                break;
            }
            //若无供应商供货，当次供货量为当次所有需求量
            if (supplierRatio.isEmpty()) {
                // Without a supplier and without children there is nothing to assign. Otherwise
                // supplier key 0L takes the whole remaining quantity.
                if (!QuotaAllocationUtil.isHaveChild(mapping, false)) {
                    return;
                }
                supplierRatio.put(0L, origQty);
            }

            //用需求量存储每个供应商创建订单数量
            for (Map.Entry<Long, BigDecimal> entry : supplierRatio.entrySet()) {
                // The first entry reuses mapping itself. Later entries are clones with empty
                // supplies, queued as unvisited. list keeps the same order that idx follows below.
                boolean isFirst = size == 0;
                DataBalanceTable.RSMapping newRsMapping = mapping;
                if (!isFirst) {
                    newRsMapping = mapping.clone();
                    newRsMapping.setSupplys(new ArrayList<>());
                    ctx.calcBalanceDetails().getUnVisitedMappings().add(newRsMapping);
                }
                newRsMapping.setrQty(entry.getValue());
                newRsMapping.setCalDetail(false); // 不计算需求明细
                list.add(newRsMapping);
                origQty = origQty.subtract(entry.getValue());
                size++;
            }
            sypplierList.add(supplierRatio);
        }

        //为每个供应商分配订单号并设置供应商
        if (size > 0) {
            Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            long[] poIds = ID.genLongIds(size);
            // When getGenBatch() is 0 or less, all order numbers are made up front. Otherwise one
            // number is made per entry inside the loop, and the empty array is never indexed.
            String[] poNums = ctx.getGenBatch() <= 0 ? MRPUtil.genBatchPONum(ctx, String.valueOf(reqOrg), size) : new String[0];
            int idx = 0;

            // Iterates the ratios in the order they were gathered, so idx matches list and poIds.
            for (Map<Long, BigDecimal> supplierRatio : sypplierList) {
                for (Map.Entry<Long, BigDecimal> entry : supplierRatio.entrySet()) {
                    Long supplier = entry.getKey();
                    BigDecimal qty = entry.getValue();
                    Integer leadDay = leadDayMap.getOrDefault(supplier, 0);
                    Long poId = poIds[idx];
                    String poNum = ctx.getGenBatch() <= 0 ? poNums[idx] : MRPUtil.genPONum(ctx, String.valueOf(reqOrg));

                    // rQty is the requirement not yet covered. Example: rQty 100, A 60, B 50. A
                    // leaves rQty at 40; B covers it, and its 10 surplus becomes a rich mapping.
                    if (qty.compareTo(rQty) >= 0) {
                        qty = qty.subtract(rQty);
                        if (rQty.compareTo(BigDecimal.ZERO) > 0) {
                            // Children move to this supplier's order and are detached, so a later
                            // supplier cannot take them again.
                            if (QuotaAllocationUtil.isHaveChild(mapping, false)) { //判断是否有子需求
                                for (DataBalanceTable.RSMapping child : mapping.getChildMappings()) {
                                    QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(child, supplier, poId, poNum, false, leadDay);
                                }
                                mapping.getChildMappings().clear();
                            }

                            // The merged quantity is cloned under this supplier and queued. It is
                            // then zeroed so no later supplier reassigns it.
                            if (QuotaAllocationUtil.checkMergeQtyUpZero(mapping)) { //判断合并数量大于0
                                DataBalanceTable.RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                                QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(newnxMapping, supplier, poId, poNum, false, leadDay);
                                ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                                mapping.setBeforeMergedQty(BigDecimal.ZERO);
                            }
                        }

                        // Supplier quantity beyond the requirement goes into purQuotaRich as a
                        // childless clone. Its BATCHPOLICYRICHDATE is copied from DATE.
                        if (qty.compareTo(BigDecimal.ZERO) > 0) { //产生新需求
                            DataBalanceTable.RSMapping richMapping = mapping.clone();
                            richMapping.setSupplys(new ArrayList<>());
                            richMapping.setChildMappings(null);
                            richMapping.setrQty(qty);
                            QuotaAllocationUtil.setSupplierRSMapping(richMapping, supplier, poId, poNum, leadDay);
                            richMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(), richMapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
                            purQuotaRich.add(richMapping);
                        }
                        // Every later supplier sees zero requirement, so its whole quantity takes
                        // the surplus path.
                        rQty = BigDecimal.ZERO;
                    } else {
                        rQty = rQty.subtract(qty);
                        if (QuotaAllocationUtil.isHaveChild(mapping, true)) { //当前mapping是否有子需求
                            //判断是否合并需求
                            if (QuotaAllocationUtil.checkMergeQtyUpZero(mapping) && qty.compareTo(mapping.getBeforeMergedQty()) >= 0) {
                                qty = qty.subtract(mapping.getBeforeMergedQty());
                                DataBalanceTable.RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                                QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(newnxMapping, supplier, poId, poNum, false, leadDay);
                                ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                                mapping.setBeforeMergedQty(BigDecimal.ZERO);
                                QuotaAllocationUtil.setSupplierChildMappings(ctx, mapping, qty, supplier, poId, poNum, leadDay);
                            } else {
                                // The supplier's share is carved out of the merged quantity and
                                // queued as a detail-only clone, created with flag true.
                                mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(qty));
                                DataBalanceTable.RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(qty);
                                QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(newnxMapping, supplier, poId, poNum, true, leadDay);
                                ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                            }
                        } else if (QuotaAllocationUtil.isHaveChild(mapping, false)) { //当前mapping非合并需求
                            //先处理设置子需求，同时产生对应的子需求
                            QuotaAllocationUtil.setSupplierChildMappings(ctx, mapping, qty, supplier, poId, poNum, leadDay);
                        } else { //当前是拆分需求
                            // Split requirement: mapping keeps the uncovered rest, and the
                            // supplier's share is queued as a clone.
                            mapping.setBeforeMergedQty(rQty);
                            DataBalanceTable.RSMapping splitMapping = mapping.clone();
                            splitMapping.setrQty(qty);
                            QuotaAllocationUtil.setSupplierAndOnlyDetailRSMapping(splitMapping, supplier, poId, poNum, true, leadDay);
                            ctx.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        }
                    }

                    // Stamped for every entry whichever branch ran, so each created order carries
                    // its supplier, id and number.
                    QuotaAllocationUtil.setSupplierRSMapping(list.get(idx), supplier, poId, poNum, leadDay);
                    idx++;
                }
            }
        } else { //无供应商供货
            // Reached when batch policy is on and the first getSupplierRatio call returned no
            // supplier.
            exeBatchByPolicy(batchpolicy, mapping, cache);
        }
    }

    /**
     * Policy codes A and C go to splitOrdersByDirectLotPolicy, B to splitOrdersByFixedLotPolicy,
     * and any other code does nothing. Uses the ctx field, not a parameter.
     */
    private void exeBatchByPolicy(String batchpolicy, DataBalanceTable.RSMapping mapping, Map<Integer, Boolean> cache) {
        if ("A".equals(batchpolicy) || "C".equals(batchpolicy)) {
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByDirectLotPolicy", "splitOrdersByDirectLotPolicy")) {
                MRPUtil.splitOrdersByDirectLotPolicy(ctx, mapping, cache);
            }
        } else if ("B".equals(batchpolicy)) {
            try (TraceSpan ts = Tracer.create("MRPDataBalanceResolver.splitOrdersByFixedLotPolicy", "splitOrdersByFixedLotPolicy")) {
                MRPUtil.splitOrdersByFixedLotPolicy(ctx, mapping, cache);
            }
        }
    }

    /**
     * Each group's list must be non-empty: its period is read from the first mapping's require,
     * and 0 is used when the value is missing.
     */
    protected void executeCyclePurQuotaAllocation(Map<Long, List<DataBalanceTable.RSMapping>> specialMappings,
                                                  Map<Long, List<DataBalanceTable.RSMapping>> dynamicMappings,
                                                  Map<Long, List<DataBalanceTable.RSMapping>> fixedMappings,
                                                  List<DataBalanceTable.RSMapping> purQuotaRich) {
        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> specialentry : specialMappings.entrySet()) {
            List<DataBalanceTable.RSMapping> specialList = specialentry.getValue();
            RequireRowData require = specialList.get(0).getRequire();
            long specialperiod = (Long) MRPUtil.convert(require.getValue(DefaultField.RequireField.SPECIFIEDPERIOD.getName()), 0L);
            dealPurQuotaSpecialCycles(ctx, specialList, specialperiod, purQuotaRich);
        }

        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> dynamicentry : dynamicMappings.entrySet()) {
            List<DataBalanceTable.RSMapping> dynamicList = dynamicentry.getValue();
            RequireRowData require = dynamicList.get(0).getRequire();
            int dynamicperiod = (Integer) MRPUtil.convert(require.getValue(DefaultField.RequireField.DYNAMICCYCLE.getName()), 0);
            dealPurQuotaDynamicCycles(ctx, dynamicList, dynamicperiod, purQuotaRich);
        }

        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> fixedEntry : fixedMappings.entrySet()) {
            List<DataBalanceTable.RSMapping> fixedList = fixedEntry.getValue();
            RequireRowData require = fixedList.get(0).getRequire();
            int fixedperiod = (Integer) MRPUtil.convert(require.getValue(DefaultField.RequireField.FIXEDPERIOD.getName()), 0);
            dealPurQuotaFixedCycles(ctx, fixedList, fixedperiod, purQuotaRich);
        }
    }

    protected void dealPurQuotaSpecialCycles(IMRPEnvProvider ctx, List<DataBalanceTable.RSMapping> mappings, long specialperiod, List<DataBalanceTable.RSMapping> purQuotaRich) {
        // Sorting lets the cycles be walked forward once over all mappings.
        MRPUtil.sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
        // Example: cycles days 1–10 (merge day 1) and 11–20 (merge day 11). A demand on day 15
        // merges on day 11; one on day 25 stays on day 25.
        List<MergeCycleVo> cycleList = MRPUtil.getMergeCycleVos(ctx, specialperiod);
        Iterator<MergeCycleVo> cycleIts = cycleList.iterator();
        // A TreeMap, so merged groups are allocated in ascending key order.
        Map<Long, List<DataBalanceTable.RSMapping>> rsMappingMap = new TreeMap<>();
        MergeCycleVo cycleVo = null;
        if (!cycleList.isEmpty()) {
            cycleVo = cycleIts.next();
        }
        for (DataBalanceTable.RSMapping nxmapping : mappings) {
            // The pre-merge quantity starts at the mapping's own quantity, which allocation later
            // uses to split merged orders.
            if (nxmapping.getBeforeMergedQty() == null) {
                nxmapping.setBeforeMergedQty(nxmapping.getrQty());
            }
            // The origin demand date must be stored as a Long of epoch milliseconds, or this cast
            // fails.
            Date nxDate = new Date((Long) nxmapping.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
            boolean isMerge = true;
            // Moves to later cycles until one ends on or after the demand date. Past the last
            // cycle the mapping merges on its own date.
            while (cycleVo != null && nxDate.compareTo(cycleVo.getEndDate()) > 0) {
                if (!cycleIts.hasNext()) {
                    QuotaAllocationUtil.mergeCycleRsMapping(ctx, nxDate, rsMappingMap, nxmapping, cache);
                    isMerge = false;
                    break;
                }
                cycleVo = cycleIts.next();
            }
            if (isMerge) {
                // No cycle, or the date falls before the current cycle starts: the mapping merges
                // on its own date.
                if (cycleVo == null || nxDate.compareTo(cycleVo.getStartDate()) < 0 || nxDate.compareTo(cycleVo.getEndDate()) > 0) {
                    QuotaAllocationUtil.mergeCycleRsMapping(ctx, nxDate, rsMappingMap, nxmapping, cache);
                } else {
                    QuotaAllocationUtil.mergeCycleRsMapping(ctx, cycleVo.getMergeDate(), rsMappingMap, nxmapping, cache);
                }
            }
        }
        PlanModel planModel = (PlanModel) ctx.getService(PlanModel.class);
        boolean isbatchpolicy = (Boolean) planModel.getPlanDataByParam("isbatchpolicy", true);
        for (Map.Entry<Long, List<DataBalanceTable.RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            for (DataBalanceTable.RSMapping rsMapping : rsMappingListEntry.getValue()) {
                RequireRowData require = rsMapping.getRequire();
                Map<Long, BigDecimal> supplierRatio = null;
                Map<Long, Integer> leadDayMap = new HashMap<>(16);
                // With batch policy on, the ratio is computed here and rQty is stored, so
                // allocation takes the given-ratio path. Otherwise the null ratio lets allocation
                // compute both itself.
                if (isbatchpolicy) {
                    BigDecimal rQty = QuotaAllocationUtil.richMappingSupply(ctx, rsMapping, purQuotaRich, cache);
                    supplierRatio = this.getSupplierRatio(require, rQty, leadDayMap);
                    rsMapping.setrQty(rQty);
                }
                executePurQuotaAllocation(ctx, rsMapping, purQuotaRich, cache, supplierRatio, leadDayMap);
            }
        }
    }

}
