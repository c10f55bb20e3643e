/*
 * Extension point of the net-demand calculation (MRP_CALCNETDEMAND_EXT). Every hook has a default
 * that leaves the calculation as it is: hooks on rows do nothing, checks keep the standard answer
 * and quantities and orders come back unchanged, so a plugin overrides only what it changes.
 */
package kd.sdk.mmc.mrp.extpoint;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.sdk.annotation.SdkPublic;

/**
 * MRP计算净需求扩展插件
 */
@SdkPublic(scriptName = "MRP计算净需求扩展")
public interface IMRPCalcNetDemandPlugin {

    /** 需求数据初始化后 */
    default void initRequireData(IMRPEnvProvider env, RequireRowData require) {
    }

    /** 供应数据初始化后 */
    default void initSupplyDatas(IMRPEnvProvider env, SupplymentDataTable supplyTbl) {
    }

    /** 生成相关需求后 */
    default void updateDependRequire(IMRPEnvProvider env, RequireRowData parent, RequireRowData dependent,
            RowData bomEntry) {
    }

    /** 相关需求日期计算后 */
    default void afterDependRequireDateCalc(IMRPEnvProvider env, Long parentStart, RequireRowData parent,
            RequireRowData dependent, RowData bomEntry, Integer parentBalancePeriod) {
    }

    /** 计划订单日期计算后 */
    default void afterCalcOrderDate(IMRPEnvProvider env, RequireRowData require, BigDecimal qty) {
    }

    /** 单条需求占用供应前 */
    default void beforeSingleModifyOccupy(IMRPEnvProvider env, RequireRowData require) {
    }

    /** 是否异常需求（不参与匹配），默认否 */
    default boolean isExceptionRequire(IMRPEnvProvider env, RequireRowData require, String[] exceptionNumbers) {
        return false;
    }

    /** 供应是否可匹配需求，默认是 */
    default boolean isMatchSupply(IMRPEnvProvider env, RequireRowData require, RowData supply) {
        return true;
    }

    /** 按需求排序候选供应，默认保持原顺序 */
    default List<Integer> sortSupplyByRequire(IMRPEnvProvider env, SupplymentDataTable supplyTbl,
            List<Integer> supplys, RequireRowData require) {
        return supplys;
    }

    /** 重算净需求数量，默认不变 */
    default BigDecimal reCalcNetDemandQty(IMRPEnvProvider env, RequireRowData require, BigDecimal rQty,
            List<RowData> usedSupplys) {
        return rQty;
    }

    /** 计算净需求数量，默认不变 */
    default BigDecimal calcNetDemandQty(IMRPEnvProvider env, BigDecimal rQty, RequireRowData require) {
        return rQty;
    }

    /** 写需求明细后 */
    default void putRequireDetail(IMRPEnvProvider env, HashMap<String, Object> entry, RequireRowData require,
            boolean isExceptionData, int llc) {
    }

    /** 写供应明细后 */
    default void putSupplyDetail(IMRPEnvProvider env, HashMap<String, Object> entry, RowData supply, int llc) {
    }
}
