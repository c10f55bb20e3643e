/*
 * Requirements of inventory-planned materials with cycle batch policy ("C"), collected during a
 * balancing pass and merged per material plan afterwards: the requirement rows per material plan
 * id by cycle kind (fixed, dynamic, specified period), and, while one cycle bucket is balanced,
 * the requirements of each material plan grouped by planning organization (and plan scope), with
 * the surplus left on the supplies they matched.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;

public class CycleMergeStruct {

    private final Map<Long, List<Integer>> fixedRequires = new LinkedHashMap<>(2);

    private final Map<Long, List<Integer>> dynamicRequires = new LinkedHashMap<>(2);

    private final Map<Long, List<Integer>> specialRequires = new LinkedHashMap<>(2);

    private final Map<Long, Map<Integer, List<RequireRowData>>> requireByMpId = new HashMap<>(2);

    private final Map<Long, Map<Integer, Map<Integer, BigDecimal>>> supplyRemainQtyByMpId = new HashMap<>(2);

    /** 物料计划 + 需求分组键 -> 组号（组内首个需求行号） */
    private final Map<String, Integer> groupIdxs = new HashMap<>(2);

    public Map<Long, List<Integer>> getFixedRequires() {
        return fixedRequires;
    }

    public Map<Long, List<Integer>> getDynamicRequires() {
        return dynamicRequires;
    }

    public Map<Long, List<Integer>> getSpecialRequires() {
        return specialRequires;
    }

    /**
     * Adds a balanced requirement to its group and records the surplus of the supplies it matched.
     */
    public void addRequireByMpId(IMRPEnvProvider ctx, Long materialPlanId, RequireRowData require,
            Map<Integer, BigDecimal> supplyIdx2Qty) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        String groupKey = materialPlanId + "\u0001" + InvPlanUtil.getEmptyRequireKey(require, planModel.isEnablePlanScope());
        Integer group = groupIdxs.computeIfAbsent(groupKey, k -> require.getRowIdx());
        requireByMpId.computeIfAbsent(materialPlanId, k -> new LinkedHashMap<>(2))
                .computeIfAbsent(group, k -> new ArrayList<>(2)).add(require);
        supplyRemainQtyByMpId.computeIfAbsent(materialPlanId, k -> new LinkedHashMap<>(2))
                .computeIfAbsent(group, k -> new LinkedHashMap<>(2)).putAll(supplyIdx2Qty);
    }

    /**
     * 组号 -> 需求（可直接修改），没有时为null
     */
    public Map<Integer, List<RequireRowData>> getRequireByMpId(Long materialPlanId) {
        return requireByMpId.get(materialPlanId);
    }

    /**
     * 组号 -> (供应行号 -> 剩余量)（可直接修改）
     */
    public Map<Integer, Map<Integer, BigDecimal>> getSupplyRemainQtyByMpId(Long materialPlanId) {
        return supplyRemainQtyByMpId.computeIfAbsent(materialPlanId, k -> new LinkedHashMap<>(2));
    }

    public void clear() {
        fixedRequires.clear();
        dynamicRequires.clear();
        specialRequires.clear();
        requireByMpId.clear();
        supplyRemainQtyByMpId.clear();
        groupIdxs.clear();
    }
}
