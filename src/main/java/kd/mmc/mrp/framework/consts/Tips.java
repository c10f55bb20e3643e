/*
 * Localised descriptions of the calculation steps, returned by their getDesc().
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * MRP运算步骤说明
 */
public final class Tips {
    /**
     * This is the same resource project name that Errors uses, and each text is looked up by its
     * own "Tips_n" id within it.
     */
    private static final String PROJECT = "mmc-mrp-mservice-calcnode";

    /**
     * The class only holds static getters and is never instantiated.
     */
    private Tips() {
    }

    /**
     * Each getter calls loadKDString anew and keeps no cached result. The Chinese literal is
     * passed together with the id and project.
     */
    public static String getApplyMergeRule() {
        return ResManager.loadKDString("应用需求合并规则", "Tips_0", PROJECT);
    }

    public static String getCalQtySupplyorg() {
        return ResManager.loadKDString("按供应组织计算需求数量", "Tips_1", PROJECT);
    }

    public static String getCreateDependentReq() {
        return ResManager.loadKDString("生成相关需求", "Tips_2", PROJECT);
    }

    public static String getDataBalance() {
        return ResManager.loadKDString("供需平衡", "Tips_3", PROJECT);
    }

    public static String getYieldCal() {
        return ResManager.loadKDString("计算成品率", "Tips_4", PROJECT);
    }
}
