/*
 * The data snapshot (数据快照) an MRP run calculates on: the snapshot version and history number
 * that the run log records (0 when the run took no snapshot and reads the live data).
 */
package kd.mmc.mrp.integrate.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;

public final class SnapshotDataIntegrateUtils {
    private SnapshotDataIntegrateUtils() {
    }

    /** {"dataversion": Long, "hisno": Long} of the run. */
    public static Map<String, Object> getDataVersionInfoByCtx(IMRPEnvProvider ctx) {
        DynamicObject runLog = ctx.getRunLog();
        Map<String, Object> info = new HashMap<>(2);
        info.put("dataversion", runLog.getLong("dataversion"));
        info.put("hisno", runLog.getLong("hisno"));
        return info;
    }
}
