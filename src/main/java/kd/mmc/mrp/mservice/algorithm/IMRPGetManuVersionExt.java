/*
 * Extension point (MRP_CALC_GETMANUVERSION_EXT) that adds field values to the query choosing the
 * manufacturing version of a requirement.
 */
package kd.mmc.mrp.mservice.algorithm;

import java.math.BigDecimal;
import java.util.Map;

import kd.mmc.mrp.model.table.RowData;

/**
 * 获取生产版本扩展
 */
public interface IMRPGetManuVersionExt {
    /**
     * @param requireData 需求
     * @param rQty        需求数量
     * @return 生产版本查询的扩展字段值
     */
    Map<String, Object> getManuVersionQueryParam(RowData requireData, BigDecimal rQty);
}
