/*
 * Helpers of the complete-set check (CPS) requirement statistics: quantity minimum, production
 * order test for finished-product yield, BOM-missing markers, the replacement groups among BOM
 * children, and the cache of parent requirement dates by usage path.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;

public final class CPSUtil {

    /** 生产工单类单据：其良率为成品良率 */
    private static final Set<String> POM_ORDER_ENTITIES = new HashSet<>(
        Arrays.asList("pom_mftorder", "om_mftorder", "prop_mftorder"));

    /** Bucket of the run's cache holding the parent requirement dates by usage path. */
    private static final String USAGE_PATH_REQ_DATE_BUCKET = "cps_usagepath_reqdate";

    /** "BOM not found" is the same exception the dependent requirement step records. */
    private static final String BOM_NOT_FOUND_CODE = "30";

    private CPSUtil() {
    }

    /** The smaller of the two; a null argument gives the other one. */
    public static BigDecimal min(BigDecimal a, BigDecimal b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.compareTo(b) <= 0 ? a : b;
    }

    /**
     * True when the supply (or, without one, the requirement itself) is a production order, whose
     * yield is the finished product's yield.
     */
    public static boolean isPomOrder(RequireRowData require, RowData supply) {
        String entity = supply != null ? supply.getString(SupplyField.BILL_ENTITY.getName())
            : require.getString(RequireField.BILL_ENTITY.getName());
        return entity != null && POM_ORDER_ENTITIES.contains(entity);
    }

    /** Marks the requirement: its material has no manufacturing BOM. */
    public static void tagBOMNotFound(RequireRowData require) {
        tag(require, ResManager.loadKDString("不存在制造BOM", "CPSUtil_0", "mmc-mrp-mservice-calcnode", new Object[0]));
    }

    /** Marks the requirement: its BOM has no child entries. */
    public static void tagBOMEntrysNotFound(RequireRowData require) {
        tag(require, ResManager.loadKDString("制造BOM不存在子项", "CPSUtil_1", "mmc-mrp-mservice-calcnode", new Object[0]));
    }

    private static void tag(RequireRowData require, String msg) {
        require.update(RequireField.EXCEPTIONMESSAGE.getName(),
            MRPUtil.appendExceptionMsg(require.getValue(RequireField.EXCEPTIONMESSAGE.getName()), msg));
        require.update(RequireField.EXCEPTIONNUMBER.getName(),
            MRPUtil.appendExceptionNumber(require.getValue(RequireField.EXCEPTIONNUMBER.getName()), BOM_NOT_FOUND_CODE));
    }

    /**
     * The replacement structures among the children, keyed by replacement plan id (as text); the
     * first child that carries a plan's structure gives it.
     */
    public static Map<String, ReplaceStruct> getReplaceMap(IMRPEnvProvider ctx, List<RequireRowData> children) {
        Map<String, ReplaceStruct> map = new HashMap<>(4);
        if (children == null) {
            return map;
        }
        for (RequireRowData child : children) {
            ReplaceStruct struct = ReplaceUtil.getReplaceStructByRequire(child);
            if (struct != null) {
                map.putIfAbsent(String.valueOf((Object) child.getValue(RequireField.REPLACEPLAN.getName())), struct);
            }
        }
        return map;
    }

    /**
     * Key of a parent requirement date: the parts of the usage path and the top requirement index.
     */
    public static String buildUsagePathReqDateKey(String topMaterial, String parentMaterial, String topReqIdx,
            String bomId, String entryId, String material) {
        return String.join("|", topMaterial, parentMaterial, topReqIdx, bomId, entryId, material);
    }

    /** Keeps the parent requirement date under key for the plan orders of this run. */
    public static void cacheParentReqDate(IMRPEnvProvider ctx, String key, Long date) {
        if (key == null || date == null) {
            return;
        }
        MRPCacheManager.getInst().putSubData(ctx, USAGE_PATH_REQ_DATE_BUCKET, key, String.valueOf(date));
    }
}
