/*
 * Configuration items of an MRP run. The environment reads each item's stored value by name() and
 * converts it to the class of the item's default value (Boolean, Integer or String); an item
 * with no stored value takes its default, so getCfgValue never returns null.
 */
package kd.mmc.mrp.model.enums;

public enum EnvCfgItem {
    // 开关
    ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_ALGOX(Boolean.FALSE),
    BENCH_REPLACE_RE_CALC(Boolean.FALSE),
    BENCH_SUBREPLACE_OLD_MATERIAL_PRIORITY_CALC(Boolean.FALSE),
    CALL_BOM_EXPAND_SERVICE(Boolean.FALSE),
    CLEAN_TRACK_BY_MANU_STRATEGY(Boolean.FALSE),
    CPS_SINGLE_LEVEL_GLOBAL_CALC_ORDERS_IN_TRANSIT(Boolean.FALSE),
    DYNAMIC_BOM_RESTORE(Boolean.FALSE),
    ENABLE_FAST_SUPLLY_SEARCH_MODE(Boolean.FALSE),
    ENABLE_MATERIAL_EXT_PROPS(Boolean.FALSE),
    ENABLE_REPLACE_OPT_BY_ANY(Boolean.FALSE),
    ENABLE_REQUIRE_COMPRESS_STORAGE(Boolean.FALSE),
    ENABLE_SPLIT_REPLACE_OPT_BY_REQUIRE_DATE(Boolean.FALSE),
    ENABLE_SUPPLIER_CAPACITY(Boolean.FALSE),
    FILTER_BOM_BY_REQUIRE_MATERIAL(Boolean.FALSE),
    INV_LEVEL_CALC(Boolean.FALSE),
    KEY_COMPONENTS_OUT_PUT(Boolean.FALSE),
    MERGE_DETAIL_DATA(Boolean.FALSE),
    MRP_CONSIDER_PRO_VERSION_TO_BOM(Boolean.FALSE),
    OPT_REQUIRE_RE_MATCH_SUPPLY_BY_PRIORITY(Boolean.FALSE),
    REMOVE_ZERO_SUPPLY_FIELDKEY(Boolean.TRUE),
    REPLACE_KEY_USE_UUID(Boolean.FALSE),
    REPLACE_OPT_CONSIDERED_SPECIAL_REQUIRE(Boolean.FALSE),
    REPLACE_OPT_ENABLE_CANCEL_SP_ADJUST(Boolean.FALSE),
    SUPPLY_ROLL_OVER_ENABLED(Boolean.FALSE),
    YIELD_FROM_BOM(Boolean.FALSE),
    // 数量
    DETAIL_SAVING_BATCH(Integer.valueOf(5000)),
    MEM_DATA_STORE_CNT(Integer.valueOf(10000)),
    PLAN_ORDER_SAVE_BATCH(Integer.valueOf(1000)),
    REPLACE_OPT_REQUIRE_BATCH(Integer.valueOf(0)),
    RETRY_CNT_BY_CLEAR_FAILURE(Integer.valueOf(3)),
    // 模式
    DETAIL_SAVING_MODE("BY_MATERIAL"),
    INV_PLAN_CALC_SETTINGS(""),
    RECORD_DETAIL_LOG("0"),
    REQUIRE_BILL_DATE_ADJUST_TYPE(""),
    SAFE_INV_REQUIRE_APPLY_MODE("");

    private final Object defaultValue;

    EnvCfgItem(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * 默认值，其类型即配置值的类型
     */
    public Object getDefaultValue() {
        return defaultValue;
    }
}
