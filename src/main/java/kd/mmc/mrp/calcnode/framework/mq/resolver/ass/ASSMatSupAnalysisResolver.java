/*
 * Builds the material supply analysis for one MRP run. It loads trace rows for the event's
 * materials, groups them by demand org, material, material attribute, configured code and aux
 * property, and writes one entry row per group holding compressed daily, weekly and monthly demand
 * and supply series. execute drives the flow: queryTraceData reads rows and adjusts supply through
 * filterAndAdjustSupply, groupByDimension buckets them with buildDimensionKey, calcPeriodData sums
 * quantities per period seq, and calcShortage fills in running balances. The results are then
 * batch-inserted with buildInsertSql and buildInsertParams. Only static constants are shared;
 * every call works from the event parameters and the context's run log and plan date.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.ASSDatePeriodCalculator;
import kd.mmc.mrp.utils.ASSSparseCompactJsonUtils;

/**
 * 物料供应分析结果解析器
 * 对追溯表原始数据按[需求组织+物料+物料属性+配置代码+是否考虑辅助属性+辅助属性(辅助属性为空时＝0)]维度分类
 * 汇总计算各种时间维度，按日、按周、按月的需求数量、供应数量
 */
public class ASSMatSupAnalysisResolver implements IEventResolver {

    /**
     * Used only to log why a call is skipped when there is no input or no trace data.
     */
    private static final Log logger = LogFactory.getLog(ASSMatSupAnalysisResolver.class);

    // 每批INSERT数量
    private static final int INSERT_BATCH_SIZE = 5000;

    // 日期格式化
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Inserts run in chunks of INSERT_BATCH_SIZE, with a final flush for the remainder; for
     * example, 12000 groups give two 5000-row batches inside the loop and one 2000-row batch after
     * it.
     */
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        // 获取事件参数
        String materialIdJson = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
        // Material ids arrive as a JSON list of strings; each one is parsed to a Long below, so a
        // non-numeric id throws NumberFormatException before any query runs.
        List<String> materialIdList = SerializationUtils.fromJsonStringToList(materialIdJson, String.class);
        // The head id becomes the fid of every entry row this call inserts.
        long headId = Long.parseLong(event.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID).toString());
        // 空值检查
        if (materialIdList == null || materialIdList.isEmpty()) {
            // A null or empty list returns before any query or insert takes place.
            logger.info(ResManager.loadKDString("物料ID列表为空，跳过物料供应分析。",
                    "ASSMatSupAnalysisResolver_0", "mmc-mrp-mservice-calcnode"));
            return;
        }
        // 转换物料ID列表为数组
        Object[] materialIdArray = new Object[materialIdList.size()];
        // Ids are turned into Long values so the "in" filter on cmaterial compares them as
        // numbers.
        for (int i = 0; i < materialIdList.size(); i++) {
            materialIdArray[i] = Long.parseLong(materialIdList.get(i));
        }
        // 查询物料供需追溯表数据
        List<Map<String, Object>> traceDataList = queryTraceData(ctx, materialIdArray);
        // With no trace rows, nothing is inserted for this head.
        if (traceDataList.isEmpty()) {
            logger.info(ResManager.loadKDString("物料供需追溯表无数据，跳过物料供应分析。",
                    "ASSMatSupAnalysisResolver_1", "mmc-mrp-mservice-calcnode"));
            return;
        }
        // 按维度分组并计算各时区数据
        Map<String, List<Map<String, Object>>> groupedData = groupByDimension(traceDataList);
        // The plan date is the origin for every seq and for the period start and end dates.
        Date planDate = ctx.getPlanDate();
        // 准备INSERT数据
        List<Object[]> insertParams = new ArrayList<>(INSERT_BATCH_SIZE);
        // One id is generated per group up front; idIndex advances exactly once per group, so each
        // id is used once.
        long[] entryIds = ID.genLongIds(groupedData.size());
        int idIndex = 0;
        String insertSql = buildInsertSql();
        // 遍历分组数据,计算各时区数据并插入
        for (Map.Entry<String, List<Map<String, Object>>> entry : groupedData.entrySet()) {
            // A group is never empty because computeIfAbsent only creates a list that is then
            // added to.
            List<Map<String, Object>> groupRows = entry.getValue();
            // Dimension columns for the insert come from the first row, since all rows in a group
            // produced the same key.
            Map<String, Object> firstRow = groupRows.get(0);
            // 计算日/周/月各时区的需求和供应数据
            List<ASSSparseCompactJsonUtils.PeriodData> dailyDataList = calcPeriodData(groupRows, planDate, "D");
            List<ASSSparseCompactJsonUtils.PeriodData> weeklyDataList = calcPeriodData(groupRows, planDate, "W");
            List<ASSSparseCompactJsonUtils.PeriodData> monthlyDataList = calcPeriodData(groupRows, planDate, "M");
            // 计算SEQ间的短缺
            calcShortage(dailyDataList);
            calcShortage(weeklyDataList);
            calcShortage(monthlyDataList);
            // 压缩
            String dailyCompressed = ASSSparseCompactJsonUtils.compress(dailyDataList,false);
            String weeklyCompressed = ASSSparseCompactJsonUtils.compress(weeklyDataList,true);
            String monthlyCompressed = ASSSparseCompactJsonUtils.compress(monthlyDataList,true);
            // 构建INSERT参数
            Object[] params = buildInsertParams(entryIds[idIndex++], headId, firstRow,
                    dailyCompressed, weeklyCompressed, monthlyCompressed);
            insertParams.add(params);
            // 达到批量大小，执行INSERT
            if (insertParams.size() >= INSERT_BATCH_SIZE) {
                // Once the list reaches the batch size it is written and cleared, so memory holds
                // at most one batch.
                DB.executeBatch(DBRoute.of("scm"), insertSql, insertParams);
                insertParams.clear();
            }
        }
        // 执行剩余的INSERT
        if (!insertParams.isEmpty()) {
            // Writes the rows left over when the group count is not a multiple of the batch size.
            DB.executeBatch(DBRoute.of("scm"), insertSql, insertParams);
            insertParams.clear();
        }
    }

    /**
     * 查询物料供需追溯表数据
     */
    private List<Map<String, Object>> queryTraceData(IMRPEnvProvider ctx, Object[] materialIdArray) {
        // 查询字段
        String selectFields = String.join(",", getSelectFields());
        // 查询条件
        QFilter qf1 = new QFilter("runlog", "=", ctx.getRunLog().getLong("id"));
        // Rows are limited to this run log, the given materials, and the purchased and
        // collaborative material attributes.
        QFilter qf2 = new QFilter("entryentity.subentryentity.cmaterial", "in", materialIdArray);
        QFilter qf3 = new QFilter("entryentity.subentryentity.cmaterialattr", "in",
                new String[]{MaterialAttrEnum.PURCHASEDPART.getValue(),
                        MaterialAttrEnum.COLLABORATIVEPART.getValue()});
        List<Map<String, Object>> result = new ArrayList<>(64);
        // The try-with-resources block closes the DataSet even if building the maps throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                "mrp_materialdetail_before", selectFields, new QFilter[]{qf1, qf2, qf3}, null)) {
            // Map keys are the aliases from getSelectFields, so later code reads short names such
            // as "csupplyqty".
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet) {
                Map<String, Object> rowData = new HashMap<>(fieldNames.length);
                for (String fieldName : fieldNames) {
                    rowData.put(fieldName, row.get(fieldName));
                }
                // 调整协同订单和新建计划订单的供应数据
                filterAndAdjustSupply(rowData);
                result.add(rowData);
            }
        }
        return result;
    }

    /**
     * 返回要查询的字段列表(去重)
     */
    private List<String> getSelectFields() {
        // Each path is aliased to its last segment to give the flat key used in the row maps.
        List<String> fields = new ArrayList<>(16);
        fields.add("entryentity.subentryentity.crequireorg crequireorg");
        fields.add("entryentity.subentryentity.cmaterial cmaterial");
        fields.add("entryentity.subentryentity.cmaterialattr cmaterialattr");
        fields.add("entryentity.subentryentity.cconfiguredcode cconfiguredcode");
        fields.add("entryentity.subentryentity.cdemandauxpty cdemandauxpty");
        fields.add("entryentity.subentryentity.crequiredate crequiredate");
        fields.add("entryentity.subentryentity.csupplydate csupplydate");
        fields.add("entryentity.subentryentity.csupplytypef7 csupplytypef7");
        fields.add("entryentity.subentryentity.csupplytype csupplytype");
        fields.add("entryentity.subentryentity.ccpsdate ccpsdate");
        fields.add("entryentity.subentryentity.ccpsqty ccpsqty");
        fields.add("entryentity.subentryentity.crequireqty crequireqty");
        fields.add("entryentity.subentryentity.csupplyqty csupplyqty");
        fields.add("entryentity.subentryentity.cdemandauxptyplan cdemandauxptyplan");
        fields.add("entryentity.subentryentity.csupplyorg csupplyorg");
        return fields;
    }

    /**
     * 过滤和调整供应数据
     * 协同件的协同订单：
     * 计划日期为空 → 供应数量=0
     * 计划日期不为空 → 供应日期=计划日期，供应量=表体计划数量
     * 新建计划订单：供应数量=0
     */
    private void filterAndAdjustSupply(Map<String, Object> rowData) {
        // 获取物料属性
        String materialAttr = toString(rowData.get("cmaterialattr"));
        // 获取供应类型
        String supplyTypeF7 = toString(rowData.get("csupplytypef7"));
        // This raw supply type text is compared below with a localized resource string.
        String supplyType = toString(rowData.get("csupplytype"));
        Date cpsDate = toDate(rowData.get("ccpsdate"));
        // 协同订单：无计划日期时供应数量为0，否则供应日期为计划日期，供应量=表体计划数量
        if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr) &&
                "mrp_collaborativeorder".equals(supplyTypeF7)) {
            // Setting the quantity to zero drops the row's supply, because calcPeriodData skips
            // zero quantities.
            if (cpsDate == null) {
                rowData.put("csupplyqty", BigDecimal.ZERO);
            }else {
                // The supply is moved to the planned date, and the quantity is replaced by
                // ccpsqty, or by zero when it is null.
                rowData.put("csupplydate", cpsDate);
                // 将供应量=表体计划数量
                Object cpsQty = rowData.get("ccpsqty");
                if (cpsQty != null) {
                    rowData.put("csupplyqty", toBigDecimal(cpsQty));
                } else {
                    rowData.put("csupplyqty", BigDecimal.ZERO);
                }
            }
        } else if ("mrp_planorder".equals(supplyTypeF7) && ResManager.loadKDString("新建计划订单",
                "ASSMatSupAnalysisResolver_2", "mmc-mrp-mservice-calcnode").equals(supplyType)) {
            // 去除新建计划订单的供应数量
            rowData.put("csupplyqty", BigDecimal.ZERO);
        }
    }

    /**
     * 按维度分组
     */
    private Map<String, List<Map<String, Object>>> groupByDimension(List<Map<String, Object>> traceDataList) {
        // HashMap iteration order is unspecified, so the insert order of entries does not follow
        // the order of the trace rows.
        Map<String, List<Map<String, Object>>> grouped = new HashMap<>(64);
        for (Map<String, Object> rowData : traceDataList) {
            String key = buildDimensionKey(rowData);
            List<Map<String, Object>> list = grouped.computeIfAbsent(key, k -> new ArrayList<>(8));
            list.add(rowData);
        }
        return grouped;
    }

    /**
     * 构建维度key
     */
    private String buildDimensionKey(Map<String, Object> rowData) {
        // Example: org 100, material 200, attribute a, a blank configured code and the aux flag
        // off give "100_200_a_0_0". A null org or material is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(toString(rowData.get("crequireorg"))).append("_");
        sb.append(toString(rowData.get("cmaterial"))).append("_");
        sb.append(toString(rowData.get("cmaterialattr"))).append("_");
        String configuredCode = toString(rowData.get("cconfiguredcode"));
        sb.append(StringUtils.isNotBlank(configuredCode) ? configuredCode : "0").append("_");
        // The aux property only splits groups when cdemandauxptyplan is true; otherwise rows with
        // different aux values share one group under "0".
        boolean auxPtyPlan = toBoolean(rowData.get("cdemandauxptyplan"));
        if (auxPtyPlan) {
            String auxPty = toString(rowData.get("cdemandauxpty"));
            sb.append(StringUtils.isNotBlank(auxPty) ? auxPty : "0");
        } else {
            sb.append("0");
        }
        return sb.toString();
    }

    /**
     * 计算各时区的需求和供应数据（单维度）
     * 返回单个维度在各周期的需求和供应数据列表，短缺量初始化为0
     * @param groupRows 当前维度的数据行
     * @param planDate 计划日期
     * @param periodType 周期类型：D-日, W-周, M-月
     * @return 当前维度该周期的时区数据列表(按SEQ升序)
     */
    private List<ASSSparseCompactJsonUtils.PeriodData> calcPeriodData(
            List<Map<String, Object>> groupRows, Date planDate, String periodType) {
        // SEQ -> 需求数量
        Map<Integer, BigDecimal> demandMap = new HashMap<>(32);
        // SEQ -> 供应数量
        Map<Integer, BigDecimal> supplyMap = new HashMap<>(32);
        // The formatter is created per call rather than shared, and it formats both the start and
        // end dates.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        // 遍历当前维度的所有行，计算需求和供应
        for (Map<String, Object> rowData : groupRows) {
            // 处理需求数据
            Date requireDate = toDate(rowData.get("crequiredate"));
            BigDecimal requireQty = toBigDecimal(rowData.get("crequireqty"));
            // Rows without a Date value or with a zero quantity add nothing, so a seq only exists
            // where some quantity is non-zero.
            if (requireDate != null && requireQty.compareTo(BigDecimal.ZERO) != 0) {
                int seq = calcSeq(planDate, requireDate, periodType);
                BigDecimal existing = demandMap.get(seq);
                // Quantities in the same seq add up; demands of 5 and 3 that fall in seq 2 give 8.
                demandMap.put(seq, existing != null ? existing.add(requireQty) : requireQty);
            }
            // 处理供应数据
            Date supplyDate = toDate(rowData.get("csupplydate"));
            BigDecimal supplyQty = toBigDecimal(rowData.get("csupplyqty"));
            if (supplyDate != null && supplyQty.compareTo(BigDecimal.ZERO) != 0) {
                int seq = calcSeq(planDate, supplyDate, periodType);
                BigDecimal existing = supplyMap.get(seq);
                supplyMap.put(seq, existing != null ? existing.add(supplyQty) : supplyQty);
            }
        }
        // 收集所有SEQ并排序，生成 PeriodData 列表
        Set<Integer> allSeqs = new TreeSet<>();
        allSeqs.addAll(demandMap.keySet());
        allSeqs.addAll(supplyMap.keySet());
        List<ASSSparseCompactJsonUtils.PeriodData> dataList = new ArrayList<>(allSeqs.size());
        // Daily entries store only a date; weekly and monthly entries also store the period end.
        boolean hasEndDate = !"D".equals(periodType);
        for (Integer seq : allSeqs) {
            ASSSparseCompactJsonUtils.PeriodData pd = new ASSSparseCompactJsonUtils.PeriodData();
            pd.setSeq(seq);
            // 日期
            Date periodDate = ASSDatePeriodCalculator.getPeriodDate(planDate, periodType, seq);
            pd.setDate(sdf.format(periodDate));
            // 周、月存结束日期
            if (hasEndDate) {
                Date endDate = ASSDatePeriodCalculator.getPeriodEndDate(planDate, periodType, seq);
                pd.setEndDate(sdf.format(endDate));
            }
            // 需求、供应
            BigDecimal demand = demandMap.get(seq);
            BigDecimal supply = supplyMap.get(seq);
            // A seq that has only supply gets zero demand, and the reverse.
            pd.setDemand(demand != null ? demand : BigDecimal.ZERO);
            pd.setSupply(supply != null ? supply : BigDecimal.ZERO);
            // 短缺量初始为0
            pd.setShortage(BigDecimal.ZERO);

            dataList.add(pd);
        }
        return dataList;
    }

    /**
     * 计算日期对应的时区SEQ
     */
    private int calcSeq(Date planDate, Date targetDate, String periodType) {
        // Any period type other than "D" or "W" is handled as monthly.
        if ("D".equals(periodType)) {
            return ASSDatePeriodCalculator.calcDaySeq(planDate, targetDate);
        } else if ("W".equals(periodType)) {
            return ASSDatePeriodCalculator.calcWeekSeq(planDate, targetDate);
        } else {
            return ASSDatePeriodCalculator.calcMonthSeq(planDate, targetDate);
        }
    }

    /**
     * 计算当前维度在各SEQ间的累计短缺
     * 短缺量 = 前一SEQ短缺量 + 当前SEQ供应数量 - 当前SEQ需求数量
     */
    private void calcShortage(List<ASSSparseCompactJsonUtils.PeriodData> dataList) {
        // An empty group series leaves nothing to update.
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        // 获取最小和最大SEQ
        int minSeq = dataList.get(0).getSeq();
        int maxSeq = dataList.get(dataList.size() - 1).getSeq();
        // 构建 SEQ -> PeriodData 的快速查找Map
        Map<Integer, ASSSparseCompactJsonUtils.PeriodData> seqMap = new HashMap<>(dataList.size());
        for (ASSSparseCompactJsonUtils.PeriodData pd : dataList) {
            seqMap.put(pd.getSeq(), pd);
        }
        // 遍历计算所有SEQ间的短缺
        // 短缺量 = 前一SEQ短缺量 + 当前SEQ供应 - 当前SEQ需求
        BigDecimal prevShortage = BigDecimal.ZERO;
        // Seqs with no entry are skipped and carry the previous balance forward. Example: seq 1
        // with supply 10 and demand 4 gives 6, then seq 3 with demand 8 gives -2, so a negative
        // value means cumulative demand exceeds supply.
        for (int seq = minSeq; seq <= maxSeq; seq++) {
            ASSSparseCompactJsonUtils.PeriodData pd = seqMap.get(seq);
            if (pd != null) {
                BigDecimal shortage = prevShortage.add(pd.getSupply()).subtract(pd.getDemand());
                pd.setShortage(shortage);
                prevShortage = shortage;
            }
        }
    }

    /**
     * 构建INSERT SQL
     */
    private String buildInsertSql() {
        StringBuilder sql = new StringBuilder();
        // Column order must match the indices filled in buildInsertParams, 0 through 9.
        sql.append("INSERT INTO t_mrp_matsupanal_entry (");
        sql.append("fentryid, fid, freqorg, fmaterialid, fmaterialattr, ");
        sql.append("fconfiguredcodeid, fauxpropertyid, ");
        sql.append("fdailydata_tag, fweeklydata_tag, fmonthlydata_tag");
        sql.append(") VALUES (");
        sql.append("?, ?, ?, ?, ?, ");
        sql.append("?, ?, ");
        sql.append("?, ?, ?");
        sql.append(")");
        return sql.toString();
    }

    /**
     * 构建INSERT参数
     */
    private Object[] buildInsertParams(long entryId, long headId, Map<String, Object> firstRow,
                                       String dailyCompressed, String weeklyCompressed, String monthlyCompressed) {
        // Ten slots, one for each placeholder in buildInsertSql.
        Object[] params = new Object[10];
        params[0] = entryId;
        params[1] = headId;
        // toLong turns a null or unparsable org or material into 0.
        params[2] = toLong(firstRow.get("crequireorg"));
        params[3] = toLong(firstRow.get("cmaterial"));
        params[4] = toString(firstRow.get("cmaterialattr"));
        // 配置代码
        String configuredCode = toString(firstRow.get("cconfiguredcode"));
        // A blank code becomes 0, matching the "0" in the dimension key; a non-blank, non-numeric
        // code throws NumberFormatException.
        params[5] = StringUtils.isNotBlank(configuredCode) ? Long.parseLong(configuredCode) : 0L;
        // 辅助属性
        boolean auxPtyPlan = toBoolean(firstRow.get("cdemandauxptyplan"));
        if (auxPtyPlan) {
            String auxPty = toString(firstRow.get("cdemandauxpty"));
            // Same rule as the key: the aux property is stored only when the flag is on, and blank
            // or off becomes 0.
            params[6] = StringUtils.isNotBlank(auxPty) ? Long.parseLong(auxPty) : 0L;
        } else {
            params[6] = 0L;
        }
        // 三种CompactJson数据
        params[7] = dailyCompressed;
        params[8] = weeklyCompressed;
        params[9] = monthlyCompressed;
        return params;
    }

    // ========== 工具方法 ==========

    private String toString(Object obj) {
        // Null stays null, so callers test it with isNotBlank or compare it with equals on a
        // constant.
        if (obj == null) return null;
        return String.valueOf(obj);
    }

    private Date toDate(Object obj) {
        if (obj == null) return null;
        // Any value that is not a Date is treated as missing, which makes calcPeriodData skip that
        // side of the row.
        if (obj instanceof Date) return (Date) obj;
        return null;
    }

    private BigDecimal toBigDecimal(Object obj) {
        // Null and unparsable values both become zero, so they never add to demand or supply.
        if (obj == null) return BigDecimal.ZERO;
        if (obj instanceof BigDecimal) return (BigDecimal) obj;
        try {
            return new BigDecimal(obj.toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private long toLong(Object obj) {
        if (obj == null) return 0L;
        if (obj instanceof Long) return (Long) obj;
        // Other numeric types are truncated to long, and strings are parsed; failures give 0.
        if (obj instanceof Number) return ((Number) obj).longValue();
        try {
            return Long.parseLong(obj.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private boolean toBoolean(Object obj) {
        if (obj == null) return false;
        if (obj instanceof Boolean) return (Boolean) obj;
        String str = obj.toString();
        // Only "true" in any case or "1" counts as true; anything else, null included, is false.
        return "true".equalsIgnoreCase(str) || "1".equals(str);
    }
}
