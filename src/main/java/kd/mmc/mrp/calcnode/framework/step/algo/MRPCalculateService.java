/*
 * Extends the base calculation with MRP matching and objective building. A supply matches a demand
 * only when its key equals the key of the demand's resolved require row, or of one of that row's
 * follow-on require rows. It also builds the ordered 0/1 linear objective functions for the
 * allocation model. Rows are fetched from the environment's supply and require tables, using
 * supply ids and demand ids directly as row indexes. Both matching and objective building resolve
 * requires the same way: getRequireIdxByData maps a supply material to a require index, and
 * getAllRequireIdxs adds that index's follow-on requires.
 */
package kd.mmc.mrp.calcnode.framework.step.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.calcnode.framework.step.algo.MaterialAllocationLinear.DemandData;
import kd.mmc.mrp.calcnode.framework.step.algo.MaterialAllocationLinear.SupplyData;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;

/**
 * MRP的计算服务，覆盖基础计算服务的方法
 *
 */
public class MRPCalculateService extends CalculateService {
    private final IMRPEnvProvider ctx;

    public MRPCalculateService(IMRPEnvProvider ctx, Map<Integer, Set<Integer>> require2Supplys) {
        this.ctx = ctx;
    }

    @Override
    public double calculateMatchedQuantity(SupplyData supply, DemandData demand) {
        // The supply id is used as the row index into the environment's supply table; a pair that
        // does not match gets 0 instead of the ratio-based quantity.
        RowData supplyData = ctx.supplyDatas().fetchRow((supply.getId()).intValue());
        boolean isMatch = isMatchSupply(demand, supplyData, supply.getMaterial());
        return isMatch ? super.calculateMatchedQuantity(supply, demand) : 0D;
    }

    /**
     * 供需是否匹配
     *
     * @return true=匹配，false=不匹配
     */
    public boolean isMatchSupply(DemandData demand, RowData supplyData, String mid) {
        return isMatchSupply(demand, supplyData, mid, false);
    }

    /**
     * 供需是否匹配, isSelfOrgSp 是否使用供应组织作为匹配
     *
     * @return true=匹配，false=不匹配
     */
    public boolean isMatchSupply(DemandData demand, RowData supplyData, String mid, boolean isSelfOrgSp) {
        // With isSelfOrgSp, the supply organization unit is compared as a string on both sides;
        // otherwise both keys come from MRPSupplyOptService's demand-group key functions.
        String supplyKey = isSelfOrgSp
            ? String.valueOf((Object) supplyData.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()))
            : MRPSupplyOptService.getSupplyKeyByDemandGroup(ctx, supplyData);
        // A null index means the demand has a material map that lacks this material, so there is
        // no match.
        Integer requireIdx = getRequireIdxByData(mid, demand);
        if (requireIdx != null) {
            List<Integer> list = getAllRequireIdxs(demand, requireIdx);
            for (Integer idx : list) {
                RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx.intValue());
                String requireKey = isSelfOrgSp
                    ? String.valueOf((Object) requireRowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()))
                    : MRPSupplyOptService.getRequireKeyByDemandGroup(ctx, requireRowData);
                // Returns true as soon as the resolved require or any of its follow-on requires
                // has the same key.
                if (supplyKey.equals(requireKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<LinearObjectiveFunction> getPriorityObjectives(List<DemandData> demandDataList,
        List<SupplyData> supplyDataList, Map<String, Integer> key2objIdx, int objSize) {
        // Objectives come back in this order: same organization as the resolved require itself,
        // same organization as a follow-on require, one per configured supply priority, then one
        // per distinct require date in ascending order. Every coefficient over the objSize
        // variables is 0 or 1.
        List<LinearObjectiveFunction> priorityObjectives = new ArrayList<>(10);

        // 创建一个目标，优先级最高，本组织>本组织替代>其他组织>其他组织替代
        double[] firstObjCoefficients = new double[objSize];
        double[] secondObjCoefficients = new double[objSize];
        // 供需分配的 各供给优先级的目标函数
        int[] prioritys = ctx.getSupplyPrioritys();
        List<double[]> spPriorityObjs = new ArrayList<>(prioritys.length);
        Map<Integer, Integer> priority2idx = new HashMap<>(prioritys.length);
        for (int i = 0; i < prioritys.length; i++) {
            double[] coefficients = new double[objSize];
            spPriorityObjs.add(coefficients);
            // A duplicated priority value keeps only its last index, so for priorities [1, 1] the
            // first vector stays all zero.
            priority2idx.put(prioritys[i], i);
        }
        // 同一优先级下，需求日期相同的优先分配 新增目标函数
        boolean enableSplitOptByRequireDate = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.ENABLE_SPLIT_REPLACE_OPT_BY_REQUIRE_DATE), Boolean.FALSE);
        // When the date option is off this list stays empty, so no date objectives are built and
        // every reqDate2idx lookup below returns null.
        List<Long> sortRequireDates = new ArrayList<>(0);
        Long planDate = ctx.getPlanDate().getTime();
        if (enableSplitOptByRequireDate) {
            Set<Long> sortRequireDateSet = new HashSet<>(8);
            for (DemandData demandData : demandDataList) { // 收集各需求的需求日期
                Long requireDate = getRequireDate(demandData, planDate);
                sortRequireDateSet.add(requireDate);
            }
            sortRequireDates = new ArrayList<>(sortRequireDateSet);
        }
        // 排序需求日期
        sortRequireDates.sort(Comparator.naturalOrder());
        List<double[]> reqDateObjs = new ArrayList<>(sortRequireDates.size());
        Map<Long, Integer> reqDate2idx = new HashMap<>(sortRequireDates.size());
        for (int i = 0; i < sortRequireDates.size(); i++) {
            double[] coefficients = new double[objSize];
            reqDateObjs.add(coefficients);
            reqDate2idx.put(sortRequireDates.get(i), i);
        }

        for (DemandData demandData : demandDataList) {
            Long requireDate = getRequireDate(demandData, planDate);
            for (SupplyData supply : supplyDataList) {
                String key = String.format("", demandData.getId(), supply.getMaterial(),
                    supply.getId());
                // Pairs with no variable index in key2objIdx have no decision variable and are
                // skipped, as are demands whose material map lacks the supply material.
                Integer idx = key2objIdx.get(key);
                if (idx == null) {
                    continue;
                }
                Integer requireIdx = getRequireIdxByData(supply, demandData);
                if (requireIdx == null) {
                    continue;
                }
                RowData supplyData = ctx.supplyDatas().fetchRow((supply.getId()).intValue());
                // A missing supply organization converts to 0.
                Long supplyOrg = MRPUtil.convert(supplyData.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()), 0L);

                List<Integer> list = getAllRequireIdxs(demandData, requireIdx);
                for (Integer rIdx : list) {
                    RequireRowData requireRowData = ctx.requireDatas().fetchRow(rIdx.intValue());
                    Long requireOrg = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
                    // A require row without a positive supply organization falls back to its
                    // production organization.
                    if (requireOrg <= 0) {
                        requireOrg = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L);
                    }
                    // 是同组织
                    if (supplyOrg.equals(requireOrg)) {
                        // 是自己本身
                        if (rIdx.equals(requireIdx)) {
                            // Example: resolved require 5 with follow-ons [7, 9], all in the
                            // supply's organization. Row 5 sets this variable's first-objective
                            // coefficient, and rows 7 and 9 set its second-objective coefficient.
                            firstObjCoefficients[idx] = 1;
                        } else {
                            secondObjCoefficients[idx] = 1;
                        }
                    }
                }
                // 供给优先级的目标函数
                Integer p = MRPUtil.convert(supplyData.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()), -1);
                // A supply with no priority level gets -1, which counts only if -1 is one of the
                // configured priorities.
                Integer i = priority2idx.get(p);
                if (i != null && spPriorityObjs.size() > i) {
                    double[] coefficients = spPriorityObjs.get(i);
                    coefficients[idx] = 1;
                }
                // 需求日期优先的目标函数
                i = reqDate2idx.get(requireDate);
                // The date comes from the demand's own row, not from the resolved require index.
                if (i != null && reqDateObjs.size() > i) {
                    double[] coefficients = reqDateObjs.get(i);
                    coefficients[idx] = 1;
                }

            }
        }

        // Passing false lets the vector use the coefficient array without copying it.
        LinearObjectiveFunction firstPriorityFunc =
            new LinearObjectiveFunction(new ArrayRealVector(firstObjCoefficients, false), 0);
        LinearObjectiveFunction secondPriorityFunc =
            new LinearObjectiveFunction(new ArrayRealVector(secondObjCoefficients, false), 0);
        priorityObjectives.add(firstPriorityFunc);
        priorityObjectives.add(secondPriorityFunc);
        for (double[] coefficients : spPriorityObjs) {
            priorityObjectives.add(new LinearObjectiveFunction(new ArrayRealVector(coefficients, false), 0));
        }
        for (double[] coefficients : reqDateObjs) {
            priorityObjectives.add(new LinearObjectiveFunction(new ArrayRealVector(coefficients, false), 0));
        }
        return priorityObjectives;
    }

    /**
     * 获取需求日期
     */
    private Long getRequireDate(DemandData demand, Long planDate) {
        // The demand id is used as the require row index, and a missing date falls back to the
        // plan date.
        RequireRowData requireRowData = ctx.requireDatas().fetchRow(demand.getId().intValue());
        return MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.DATE.getName()), planDate);
    }

    /**
     * 根据供给的物料ID获取需求中对应物料的需求idx
     */
    public Integer getRequireIdxByData(SupplyData supply, DemandData demand) {
        return getRequireIdxByData(supply.getMaterial(), demand);
    }

    /**
     * 根据物料ID获取需求中对应物料的需求idx，无物料映射时取需求自身idx
     */
    public Integer getRequireIdxByData(String mid, DemandData demand) {
        // An empty material map means the demand is its own require row; otherwise the material is
        // looked up and may yield null.
        return demand.getMaterial2Id().isEmpty() ? demand.getId() : demand.getMaterial2Id().get(mid);
    }

    /**
     * 获取需求idx及其后续需求idx，即所有需求idx
     */
    public List<Integer> getAllRequireIdxs(DemandData demand, Integer requireIdx) {
        // Example: requireIdx 5 with next requires {5: [7, 9]} gives [5, 7, 9]; with no entry for
        // 5 it gives [5].
        List<Integer> nexts = demand.getNextRequires().getOrDefault(requireIdx, new ArrayList<>(0));
        List<Integer> list = new ArrayList<>(1 + nexts.size());
        list.add(requireIdx);
        list.addAll(nexts);
        return list;
    }

    /**
     * 判断两个 BigDecimal 是否在精度上相等
     *
     * @param bd1          第一个 BigDecimal
     * @param bd2          第二个 BigDecimal
     * @param precision    精度
     * @param roundingMode 舍入模式
     * @return 如果在精度上相等则返回 true，否则返回 false
     */
    public static boolean areAlmostEqual(BigDecimal bd1, BigDecimal bd2, int precision, RoundingMode roundingMode) {
        // 计算精度对应的容差值
        BigDecimal tolerance = BigDecimal.ONE.scaleByPowerOfTen(-precision);
        // 计算两个数的差值的绝对值
        bd1 = bd1.setScale(precision, roundingMode);
        // Both values are rounded to precision places first, then compared against a tolerance of
        // one unit at that scale, so neighbouring rounded values count as equal. With precision 2
        // and HALF_UP, 1.004 and 1.014 become 1.00 and 1.01, differ by 0.01 and return true, while
        // 1.00 and 1.02 return false.
        bd2 = bd2.setScale(precision, roundingMode);
        BigDecimal difference = bd1.subtract(bd2).abs();
        // 比较差值与容差是否小于等于容差
        return difference.compareTo(tolerance) <= 0;
    }

}
