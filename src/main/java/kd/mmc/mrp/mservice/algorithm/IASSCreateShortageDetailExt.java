/*
 * Extension point (MRP_ASS_CREATE_SHORTAGE_DETAIL_EXT) of the production-plan shortage detail:
 * extra detail fields to query and to insert, and hooks before and while the detail rows are
 * built. The defaults add nothing and change nothing.
 */
package kd.mmc.mrp.mservice.algorithm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * ASS-生产计划缺料明细扩展
 */
public interface IASSCreateShortageDetailExt {

    /** 需查询的扩展明细字段 */
    default Set<String> getExtQueryDetailFields(IMRPEnvProvider ctx) {
        return new HashSet<>(0);
    }

    /** 需插入的扩展字段：Object[]{字段, json键, 默认值} */
    default List<Object[]> getExtDetailInsertFields(IMRPEnvProvider ctx) {
        return new ArrayList<>(0);
    }

    /** 计算前预处理 */
    default void preProcessDetailData(IMRPEnvProvider ctx, Set<Long> materialIds) {
    }

    /** 处理一行明细数据 */
    default void processDetailData(IMRPEnvProvider ctx, JSONObject json, DynamicObject row) {
    }
}
