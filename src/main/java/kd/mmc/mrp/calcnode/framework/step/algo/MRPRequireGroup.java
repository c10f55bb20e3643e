/*
 * Groups require row indexes whose members may exchange supplies, then redistributes the group's
 * pooled supply quantities. mergeRequire admits a require only if its occupied and usable supplies
 * are compatible with those of every member; addMergeRequire admits one without any check.
 * mergeFinish must run after all merges: it sums the members' occupied quantities per supply,
 * rewrites each member's entry in require2supplyQty, and hands out the pool member by member, own
 * organization first. The group stores only indexes, so the quantity maps passed in are the shared
 * state it reads and changes.
 */
package kd.mmc.mrp.calcnode.framework.step.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.calcnode.framework.step.comparator.SupplySortComparator;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * MRP的需求组合
 *
 */
public class MRPRequireGroup {
    /**
     * Holds the seed require first, then merged requires in the order they were added; mergeFinish
     * serves members in this order.
     */
    private final List<Integer> requires = new ArrayList<>(1);

    public MRPRequireGroup(int requireIdx) {
        this.requires.add(requireIdx);
    }

    /**
     * 尝试合并需求：组内各需求占用的供给都在被合并需求的可用供给内，
     * 且被合并需求占用的供给都在组内各需求的可用供给内时，才可合并。
     *
     * @param mergeRequireIdx        被合并的需求idx
     * @param require2supplyQty      当前MRP需求分配了哪些供应，占用量分别是多少
     * @param require2Supplys        当前MRP需求可用的供应集合
     * @return 是否已合并
     */
    public boolean mergeRequire(int mergeRequireIdx, Map<Integer, Map<Integer, BigDecimal>> require2supplyQty,
        Map<Integer, Set<Integer>> require2Supplys) {
        Map<Integer, BigDecimal> mergeOccupySupplys = require2supplyQty.getOrDefault(mergeRequireIdx, new HashMap<>(0));
        // A require with no entry counts as occupying nothing and being able to use nothing.
        Set<Integer> mergeRequireSupplys = require2Supplys.getOrDefault(mergeRequireIdx, new HashSet<>(0));

        // 判断是否可合并，双方占用的供给都须在对方的可用供给内
        boolean isMerge = true;
        for (Integer idx : requires) {
            Map<Integer, BigDecimal> occupySupplys = require2supplyQty.getOrDefault(idx, new HashMap<>(0));
            Set<Integer> requireSupplys = require2Supplys.getOrDefault(idx, new HashSet<>(0));
            // Example: a member occupies {3} and can use {3, 4}, and the candidate occupies {4}
            // and can use {3, 4}; both checks pass. If the candidate could use only {4}, supply 3
            // fails the first check.
            for (Integer sp : occupySupplys.keySet()) {
                // 有一个，在本组，不在被合并组，则不能合并
                if (!mergeRequireSupplys.contains(sp)) {
                    isMerge = false;
                    break;
                }
            }
            for (Integer sp : mergeOccupySupplys.keySet()) {
                // 有一个，在被合并组，不在本组，则不能合并
                if (!requireSupplys.contains(sp)) {
                    isMerge = false;
                    break;
                }
            }
            // The breaks above leave only the inner loops; this break stops checking further
            // members.
            if (!isMerge) {
                break;
            }
        }
        if (isMerge) {
            this.requires.add(mergeRequireIdx);
            return true;
        }
        return false;
    }

    /**
     * 合并目标需求，但不改变自身解
     */
    public void addMergeRequire(int mergeRequireIdx) {
        // The quantity maps are not examined, so compatibility is left to the caller.
        this.requires.add(mergeRequireIdx);
    }

    /**
     * 合并结束，修改自身解
     *
     * @param ctx                                MRP 入参上下文
     * @param require2supplyQty                  当前MRP需求分配了哪些供应，占用量分别是多少
     */
    public void mergeFinish(IMRPEnvProvider ctx, Map<Integer, Map<Integer, BigDecimal>> require2supplyQty) {
        // 从各需求上，提取所有供给量的解，组合
        Map<Integer, BigDecimal> occupySupplyQtyMap = new LinkedHashMap<>(2);
        // Builds the pooled quantity per supply and each member's total. A member with no entry in
        // require2supplyQty is skipped here and again below, so it stays without an entry.
        Map<Integer, BigDecimal> requireOccupySupply = new HashMap<>(requires.size());
        for (Integer idx : requires) {
            Map<Integer, BigDecimal> supplys = require2supplyQty.get(idx);
            if (supplys == null) {
                continue;
            }
            BigDecimal sumQty = BigDecimal.ZERO;
            for (Map.Entry<Integer, BigDecimal> entry : supplys.entrySet()) {
                BigDecimal qty = occupySupplyQtyMap.getOrDefault(entry.getKey(), BigDecimal.ZERO);
                qty = qty.add(entry.getValue());
                occupySupplyQtyMap.put(entry.getKey(), qty);
                sumQty = sumQty.add(entry.getValue());
            }
            requireOccupySupply.put(idx, sumQty);
        }

        // A supply that is fully used is removed from its organization's list, and the lists are
        // shared by all members, so later members no longer see it.
        Map<Long, List<Integer>> org2occupySupplys = getOrg2occupySupplys(ctx, occupySupplyQtyMap);
        // 从剩余的供给量里，各需求再竞争一次
        for (Integer idx : requires) {
            // 根据当前需求的组织优先进行分配
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx.intValue());
            Long org = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
            if (org <= 0) {
                org = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L);
            }
            BigDecimal rQty = requireOccupySupply.getOrDefault(idx, BigDecimal.ZERO);

            // 相同的供给，取剩余量和当前需求的占用量中的小值，分配给当前需求
            Map<Integer, BigDecimal> supplys = require2supplyQty.get(idx);
            if (supplys == null) {
                continue;
            }
            // The member's existing map object is cleared and refilled, so the caller sees the new
            // allocation in require2supplyQty.
            supplys.clear();

            List<List<Integer>> supplyList = new ArrayList<>(2);
            // 本组织的供给
            List<Integer> curOrgSupplys = org2occupySupplys.get(org);
            if (curOrgSupplys != null) {
                supplyList.add(curOrgSupplys);
            }
            // 其他组织的供给
            for (Map.Entry<Long, List<Integer>> entry : org2occupySupplys.entrySet()) {
                // 已经添加的组织不再额外处理
                if (org.equals(entry.getKey())) {
                    continue;
                }
                // Other organizations are added in HashMap iteration order, which is not defined.
                supplyList.add(entry.getValue());
            }
            // 遍历各组织的供给剩余解，如果当前需求还有量，则进行竞争
            for (List<Integer> occupySupplys : supplyList) {
                if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // 遍历器，方便移除元素
                Iterator<Integer> its = occupySupplys.listIterator();
                // Each supply gives min(remaining need, remaining pool). The pool equals the sum
                // of the members' totals, so with non-negative quantities each member gets back
                // its original total and only the supply mix changes. Example: require A of
                // organization 1 held 4 of supply s2 of organization 2, and B of organization 2
                // held 4 of s1 of organization 1; A now takes s1 and B takes s2.
                while (its.hasNext() && rQty.compareTo(BigDecimal.ZERO) > 0) {
                    Integer spIdx = its.next();
                    BigDecimal surplusQty = occupySupplyQtyMap.getOrDefault(spIdx, BigDecimal.ZERO);
                    if (surplusQty.compareTo(BigDecimal.ZERO) > 0) {
                        // 剩余量是否足够当前需求分配
                        if (rQty.compareTo(surplusQty) >= 0) {
                            // 当前需求用完该供给剩余量
                            supplys.put(spIdx, surplusQty);
                            rQty = rQty.subtract(surplusQty);
                            surplusQty = BigDecimal.ZERO;
                            // 该供给已全部分配，从剩余供给中删除
                            its.remove();
                        } else {
                            // 该供给剩余量有余
                            supplys.put(spIdx, rQty);
                            surplusQty = surplusQty.subtract(rQty);
                            rQty = BigDecimal.ZERO;
                        }
                        occupySupplyQtyMap.put(spIdx, surplusQty);
                    }
                }
            }
        }
    }

    private Map<Long, List<Integer>> getOrg2occupySupplys(IMRPEnvProvider ctx, Map<Integer, BigDecimal> occupySupplyQtyMap) {
        SupplySortComparator supplySortComparator = new SupplySortComparator(ctx);
        // 将供给按组织分开
        Map<Long, List<Integer>> org2occupySupplys = new HashMap<>(4);
        List<Integer> allSupplys = new ArrayList<>(occupySupplyQtyMap.keySet());
        // Sorting before grouping leaves each organization's list in comparator order; a supply
        // with no organization is grouped under 0.
        allSupplys.sort(supplySortComparator);
        for (Integer spIdx : allSupplys) {
            RowData supply = ctx.supplyDatas().fetchRow(spIdx.intValue());
            Long org = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()), 0L);
            List<Integer> occupySupplys = org2occupySupplys.computeIfAbsent(org, k -> new ArrayList<>(7));
            occupySupplys.add(spIdx);
        }
        return org2occupySupplys;
    }

}
