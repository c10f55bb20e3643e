/*
 * Extension point (MRP_REQUIRE_MERGE_EXT) that decides whether a requirement takes part in the
 * requirement merge rules.
 */
package kd.mmc.mrp.mservice.algorithm;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * 需求合并扩展
 */
public interface IMRPRequireMergeExt {
    boolean isRequireMerge(IMRPEnvProvider ctx, RequireRowData requireData);
}
