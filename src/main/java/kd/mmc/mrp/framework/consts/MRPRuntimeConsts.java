/*
 * Builders of the keys under which a run keeps its data in the cache. Each key starts with its
 * purpose and contains every argument, joined by '|', so keys of different purposes or arguments
 * never meet. getDataKey builds the sub-keys of the "require-", "supply-" and "bom-" buckets;
 * splitDataKey gives back its parts [eventId, modelId, suffix] (a null model id comes back as
 * the text "null").
 */
package kd.mmc.mrp.framework.consts;

import java.util.ArrayList;
import java.util.List;

/**
 * MRP运行期缓存键
 */
public final class MRPRuntimeConsts {
    /**
     * Every purpose and part is joined by this one character, and getGroupKey and splitDataKey use
     * it too; splitDataKey cuts only at the first two separators, so a '|' inside the suffix stays
     * in the suffix, while one inside eventId or modelId shifts the parts.
     */
    private static final char SEP = '|';
    /**
     * splitDataKey skips this prefix's length plus one, which drops the leading "data|" without
     * checking that it is there.
     */
    private static final String DATA_PREFIX = "data";

    private MRPRuntimeConsts() {
    }

    /**
     * Each part goes through StringBuilder.append(Object), so a null part becomes "null" and a
     * Long 5 becomes "5"; key("meta", "e1", "m2") gives "meta|e1|m2", and with no parts only the
     * purpose is returned.
     */
    private static String key(String purpose, Object... parts) {
        StringBuilder sb = new StringBuilder(purpose);
        for (Object part : parts) {
            sb.append(SEP).append(part);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- 取数（按事件、模型）

    /** 缓存行数据的子键 */
    public static String getDataKey(String eventId, String modelId, String suffix) {
        // For example, getDataKey("e1", "m2", "s") gives "data|e1|m2|s".
        return key(DATA_PREFIX, eventId, modelId, suffix);
    }

    /** getDataKey的逆运算：[eventId, modelId, suffix] */
    public static String[] splitDataKey(String dataKey) {
        // Trace for "data|e1|m2|a|b": from starts at 5, the '|' at 7 gives "e1", the '|' at 10
        // gives "m2", the loop then stops with two parts, and the rest "a|b" becomes the suffix. A
        // key with fewer separators yields a shorter array, so "data|e1" gives just ["e1"].
        List<String> parts = new ArrayList<>(3);
        int from = DATA_PREFIX.length() + 1;
        int at;
        // indexOf runs before the size check, so the last separator found is ignored once two
        // parts are held, and from still points just after the second separator.
        while ((at = dataKey.indexOf(SEP, from)) >= 0 && parts.size() < 2) {
            parts.add(dataKey.substring(from, at));
            from = at + 1;
        }
        parts.add(dataKey.substring(from));
        return parts.toArray(new String[0]);
    }

    public static String getMetaKey(String eventId, String modelId) {
        return key("meta", eventId, modelId);
    }

    public static String getMetaColsKey(String eventId, String modelId) {
        return key("metacols", eventId, modelId);
    }

    public static String getSeparateKey(String eventId, String modelId) {
        return key("separate", eventId, modelId);
    }

    public static String getRowCountKey(String eventId, String modelId) {
        return key("rowcount", eventId, modelId);
    }

    public static String getQueryModelRowCountKey(String modelId) {
        return key("model_rowcount", modelId);
    }

    public static String getQueryModelTimeCostKey(String modelId) {
        return key("model_timecost", modelId);
    }

    /**
     * This key holds the event id alone, with no model id.
     */
    public static String getCPSOrderEntryIds(String eventId) {
        return key("cps_order_entryids", eventId);
    }

    // ---------------------------------------------------------------- 运算（按上下文）

    public static String getSummarizeKey(String ctxId) {
        // The keys from here down are scoped by the run's context id, so two runs never share
        // them, whatever the purpose.
        return key("summarize", ctxId);
    }

    public static String getRequireConfigKey(String ctxId) {
        return key("require_config", ctxId);
    }

    public static String getRequireTrackKey(String ctxId) {
        return key("require_track", ctxId);
    }

    public static String getRequireVitCodeKey(String ctxId) {
        return key("require_vitcode", ctxId);
    }

    public static String getRequireMaterialKey(String ctxId) {
        return key("require_material", ctxId);
    }

    public static String getSelectBillMaterialKey(String ctxId) {
        return key("selectbill_material", ctxId);
    }

    public static String getSelectBillSizeKey(String ctxId) {
        return key("selectbill_size", ctxId);
    }

    public static String getSelectBillDataKey(String ctxId, String modelId) {
        return key("selectbill_data", ctxId, modelId);
    }

    public static String getCalculatedMaterialKey(String ctxId) {
        return key("calculated_material", ctxId);
    }

    public static String getClearHisOrderKey(String ctxId) {
        return key("clear_his_order", ctxId);
    }

    public static String getConsistentRecordKey(String ctxId) {
        return key("consistent_record", ctxId);
    }

    public static String getJumpSourceNoKey(String ctxId) {
        return key("jump_sourceno", ctxId);
    }

    // ---------------------------------------------------------------- 运算（按上下文、物料）

    public static String getBalanceSplitKey(String ctxId, String materialId) {
        // The material id adds one key per material within a run, e.g. getBalanceSplitKey("c1",
        // "100") gives "balance_split|c1|100".
        return key("balance_split", ctxId, materialId);
    }

    public static String getReplaceOptimumSplitKey(String ctxId, String materialId) {
        return key("replace_optimum_split", ctxId, materialId);
    }

    public static String getReserveSplitKey(String ctxId, String materialId) {
        return key("reserve_split", ctxId, materialId);
    }

    public static String getReserveRecordSplitKey(String ctxId, String materialId) {
        return key("reserve_record_split", ctxId, materialId);
    }

    public static String getMaterialKey4ReserveRemovePo(String ctxId, String materialId) {
        return key("reserve_remove_po", ctxId, materialId);
    }

    public static String getMetaDynamicInfoKey(String ctxId, String billAndCol) {
        return key("meta_dynamic_info", ctxId, billAndCol);
    }

    public static String getDependRequireMaterialKey(String ctxId, String materialId) {
        return key("depend_require_material", ctxId, materialId);
    }

    public static String getDependRequireMaterialPlanScopeKey(String ctxId, String materialId) {
        return key("depend_require_material_planscope", ctxId, materialId);
    }

    public static String getDependSupplyKey(String ctxId, String materialId) {
        return key("depend_supply", ctxId, materialId);
    }

    public static String getSelectPlanDeleteOrderIdsKey(String ctxId, String materialId) {
        return key("selectplan_delete_orderids", ctxId, materialId);
    }

    public static String getSelectPlanDeleteCollIdsKey(String ctxId, String materialId) {
        return key("selectplan_delete_collids", ctxId, materialId);
    }

    // ---------------------------------------------------------------- 替代

    public static String getReplacePlanOrderKey(String materialId) {
        // This key has no context id, so it is the same for every run that passes the same
        // material id.
        return key("replace_planorder", materialId);
    }

    /** BOM与替代方案的键（两值按文本拼接，Long与String得到相同的键） */
    public static String getReplaceKey(Object bomId, Object replaceId) {
        // getReplaceKey(10L, "20") and getReplaceKey("10", 20L) both give "replace|10|20".
        return key("replace", bomId, replaceId);
    }

    /** 多个值拼接的分组键 */
    public static String getGroupKey(String... parts) {
        // No purpose is put in front, so getGroupKey("a", "b") gives just "a|b"; a null element is
        // written as "null".
        return String.join(String.valueOf(SEP), parts);
    }
}
