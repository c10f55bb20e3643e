/*
 * Names (name()) of the scratch values one balance round keeps in its environment through
 * putLocalParam/getLocalParams/removeLocalParam; a round removes all of them when it ends.
 */
package kd.mmc.mrp.model.enums;

public enum LocalParamField {
    BENCH_MARK_GROUPNO,
    CHILD_BENCH_NETDEMAND_QTYS,
    NO_BENCH_NETDEMAND_QTYS,
    CONSIST_RECORD_KEYS,
    IMMEDIATELY_SAVE_COLLABORATE_BILLS,
    IS_BENCH_MARK_BALANCE,
    IS_RE_CALC_BALANCE,
    IS_LAST_RE_CALC_BALANCE,
    MPS_MATERIAL_PLANINFO_IDS,
    __BENCH_MARK_CREATE_DEPENDENTREQUIRE__,
    __IS_BENCH_MARK_NORMAL_MATCH__,
    __IS_CENTER_WAREHOUSE_MATCH__,
    __IS_FIRST_DATA_BALANCE__,
    __IS_NOT_BENCH_LAST_MATCH__,
    __IS_REPLACE_LAST_MATCH__,
    __IS_SKIP_REQUIRE__,
    __IS_WHOLE_REPLACE_CALC__,
    __MRP_PRODUCT_SUBSTITUTE__,
    __VIR_REQUIRE_NOT_JUMP__
}
