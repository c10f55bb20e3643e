/*
 * Standard requirement merge decision: every requirement takes part in merging.
 */
package kd.mmc.mrp.mservice.algorithm;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * 需求合并扩展默认实现
 */
public class MRPRequireMergeExtImpl implements IMRPRequireMergeExt {
    @Override
    public boolean isRequireMerge(IMRPEnvProvider ctx, RequireRowData requireData) {
        return true;
    }
}
