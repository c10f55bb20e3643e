/*
 * Helpers of the ASS (kitting) runs: the keys of the run's distributed-store maps that the ASS
 * balance fills, and the marking of key parts in the run's ASS detail.
 */
package kd.mmc.mrp.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudASSEnv;

public final class ASSUtil {

    private static final int BATCH = 500;

    private ASSUtil() {
    }

    /** Map of the run: supply adjust / PTO depend source number → top requirement source number. */
    public static String buildTopReqSourceBillNoCacheKey(IMRPEnvProvider ctx) {
        return "ass_topreqsourcebillno_" + ctx.getRunLogNumber();
    }

    /** Map of the run: supply adjust / PTO depend source number → the child is an incremental requirement. */
    public static String buildChildIsIncReqCacheKey(IMRPEnvProvider ctx) {
        return "ass_childisincreq_" + ctx.getRunLogNumber();
    }

    /**
     * Marks the detail rows of this run whose material is one of materialIds as key parts;
     * returns the number of rows changed.
     */
    public static int markKeyPartBatch(IMRPEnvProvider ctx, List<Long> materialIds) {
        if (materialIds == null || materialIds.isEmpty()) {
            return 0;
        }
        String entity = ctx instanceof KDCloudASSEnv ? "mrp_assdetail" : "mrp_calcdetail";
        MainEntityType headType = EntityMetadataCache.getDataEntityType(entity);
        EntityType entryType = headType.getAllEntities().get("entryentity");
        String keyPartCol = entryType.getProperty("iskeypart").getAlias();
        String materialCol = entryType.getProperty("material").getAlias();
        String runLogCol = headType.getProperty("caculatelog").getAlias();
        // An entry row holds its head's key under the head's key column.
        String headKey = headType.getProperty("id").getAlias();
        DBRoute route = new DBRoute(headType.getDBRouteKey());
        int updated = 0;
        for (int from = 0; from < materialIds.size(); from += BATCH) {
            List<Long> ids = materialIds.subList(from, Math.min(from + BATCH, materialIds.size()));
            StringBuilder sql = new StringBuilder(256);
            sql.append("update ").append(entryType.getAlias()).append(" set ").append(keyPartCol).append(" = ? where ")
                .append(materialCol).append(" in (");
            List<Object> params = new ArrayList<>(ids.size() + 3);
            params.add(Boolean.TRUE);
            for (int i = 0; i < ids.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
                params.add(ids.get(i));
            }
            sql.append(") and (").append(keyPartCol).append(" = ? or ").append(keyPartCol).append(" is null)")
                .append(" and ").append(headKey).append(" in (select ").append(headKey).append(" from ")
                .append(headType.getAlias()).append(" where ").append(runLogCol)
                .append(" = ?)");
            params.add(Boolean.FALSE);
            params.add(ctx.getRunLogNumber());
            updated += DB.execute(route, sql.toString(), params.toArray());
        }
        return updated;
    }
}
