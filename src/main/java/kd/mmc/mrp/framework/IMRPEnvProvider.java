/*
 * The environment of one MRP run as the resolvers and steps see it: the run's ids and settings,
 * configuration values, the live requirement, supply, BOM and balance tables of the current
 * balance round, the per-round maps and scratch values, the run's services and models, and the
 * factories of fetchers, savers and extension plugins. KDCloudCPSEnv implements it (KDCloudASSEnv
 * for shortage runs); a balance round works on a clone that owns its per-round state.
 */
package kd.mmc.mrp.framework;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.integrate.FlexDataTable;
import kd.mmc.mrp.integrate.MRPDataFetcher;
import kd.mmc.mrp.integrate.MRPMQManager;
import kd.mmc.mrp.integrate.MRPMappingSaver;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.ByQtyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.mservice.algorithm.IMRPReplaceExt;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

/**
 * MRP运算环境
 */
public interface IMRPEnvProvider {

    // ---------------------------------------------------------------- 运行标识与计划设置

    /** 运算上下文ID（缓存的命名空间） */
    String getMRPContextId();

    /** 运算日志记录（字段 id、startdate） */
    DynamicObject getRunLog();

    String getRunLogNumber();

    /** 计划组织ID */
    String getPlanOrgId();

    /**
     * MRPWorkCalendarManager.getPlanDatePeriod turns this date into its work-day sequence in the
     * calendar of the supply organisation. It uses the production organisation's calendar instead
     * when the supply organisation id is null, not a number, or 0.
     */
    Date getPlanDate();

    /** 计划展望期（天） */
    int getPlanOutLook();

    HashSet<String> getRequirorgs();

    boolean isMRP();

    boolean isMPS();

    boolean isReorderPoint();

    boolean isYield();

    boolean isReplace();

    boolean isScrapRation();

    boolean isAllowPast();

    boolean isSpecialPlan();

    /** 按供应模型判断是否逐层调整 */
    boolean isCascadeAdjustEnabled(String modelId);

    /** 供应优先级顺序 */
    int[] getSupplyPrioritys();

    /** 计划订单编号生成批量，小于等于0时一次生成 */
    int getGenBatch();

    PriorityLevelApplyType getPriorityLevelApplyType();

    PriorityLevelCalcMode getPriorityLevelCalcMode();

    OORBillResolveStrategy getOORDataResolveStrategy();

    Set<Long> getAllPlanTags();

    /** 计划标签信息 */
    String[] getPlanTagInfo(String planTagId);

    /** 计划业务参数 */
    Map<String, Map<String, String>> getPlanBizParam();

    /** 物料属性对应生成的供应单据类型 */
    String getRelatedSupplyBillType(int materialAttr);

    /** 自定义参数，不存在时返回null */
    String getCustomParams(String key);

    /**
     * 运算配置值：按配置项取运行保存的值，并转换为默认值的类型；未保存时返回默认值，不返回null
     */
    <T> T getCfgValue(EnvCfgItem item);

    /** 检查运算状态，运算已终止时抛出异常 */
    void testEnvStatus();

    // ---------------------------------------------------------------- 服务与基础资料

    /** 运行期模型/服务（PlanModel、CacheDatas、RequireDataModel、RunLogModel ...） */
    <T> T getService(Class<T> cls);

    ORM getORM();

    /**
     * The calendar manager keeps every calendar it has loaded, keyed by organisation id and by
     * calendar id. It finds a material's own calendar through getMaterialPlanInfo of the
     * environment it was built with. An organisation with no calendar rows gets a calendar built
     * from an empty date map.
     */
    MRPWorkCalendarManager dateManager();

    /**
     * MRPWorkCalendarManager reads the "calendar" entry of this map, and a Number above 0 selects
     * that calendar id in place of the organisation's. A null map, a missing entry, a zero or a
     * text value such as "12" all fall back to the organisation calendar.
     */
    Map<String, Object> getMaterialPlanInfo(String materialId, String orgId);

    /**
     * Same lookup with extra values; MRPWorkCalendarManager only calls the two-argument form.
     */
    Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, Map<String, Object> extVals);

    /** 物料显示数据（[0]为编码） */
    String[] getMaterialDataById(String materialId);

    /** 计量单位精度：1=精度，2=舍入方式 */
    HashMap<Integer, String> getUnit(Object unitId);

    // ---------------------------------------------------------------- 当前轮次的数据表

    RequirementDataTable requireDatas();

    SupplymentDataTable supplyDatas();

    /**
     * MRPCacheManager.getBOMTableSrcDataByGroup sizes its rows to this table's getColIdx and finds
     * the parent material through the BOMField.MATERIAL column. If the table lacks that column, a
     * non-null material filter matches no row, but a null material still returns every cached BOM
     * row.
     */
    BOMStructDataTable bomDatas();

    DataBalanceTable calcBalanceDetails();

    MergeDataTable createMergeTable(String ruleId);

    /**
     * 将缓存的行追加到需求表（isRequire）或供应表。eventId、modelId为缓存子键 splitDataKey 的前两段：
     * 查询解析器按模型列顺序（元数据见 getMetaKey(eventId, modelId)）缓存的行带模型ID；
     * 以 getDataKey(eventId, null, materialId) 缓存的是表的原始行，modelId 为文本 "null"
     */
    void restoreTableDatas(String eventId, String modelId, String materialId, List<Object[]> rows,
            boolean isRequire);

    /** 为需求表的所有行加载物料扩展属性 */
    void loadRequireMaterialExtProps();

    /** 同 loadRequireMaterialExtProps(row, true) */
    void loadRequireMaterialExtProps(RequireRowData row);

    /** 为一行需求加载物料扩展属性；overwrite为false时保留行上已有的值 */
    void loadRequireMaterialExtProps(RequireRowData row, boolean overwrite);

    void loadSupplyMaterialExtProps();

    List<RowData[]> createCollaborateSupply(List<RequireRowData> rows);

    List<Integer> sortByPriority(SupplymentDataTable tbl, String requireProductOrgId, List<Integer> supplyIdxs,
            String requireType, boolean isCenterWarehouseCycle);

    void prePurChasePartOpt(List<DataBalanceTable.RSMapping> mappings);

    void endPurChasePartOpt(List<DataBalanceTable.RSMapping> mappings);

    // ---------------------------------------------------------------- 当前轮次的缓存

    Map<String, RequireRowData> getInvPlanKey2Require();

    Map<String, BigDecimal> getPoNum2InvRequireQty();

    Map<String, Map<String, BigDecimal>> getSupplyOccupyQty();

    Map<String, Map<String, ByQtyStruct>> getProduct2MAllocateQty();

    Map<String, Set<String>> getRemovePlanOrders();

    Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings();

    Map<String, List<Map<String, Object>>> getReserveCacheData();

    Map<String, Integer> getPo2BomIdx();

    Map<String, DynamicObject> getColBill2DynamicObj();

    Map<String, Object> getRichQtyMap();

    Map<String, Object> getSpecialCycleCache();

    Map<String, BigDecimal> getBenchReserveNetDemandQtys();

    void setBenchReserveNetDemandQtys(Map<String, BigDecimal> qtys);

    /**
     * Local params last only for the current event, because MRPCalcWorker starts each event on the
     * shared environment before resolving it. A value put here must be put again by any later
     * event that reads it.
     */
    void putLocalParam(String key, Object value);

    /** 本轮临时参数，不存在时返回null */
    Object getLocalParams(String key);

    void removeLocalParam(String key);

    // ---------------------------------------------------------------- 取数、保存与扩展

    MRPDataFetcher createDataFetcher();

    MRPMappingSaver createMappingSaver();

    FlexDataTable getFlexDataTable();

    MRPMQManager getMQManager();

    /** 可为null */
    IMRPDataSourceResolver getDataSourceResolver();

    /** SDK扩展点使用的环境，即本环境 */
    IMRPEnvProvider getMrpSdkEnv();

    IMRPCalcNetDemandPlugin getMRPCalcNetDemandPlugin();

    void setMRPCalcNetDemandPlugin(IMRPCalcNetDemandPlugin plugin);

    /** 可为null */
    IMRPReplaceExt getMrpReplaceExtPlugin();
}
