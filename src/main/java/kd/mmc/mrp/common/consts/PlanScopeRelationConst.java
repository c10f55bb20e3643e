/*
 * Key of the plan-scope relation of an organisation and a material, as the run's plan-scope
 * caches ("mpList_scope" and CacheDatas) are keyed.
 */
package kd.mmc.mrp.common.consts;

/**
 * 计划范围关系
 */
public final class PlanScopeRelationConst {
    private PlanScopeRelationConst() {
    }

    public static String getRedisPlanScopeRelationKey(String orgId, String materialId) {
        return "planscope_relation|" + orgId + '|' + materialId;
    }
}
