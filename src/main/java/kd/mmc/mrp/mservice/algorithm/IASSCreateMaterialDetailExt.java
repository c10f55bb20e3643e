/*
 * Extension point (MRP_ASS_CREATE_MATERAIL_DETAIL_EXT) of the layered shortage detail: extra
 * detail fields to query and to insert, and a hook after the top-level requirement information is
 * filled into the rows. The defaults add nothing and change nothing.
 */
package kd.mmc.mrp.mservice.algorithm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * ASS-分层缺料明细扩展
 */
public interface IASSCreateMaterialDetailExt {

    /** 需查询的扩展明细字段（"路径 别名"） */
    default Set<String> getExtQueryMrpDetailFields(IMRPEnvProvider ctx) {
        return new HashSet<>(0);
    }

    /** 需插入的扩展字段：Object[]{字段, json键, 默认值} */
    default List<Object[]> getExtDetailInsertFields(IMRPEnvProvider ctx) {
        return new ArrayList<>(0);
    }

    /** 顶层需求信息填充后 */
    default void fillTopInfo(IMRPEnvProvider ctx, List<JSONObject> rows) {
    }
}
