/*
 * Extension point of clearing a run's old plan orders and collaborative orders
 * (MRP_CLEARHISTORYDATA_EXT). By default the standard filters are used as they are.
 */
package kd.sdk.mmc.mrp.extpoint;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.sdk.annotation.SdkPublic;

/**
 * MRP清除历史数据扩展插件
 */
@SdkPublic(scriptName = "MRP清除历史数据扩展")
public interface IMRPClearHistoryDataPlugin {

    /** 删除历史计划订单的过滤条件 */
    default QFilter[] getPlanOrderClearFilters(IMRPEnvProvider env, List<QFilter> filters) {
        return filters.toArray(new QFilter[0]);
    }

    /** 删除历史协同计划单的过滤条件 */
    default QFilter[] getCollaborativeOrderClearFilters(IMRPEnvProvider env, List<QFilter> filters) {
        return filters.toArray(new QFilter[0]);
    }
}
