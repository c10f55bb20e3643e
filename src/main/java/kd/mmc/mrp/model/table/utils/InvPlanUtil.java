/*
 * Helpers for inventory planning (reorder point, max/min inventory). The "empty" requirement of a
 * material, organization (and plan scope) is the water-level requirement the balance uses to
 * keep the inventory of the material at its level; its key is what ordinary requirements of the
 * same material and supplying organization find it by. Requirements an inventory plan creates are
 * marked __INVLEVEL_REQUIRE__. Supply rows a round creates (plan orders, collaborative supplies)
 * are told apart by their data model name.
 */
package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.mmc.mrp.calcnode.framework.step.algo.MRPSupplyOptService;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public final class InvPlanUtil {

    /** 物料计划信息的键 -> 需求字段 */
    private static final Object[][] PLAN_INFO_FIELDS = {
        {"id", RequireField.__MATERIALPLAN__},
        {"materialattr", RequireField.MATERIALATTR},
        {"planmode", RequireField.PLANMODE},
        {"reorderpoint", RequireField.REORDERPOINT},
        {"min", RequireField.MIN},
        {"max", RequireField.MAX},
        {"batchpolicy", RequireField.BATCHPOLICY},
        {"fixedperiod", RequireField.FIXEDPERIOD},
        {"dynamiccycle", RequireField.DYNAMICCYCLE},
        {"specifiedperiod", RequireField.SPECIFIEDPERIOD},
        {"leadtimetype", RequireField.LEADTYPE},
        {"fixedleadtime", RequireField.FIXEDLEADDAYS},
        {"changeleadtime", RequireField.DYNAMICLEADDAYS},
        {"changebatch", RequireField.DYNAMICBATCH},
        {"inspectionleadtime", RequireField.INSPECTLEADDAYS},
        {"preprocessingtime", RequireField.PREPROCESSDAYS},
        {"postprocessingtime", RequireField.POSTPROCESSDAYS},
    };

    private InvPlanUtil() {
    }

    /**
     * The water-level requirement of a material in an organization (and plan scope), dated on the
     * plan date, detached from the requirement table; its source is the material plan
     * ("mpdm_materialplan") or a plan-scope row ("msplan_matplanscop"), and qty is its level.
     */
    public static RequireRowData createEmptyRequire(IMRPEnvProvider ctx, BigDecimal qty, long planScope, long orgId,
            long materialId, long date, long srcBillId, long srcEntryId, int seq, String srcEntity) {
        RequirementDataTable requireTbl = ctx.requireDatas();
        RequireRowData row = new RequireRowData(requireTbl.getSrcDatas(), -1, requireTbl.getColIdx(),
                new Object[requireTbl.getColIdx().size()]);
        row.update(RequireField.MATERIAL.getName(), materialId);
        row.update(RequireField.PRODUCTIONORGUNIT.getName(), orgId);
        row.update(RequireField.SUPPLYORGUNIT.getName(), orgId);
        if (planScope > 0L) {
            row.update(RequireField.PLANSCOPE.getName(), planScope);
        }
        row.update(RequireField.DATE.getName(), date);
        row.update(RequireField.__ORIGIN_DEMAND_DATE__.getName(), date);
        row.update(RequireField.QTY.getName(), qty);
        row.update(RequireField.BILLID.getName(), srcBillId);
        row.update(RequireField.BILLENTRYID.getName(), srcEntryId);
        row.update(RequireField.BILLENTRYSEQ.getName(), seq);
        row.update(RequireField.BILL_ENTITY.getName(), srcEntity);
        row.update(RequireField.IS_INV_WATER_LEVEL.getName(), Boolean.TRUE);
        updateInvRequireFieldsByMPlan(ctx, row);
        // 水位需求的数量即其水位（再订货点或最小库存）；计划范围的水位可与物料计划的不同
        String planMode = MRPUtil.convert(row.getValue(RequireField.PLANMODE.getName()), "");
        if (MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(planMode)) {
            row.update(RequireField.REORDERPOINT.getName(), qty);
        } else if (MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(planMode)) {
            row.update(RequireField.MIN.getName(), qty);
        }
        return row;
    }

    /**
     * Material, supplying organization (the production organization when there is none) and, with
     * plan scopes, the plan scope.
     */
    public static String getEmptyRequireKey(RequireRowData require, boolean isEnablePlanScope) {
        Long material = MRPUtil.convert(require.getValue(RequireField.MATERIAL.getName()), 0L);
        StringBuilder key = new StringBuilder().append(material).append('\u0001').append(DataMatchUtils.supplyOrg(require));
        if (isEnablePlanScope) {
            key.append('\u0001').append(MRPUtil.convert(require.getValue(RequireField.PLANSCOPE.getName()), 0L));
        }
        return key.toString();
    }

    /**
     * Extension values the material plan of the requirement is looked up with: its auxiliary
     * property when material extension properties are on. type 0 is a requirement row.
     */
    public static Map<String, Object> getExtendValMap(IMRPEnvProvider ctx, RequireRowData require, int type) {
        Map<String, Object> vals = new HashMap<>(2);
        if (MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS), Boolean.FALSE)) {
            Long auxProperty = MRPUtil.convert(require.getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L);
            if (auxProperty > 0L) {
                vals.put("auxproperty", auxProperty);
            }
        }
        return vals;
    }

    /**
     * A water-level requirement or one an inventory plan created.
     */
    public static boolean isInvRequire(IMRPEnvProvider ctx, RequireRowData require) {
        return MRPUtil.convert(require.getValue(RequireField.IS_INV_WATER_LEVEL.getName()), Boolean.FALSE)
                || MRPUtil.convert(require.getValue(RequireField.__INVLEVEL_REQUIRE__.getName()), Boolean.FALSE);
    }

    /**
     * A requirement of a material planned by reorder point or max/min inventory, in a plan that
     * runs that mode.
     */
    public static boolean isNewInvRequire(IMRPEnvProvider ctx, RequireRowData require) {
        String planMode = MRPUtil.convert(require.getValue(RequireField.PLANMODE.getName()), "");
        PlanModel planModel = ctx.getService(PlanModel.class);
        return (MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(planMode) && planModel.isReorderPoint())
                || (MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(planMode) && planModel.isMaxMinInventory());
    }

    /**
     * A supply bill created by this run (plan order or collaborative supply), not an existing one.
     */
    public static boolean isNewCreateSupplyBill(IMRPEnvProvider ctx, RowData supply) {
        return new MRPSupplyOptService(ctx).isNewCreateSupply(supply);
    }

    /**
     * Sets the material plan fields of the requirement from the plan of the material in the
     * organization.
     */
    public static void updateInvRequireFields(IMRPEnvProvider ctx, RequireRowData require, Object productionOrgUnit,
            Object material) {
        if (productionOrgUnit == null || material == null) {
            return;
        }
        Map<String, Object> info = ctx.getMaterialPlanInfo(String.valueOf(material), String.valueOf(productionOrgUnit),
                new HashMap<>(getExtendValMap(ctx, require, 0)));
        applyPlanInfo(require, info);
    }

    /**
     * Sets the material plan fields of the requirement from the plan of its material in its
     * supplying organization.
     */
    public static void updateInvRequireFieldsByMPlan(IMRPEnvProvider ctx, RequireRowData require) {
        updateInvRequireFields(ctx, require, DataMatchUtils.supplyOrg(require), require.getValue(RequireField.MATERIAL.getName()));
    }

    private static void applyPlanInfo(RequireRowData require, Map<String, Object> info) {
        if (info == null) {
            return;
        }
        for (Object[] field : PLAN_INFO_FIELDS) {
            if (info.containsKey(field[0])) {
                require.update(((RequireField) field[1]).getName(), info.get(field[0]));
            }
        }
    }
}
