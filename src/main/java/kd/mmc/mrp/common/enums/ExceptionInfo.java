/*
 * The exception codes the calculation writes onto requirement and supply rows, each with its
 * message. Codes are appended to a row's exception number list with MRPUtil.appendExceptionNumber;
 * MRPUtil.hasException and hasExceptionSupply decide which of them stop a row from being planned.
 */
package kd.mmc.mrp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 运算异常信息
 */
public enum ExceptionInfo {
    /** 子项不在BOM展开日期的有效期内 */
    CODE_87("87", "子项不在BOM展开日期的有效期内，日期计算设置失败。", "ExceptionInfo_87"),
    /** 子项物料没有计划信息 */
    CODE_90("90", "子项物料在需求组织下没有物料计划信息。", "ExceptionInfo_90"),
    /** 协作件的供应组织与需求组织相同 */
    CODE_91("91", "供应组织与需求组织相同，未按供应网络拆分供应组织。", "ExceptionInfo_91"),
    /** 没有计划策略 */
    CODE_95("95", "需求没有计划策略，不参与平衡。", "ExceptionInfo_95"),
    /** 整单调整的供应被整单取消 */
    CODE_99("99", "整单调整的供应已按整单取消。", "ExceptionInfo_99"),
    /** 虚拟件跳层展开 */
    CODE_112("112", "虚拟件需求跳层展开，不参与MRP计算。", "ExceptionInfo_112"),
    /** 需求按供应调整建议调整 */
    CODE_113("113", "需求已按供应的调整建议调整。", "ExceptionInfo_113"),
    /** 需求按供应取消建议取消 */
    CODE_114("114", "需求已按供应的取消建议取消。", "ExceptionInfo_114"),
    /** 生产版本的BOM不在BOM数据中 */
    CODE_121("121", "生产版本指定的BOM不在本次运算的BOM数据中。", "ExceptionInfo_121"),
    /** 不可拆分的供应被整单取消 */
    CODE_124("124", "不可拆分的供应已按整单取消。", "ExceptionInfo_124"),
    /** 供应晚于约束日期 */
    CODE_125("125", "供应日期不早于约束日期（计划日期+提前期+约束周期）。", "ExceptionInfo_125");

    private final String code;
    private final String text;
    private final String resourceId;

    ExceptionInfo(String code, String text, String resourceId) {
        this.code = code;
        this.text = text;
        this.resourceId = resourceId;
    }

    public String getCode() {
        return code;
    }

    /** The localized message. */
    public String getName() {
        return ResManager.loadKDString(text, resourceId, "mmc-mrp-common", new Object[0]);
    }
}
