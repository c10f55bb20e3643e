/*
 * Extension point of replacement (替代) calculation: custom allocation ratios of the replacement
 * materials of a replace plan. No ratios (the default) keep the standard allocation.
 */
package kd.mmc.mrp.mservice.algorithm;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;

/**
 * 替代计算扩展
 */
public interface IMRPReplaceExt {
    /**
     * @param ctx           运算环境
     * @param replaceStruct 替代方案
     * @param rQty          需求数量
     * @return 替代料的分配比例，空表示按标准分配
     */
    default Map<ReplaceMaterialStruct, BigDecimal> getReplaceAllocationRatio(IMRPEnvProvider ctx,
            ReplaceStruct replaceStruct, BigDecimal rQty) {
        return new HashMap<>(0);
    }
}
