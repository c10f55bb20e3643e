/*
 * Keys of the parameters an MRP event carries (MRPEvent.getParam/setParam, replies included) and
 * of the values MultiThreadCacheManager shares between the steps of one thread.
 */
package kd.mmc.mrp.model.enums;

public enum MultiThreadCacheKey {
    // 事件参数
    KEY_MATERIAL_ID,
    KEY_MATERIAL_ID_BY_GROUP,
    KEY_MATERIAL_ROWS,
    KEY_MODEL_ID,
    KEY_ENTITY_NUMBER,
    KEY_CUSTOM_CLASS_NAME,
    KEY_RES_CUSTOM_FILTER,
    KEY_RES_DATA_TYPE,
    KEY_IS_SELECT_MATERIAL_PLAN,
    KEY_LLC,
    KEY_PO_HEAD_ID,
    KEY_REPLACE_OBP_HEAD_ID,
    KEY_CALC_DETAIL_ID,
    KEY_DEMAND_GROUP,
    KEY_SUM_TYPE,
    BENCH_MARK_GROUP_NO,
    IS_BENCH_MARK_MATERIAL_BY_GROUP,
    IS_INDEPENDENT_REPLACE,
    // 回复
    KEY_REPLY_RC,
    KEY_REPLY_SC,
    KEY_REPLY_DC,
    KEY_REPLY_SAVE_COUNT,
    KEY_DETAILS,
    // 线程内共享
    KEY_MAPPING_START_IDX,
    KEY_MAPPING_END_IDX
}
