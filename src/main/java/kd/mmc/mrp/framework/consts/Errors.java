/*
 * Error codes of the calculation node, with their localised message patterns (arguments are
 * formatted into the %s placeholders).
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * MRP运算错误码
 */
public final class Errors {
    private static final String PROJECT = "mmc-mrp-mservice-calcnode";

    private Errors() {
    }

    /** 参数：异常信息 */
    public static ErrorCode getRequireMergeError() {
        return new ErrorCode("mrp.requireMergeError",
                ResManager.loadKDString("需求合并规则执行失败：%s", "Errors_0", PROJECT));
    }

    /** 参数：物料编码、单据编号、行号、数量 */
    public static ErrorCode getDetailExceededQtyError() {
        return new ErrorCode("mrp.detailExceededQtyError", ResManager.loadKDString(
                "物料%s（单据%s第%s行）的运算明细数量%s超过允许的最大数量。", "Errors_1", PROJECT));
    }

    public static ErrorCode getOverflowMaxLlc() {
        return new ErrorCode("mrp.overflowMaxLlc", ResManager.loadKDString(
                "BOM展开层级超过最大层级99，请检查BOM是否存在循环嵌套。", "Errors_2", PROJECT));
    }
}
