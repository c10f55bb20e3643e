/*
 * Builds MPS supply-demand analysis entries for one MRP event. It reads requirement and supply
 * trace rows for the given dependent source numbers and adjusts the supply on some of them. From
 * each requirement group it keeps either the whole group, when its top material is planned as MPS,
 * or the rows traced downward from each MPS material found in the group, relabelled with that
 * material as the top. Kept rows are grouped by top material, top org, require org, material and
 * material attribute. Each group becomes one daily series of demand, supply and running balance,
 * compressed to a string and inserted in batches under the event's head id.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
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
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.utils.ASSDatePeriodCalculator;
import kd.mmc.mrp.utils.ASSSparseCompactJsonUtils;
import kd.mmc.mrp.utils.ASSSparseCompactJsonUtils.PeriodData;

/**
 * @description 解析MPS供需分析相关事件
 */
public class MPSSupplyAssResolver implements IEventResolver {

    private static final Log logger = LogFactory.getLog(MPSSupplyAssResolver.class);
    /**
     * Upper bound on buffered insert parameter rows; execute passes the buffer and clears it each
     * time it reaches this size, then once more for any remainder.
     */
    private static final int INSERT_BATCH_SIZE = 5000;
    /**
     * Pattern used by calcPeriodData to render each period's date as text inside the compressed
     * daily data.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Entry point for one event: it parses the source number list, stops early with a log line
     * when that list or the trace query is empty, and otherwise turns each dimension group into
     * exactly one inserted row.
     */
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        String ptoDependSourceNoJson = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
        // The parameter read under KEY_MATERIAL_ID is parsed as a JSON list of strings; its values
        // are matched against the source bill number field in queryTraceData, and a null or empty
        // list ends the event with nothing written.
        List<String> ptoDependSourceNoList = SerializationUtils.fromJsonStringToList(ptoDependSourceNoJson, String.class);
        // Every inserted row carries this value as fid.
        long headId = Long.parseLong(event.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID).toString());
        if (ptoDependSourceNoList == null || ptoDependSourceNoList.isEmpty()) {
            logger.info(String.format("ctxid: %s, mrprunner-MPSSupplyAssResolver-ptoDependSourceNoList-empty",
                    ctx.getMRPContextId()));
            return;
        }

        Object[] ptoDependSourceNoArray = ptoDependSourceNoList.toArray(new Object[0]);
        // 查询追溯数据
        List<Map<String, Object>> traceDataList = queryTraceData(ctx, ptoDependSourceNoArray);
        if (traceDataList.isEmpty()) {
            logger.info(String.format("ctxid: %s, mrprunner-MPSSupplyAssResolver-traceData-empty",
                    ctx.getMRPContextId()));
            return;
        }

        // 按维度分组
        Map<String, List<Map<String, Object>>> groupedData = groupByDimension(traceDataList);
        // 计算每个维度的日数据并落库
        Date planDate = ctx.getPlanDate();
        // 批量收集参数，减少I/O
        List<Object[]> insertParams = new ArrayList<>(INSERT_BATCH_SIZE);

        // 提前生成所有实体ID，减少I/O
        long[] entryIds = ID.genLongIds(groupedData.size());
        // One id per dimension group is requested up front; idIndex advances once per group in the
        // loop below, so the array is read exactly to its end.
        int idIndex = 0;

        String insertSql = buildInsertSql();
        DBRoute route = DBRoute.of("scm");

        for (Map.Entry<String, List<Map<String, Object>>> entry : groupedData.entrySet()) {
            List<Map<String, Object>> groupRows = entry.getValue();
            // All rows in a group share the five key fields, so the first row supplies the org,
            // product and material columns for the whole group.
            Map<String, Object> firstRow = groupRows.get(0);

            // 计算日数据并压缩（每个维度一条记录）
            List<PeriodData> dailyDataList = calcPeriodData(groupRows, planDate, "D");
            // calcShortage needs the list in ascending seq order, which calcPeriodData provides,
            // and it must run before compressing so the balances end up in the string.
            calcShortage(dailyDataList);
            String dailyCompressed = ASSSparseCompactJsonUtils.compress(dailyDataList, false);

            // 构建参数并收集
            Object[] params = buildInsertParams(entryIds[idIndex++], headId, firstRow, dailyCompressed);
            insertParams.add(params);

            // 批量满了就执行
            if (insertParams.size() >= INSERT_BATCH_SIZE) {
                // Each full batch of INSERT_BATCH_SIZE parameter rows is passed with insertSql and
                // the list is then cleared, so the buffer never exceeds 5000 rows and no row is
                // passed twice.
                DB.executeBatch(route, insertSql, insertParams);
                insertParams.clear();
            }
        }

        // 插入剩余数据
        if (!insertParams.isEmpty()) {
            // Covers the last partial batch, e.g. 12,345 groups leave 2,345 parameter rows after
            // two full batches of 5000.
            DB.executeBatch(route, insertSql, insertParams);
            insertParams.clear();
        }
    }

    /**
     * 查询追溯数据
     *
     * @param ctx ctx
     * @param ptoDependSourceNoArray 依赖原始单号
     * @return 追溯数据
     */
    private List<Map<String, Object>> queryTraceData(IMRPEnvProvider ctx, Object[] ptoDependSourceNoArray) {
        String selectFields = String.join(",", getSelectFields());

        // Restricts the query to the current run log's id and to rows whose source bill number is
        // in the given list; the aliases from getSelectFields become the map keys used everywhere
        // else.
        QFilter qf1 = new QFilter("runlog", "=", ctx.getRunLog().getLong("id"));
        QFilter qf2 = new QFilter("entryentity.subentryentity.creqsourcebillno", "in", ptoDependSourceNoArray);

        // 预估结果集大小
        List<Map<String, Object>> result = new ArrayList<>(64);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "mrp_materialdetail_before",
                selectFields,
                new QFilter[]{qf1, qf2},
                null)) {
            // Field names are read once from the row metadata and every row is copied into its own
            // HashMap, so later steps can modify and copy rows independently of the DataSet.
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet) {
                Map<String, Object> rowData = new HashMap<>(fieldNames.length);
                for (String fieldName : fieldNames) {
                    rowData.put(fieldName, row.get(fieldName));
                }
                // Adjustment happens per row before tracing, so every copy made in
                // processTraceData carries the adjusted supply date and quantity.
                filterAndAdjustSupply(rowData); //对供给量、供给日期进行过滤、修正
                result.add(rowData);
            }
        }
        // The DataSet is closed when the try block ends, before tracing; processTraceData returns
        // a new list that may hold more or fewer rows than were read.
        return processTraceData(result, ctx);
    }


    /**
     * 获取查询字段
     *
     * @return 查询字段
     */
    private List<String> getSelectFields() {
        // Each entry aliases a subentry field to its bare name, which is the key the rest of the
        // class reads from each row map.
        List<String> fields = new ArrayList<>(16);
        fields.add("entryentity.subentryentity.creqsourcebillno creqsourcebillno");
        fields.add("entryentity.subentryentity.topmaterial topmaterial");
        fields.add("entryentity.subentryentity.toprequireorg toprequireorg");
        fields.add("entryentity.subentryentity.crequireorg crequireorg");
        fields.add("entryentity.subentryentity.cmaterial cmaterial");
        fields.add("entryentity.subentryentity.cmaterialattr cmaterialattr");
        fields.add("entryentity.subentryentity.crequiredate crequiredate");
        fields.add("entryentity.subentryentity.csupplydate csupplydate");
        fields.add("entryentity.subentryentity.csupplytypef7 csupplytypef7");
        fields.add("entryentity.subentryentity.csupplytype csupplytype");
        fields.add("entryentity.subentryentity.ccpsdate ccpsdate");
        fields.add("entryentity.subentryentity.ccpsqty ccpsqty");
        fields.add("entryentity.subentryentity.crequireqty crequireqty");
        fields.add("entryentity.subentryentity.csupplyqty csupplyqty");
        fields.add("entryentity.subentryentity.cadjustsourcebillno cadjustsourcebillno");
        fields.add("entryentity.subentryentity.csupadjustsourcebillno csupadjustsourcebillno");
        fields.add("entryentity.subentryentity.ptodependsourceno ptodependsourceno");
        fields.add("entryentity.subentryentity.dependsourceno dependsourceno");
        return fields;
    }

    /**
     * 过滤、调整供给量、供给日期
     *
     * @param rowData 源数据
     */
    private void filterAndAdjustSupply(Map<String, Object> rowData) {
        // Only the material attribute, the two supply type values and the CPS date decide the
        // adjustment; rows matching neither branch keep their queried supply values.
        String materialAttr = toString(rowData.get("cmaterialattr"));
        String supplyTypeF7 = toString(rowData.get("csupplytypef7"));
        String supplyType = toString(rowData.get("csupplytype"));
        Date cpsDate = toDate(rowData.get("ccpsdate"));

        // For a collaborative part supplied by a collaborative order, CPS figures replace the
        // supply: with no CPS date the quantity becomes zero, so calcPeriodData skips its supply;
        // otherwise the CPS date and quantity (zero if missing) are used.
        if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)
                && "mrp_collaborativeorder".equals(supplyTypeF7)) {
            if (cpsDate == null) {
                rowData.put("csupplyqty", BigDecimal.ZERO);
            } else {
                rowData.put("csupplydate", cpsDate);
                Object cpsQty = rowData.get("ccpsqty");
                rowData.put("csupplyqty", cpsQty != null ? toBigDecimal(cpsQty) : BigDecimal.ZERO);
            }
        } else if ("mrp_planorder".equals(supplyTypeF7)
                && ResManager.loadKDString("新建计划订单", "MPSSupplyAssResolver_0", "mmc-mrp-mservice-calcnode", new Object[0]).equals(supplyType)) {
            // A planned order whose supply type equals the localized text loaded for key
            // MPSSupplyAssResolver_0 contributes no supply, while its demand is still counted.
            rowData.put("csupplyqty", BigDecimal.ZERO);
        }
    }

    /**
     * 1、按需求来源单号分组
     * 2、根物料为MPS时保留该组原始数据
     * 3、从组内其他MPS物料向下追溯，并以该MPS物料作为顶层物料
     *
     * @param baseResult 查询数据
     * @param ctx ctx
     * @return 追溯后的数据
     */
    private List<Map<String, Object>> processTraceData(List<Map<String, Object>> baseResult, IMRPEnvProvider ctx) {
        // Rows are grouped by creqsourcebillno; rows where it is blank are dropped here and never
        // reach the result.
        if (baseResult.isEmpty()) {
            return baseResult;
        }

        // 按依赖原始单号分组
        Map<String, List<Map<String, Object>>> groupBySourceNo = new HashMap<>(64);
        for (Map<String, Object> row : baseResult) {
            String sourceNo = toString(row.get("creqsourcebillno"));
            if (StringUtils.isBlank(sourceNo)) {
                continue;
            }
            groupBySourceNo.computeIfAbsent(sourceNo, k -> new ArrayList<>()).add(row);
        }

        List<Map<String, Object>> finalResult = new ArrayList<>(baseResult.size() * 2);

        // 遍历每个分组
        for (List<Map<String, Object>> groupRows : groupBySourceNo.values()) {
            if (groupRows.isEmpty()) {
                continue;
            }

            // The first row's top material and org stand for the whole group. A group whose root
            // is planned as MPS is copied unchanged, and MPS materials inside it are still traced
            // below, so one row can appear several times under different top materials.
            String rootMaterial = toString(groupRows.get(0).get("topmaterial"));
            String rootOrg = toString(groupRows.get(0).get("toprequireorg"));

            // 检查根物料是否是MPS
            if (StringUtils.isNotBlank(rootMaterial) && StringUtils.isNotBlank(rootOrg)) {
                Map<String, Object> rootInfo = ctx.getMaterialPlanInfo(rootMaterial, rootOrg);
                if (rootInfo != null) {
                    Object rootPlanMode = rootInfo.get("realplanmode");
                    if (rootPlanMode != null && MaterialPlanMode.MPS.getValue().equals(String.valueOf(rootPlanMode))) {
                        // 根物料是MPS，直接使用原始数据
                        finalResult.addAll(groupRows);
                    }
                }
            }

            // 查找MPS物料
            Map<String, Set<String>> mpsMaterialMap = findMPSMaterials(groupRows, ctx);

            // 构建追溯索引
            Map<String, List<Map<String, Object>>> demandTraceIndex = new HashMap<>(groupRows.size());
            Map<String, List<Map<String, Object>>> relateSourceIndex = new HashMap<>(groupRows.size());
            Map<String, List<Map<String, Object>>> materialOrgIndex = new HashMap<>(groupRows.size());

            // Three indexes are built once per group: rows by cadjustsourcebillno and rows by
            // dependsourceno, which traceDown uses for child lookups, and rows by material#org,
            // which give the start rows for each MPS material.
            for (Map<String, Object> row : groupRows) {
                // 按需求追溯单号索引
                String demandTraceNo = toString(row.get("cadjustsourcebillno"));
                if (StringUtils.isNotBlank(demandTraceNo)) {
                    demandTraceIndex.computeIfAbsent(demandTraceNo, k -> new ArrayList<>()).add(row);
                }

                // 按依赖原始单号索引
                String relateSourceNo = toString(row.get("dependsourceno"));
                if (StringUtils.isNotBlank(relateSourceNo)) {
                    relateSourceIndex.computeIfAbsent(relateSourceNo, k -> new ArrayList<>()).add(row);
                }

                // 按物料-组织索引
                String mat = toString(row.get("cmaterial"));
                String matOrg = toString(row.get("crequireorg"));
                if (StringUtils.isNotBlank(mat) && StringUtils.isNotBlank(matOrg)) {
                    // The '#' join matches the key built in findMPSMaterials and the lookup below,
                    // e.g. material 100 and org 7 give '100#7'.
                    materialOrgIndex.computeIfAbsent(mat + "#" + matOrg, k -> new ArrayList<>()).add(row);
                }
            }

            // 从MPS物料开始追溯
            for (Map.Entry<String, Set<String>> entry : mpsMaterialMap.entrySet()) {
                String org = entry.getKey();
                Set<String> materials = entry.getValue();

                for (String mpsMaterial : materials) {
                    // 跳过根物料
                    if (mpsMaterial.equals(rootMaterial) && org.equals(rootOrg)) {
                        continue;
                    }

                    List<Map<String, Object>> startRows = materialOrgIndex.get(mpsMaterial + "#" + org);
                    if (startRows == null || startRows.isEmpty()) {
                        continue;
                    }

                    // 使用 Set 避免重复处理（使用IdentityHashMap对应的Set）
                    Set<Map<String, Object>> collectedRows = Collections.newSetFromMap(new IdentityHashMap<>());

                    // collectedRows is fresh for each MPS material, so a row reachable from two
                    // MPS materials is collected once for each; identity comparison keeps distinct
                    // rows apart even when their contents are equal.
                    for (Map<String, Object> startRow : startRows) {
                        traceDown(startRow, demandTraceIndex, relateSourceIndex, collectedRows);
                    }

                    // 将追溯到的数据添加到结果中
                    for (Map<String, Object> row : collectedRows) {
                        // Rows are copied before relabelling because the same map may already sit
                        // in finalResult or be copied again for another MPS material; changing it
                        // in place would alter those too.
                        Map<String, Object> copiedRow = new HashMap<>(row);
                        copiedRow.put("topmaterial", mpsMaterial);
                        copiedRow.put("toprequireorg", org);
                        finalResult.add(copiedRow);
                    }
                }
            }
        }

        return finalResult;
    }

    /**
     * 查找MPS物料
     *
     * @param groupRows 数据
     * @param ctx ctx
     * @return mps物料
     */
    private Map<String, Set<String>> findMPSMaterials(List<Map<String, Object>> groupRows, IMRPEnvProvider ctx) {
        // checkedKeys makes each material#org pair ask the context at most once per group. The
        // result maps org to its MPS materials, e.g. rows (M1,O1), (M2,O1), (M1,O1) with only M1
        // planned as MPS give {O1=[M1]}.
        Set<String> checkedKeys = new HashSet<>(16);
        Map<String, Set<String>> result = new HashMap<>(2);

        for (Map<String, Object> row : groupRows) {
            String material = toString(row.get("cmaterial"));
            String org = toString(row.get("crequireorg"));

            if (StringUtils.isBlank(material) || StringUtils.isBlank(org)) {
                continue;
            }

            // 跳过已检查的物料-组织组合
            String key = material + "#" + org;
            if (checkedKeys.contains(key)) {
                continue;
            }
            checkedKeys.add(key);

            // 获取物料计划信息
            Map<String, Object> info = ctx.getMaterialPlanInfo(material, org);
            if (info == null) {
                continue;
            }

            // The plan mode is compared as text, so a numeric or string value matches MPS's value
            // alike.
            Object planMode = info.get("realplanmode");
            if (planMode != null && MaterialPlanMode.MPS.getValue().equals(String.valueOf(planMode))) {
                // 按组织分组存储
                result.computeIfAbsent(org, k -> new HashSet<>()).add(material);
            }
        }

        return result;
    }

    /**
     * 从指定行向下追溯，收集关联的数据行
     *
     * @param row row
     * @param demandTraceIndex demandTraceIndex
     * @param relateSourceIndex relateSourceIndex
     * @param visited visited
     */
    private void traceDown(Map<String, Object> row, Map<String, List<Map<String, Object>>> demandTraceIndex,
                           Map<String, List<Map<String, Object>>> relateSourceIndex, Set<Map<String, Object>> visited) {
        // visited is also the output: a row already present stops the walk, which ends cycles in
        // the trace links. Recursion depth grows with the length of the chain.
        if (!visited.add(row)) {
            return;
        }
        // 按供给追溯单号（供给方向）
        String supplyTraceNo = toString(row.get("csupadjustsourcebillno"));
        // Supply direction: this row's csupadjustsourcebillno is looked up among rows'
        // cadjustsourcebillno, reaching rows whose demand traces back to this supply.
        if (StringUtils.isNotBlank(supplyTraceNo)) {
            List<Map<String, Object>> childRows = demandTraceIndex.get(supplyTraceNo);
            if (childRows != null) {
                for (Map<String, Object> childRow : childRows) {
                    traceDown(childRow, demandTraceIndex, relateSourceIndex, visited);
                }
            }
        }

        // 按主产品单号（产品线追溯）
        String ptoDependSourceNo = toString(row.get("ptodependsourceno"));
        // Product line direction: this row's ptodependsourceno is matched against other rows'
        // dependsourceno.
        if (StringUtils.isNotBlank(ptoDependSourceNo)) {
            List<Map<String, Object>> childRows = relateSourceIndex.get(ptoDependSourceNo);
            if (childRows != null) {
                for (Map<String, Object> childRow : childRows) {
                    traceDown(childRow, demandTraceIndex, relateSourceIndex, visited);
                }
            }
        }
    }

    /**
     * 按维度分组
     *
     * @param traceDataList 追溯数据
     * @return 以分组数据
     */
    private Map<String, List<Map<String, Object>>> groupByDimension(List<Map<String, Object>> traceDataList) {
        // 预估分组数量
        Map<String, List<Map<String, Object>>> grouped = new HashMap<>(64);
        for (Map<String, Object> rowData : traceDataList) {
            // Each row joins the list for its five-part key, and rows keep their input order
            // within a group.
            String key = buildDimensionKey(rowData);
            List<Map<String, Object>> list = grouped.computeIfAbsent(key, k -> new ArrayList<>(8));
            list.add(rowData);
        }
        return grouped;
    }

    /**
     * 构建维度键
     *
     * @param rowData rowData
     * @return 维度键
     */
    private String buildDimensionKey(Map<String, Object> rowData) {
        // Fields are joined with '_', and a null value is appended as the text 'null', so rows
        // missing the same field still share a group. For example top material 10, top org 1, org
        // 2, material 20 and attribute A give '10_1_2_20_A'.
        StringBuilder sb = new StringBuilder();
        sb.append(toString(rowData.get("topmaterial"))).append("_");
        sb.append(toString(rowData.get("toprequireorg"))).append("_");
        sb.append(toString(rowData.get("crequireorg"))).append("_");
        sb.append(toString(rowData.get("cmaterial"))).append("_");
        sb.append(toString(rowData.get("cmaterialattr")));
        return sb.toString();
    }


    /**
     * 计算周期数据
     *
     * @param groupRows  数据
     * @param planDate   计划日期
     * @param periodType 周期类型
     * @return 周期数据
     */
    private List<PeriodData> calcPeriodData(List<Map<String, Object>> groupRows, Date planDate, String periodType) {
        // 按序号汇总需求和供给
        Map<Integer, BigDecimal> demandMap = new HashMap<>(32);
        Map<Integer, BigDecimal> supplyMap = new HashMap<>(32);
        // A new formatter per call keeps SimpleDateFormat, which holds mutable state, local to
        // this call.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        for (Map<String, Object> rowData : groupRows) {
            // 处理需求
            Date requireDate = toDate(rowData.get("crequiredate"));
            BigDecimal requireQty = toBigDecimal(rowData.get("crequireqty"));
            // Rows with no date, a non-Date value or a zero quantity add nothing; demand and
            // supply are judged separately, so a row may count on only one side.
            if (requireDate != null && requireQty.compareTo(BigDecimal.ZERO) != 0) {
                int seq = calcSeq(planDate, requireDate, periodType);
                BigDecimal existing = demandMap.get(seq);
                // Quantities landing on the same seq are summed, e.g. demands of 5 and 7 both on
                // seq 3 give 12.
                demandMap.put(seq, existing != null ? existing.add(requireQty) : requireQty);
            }

            // 处理供给
            Date supplyDate = toDate(rowData.get("csupplydate"));
            BigDecimal supplyQty = toBigDecimal(rowData.get("csupplyqty"));
            if (supplyDate != null && supplyQty.compareTo(BigDecimal.ZERO) != 0) {
                int seq = calcSeq(planDate, supplyDate, periodType);
                BigDecimal existing = supplyMap.get(seq);
                supplyMap.put(seq, existing != null ? existing.add(supplyQty) : supplyQty);
            }
        }

        // 合并所有序号，使用TreeSet有序存储（避免后续排序）
        Set<Integer> allSeqs = new TreeSet<>();
        // The TreeSet yields the union of seqs in ascending order, which calcShortage relies on
        // when it reads the first and last elements.
        allSeqs.addAll(demandMap.keySet());
        allSeqs.addAll(supplyMap.keySet());

        // 构建PeriodData列表
        List<PeriodData> dataList = new ArrayList<>(allSeqs.size());
        for (Integer seq : allSeqs) {
            PeriodData pd = new PeriodData();
            pd.setSeq(seq);
            // The printed date is derived from planDate and seq rather than taken from any row, so
            // all rows folded into one seq share it.
            Date periodDate = ASSDatePeriodCalculator.getPeriodDate(planDate, periodType, seq);
            pd.setDate(sdf.format(periodDate));
            BigDecimal demand = demandMap.get(seq);
            BigDecimal supply = supplyMap.get(seq);
            pd.setDemand(demand != null ? demand : BigDecimal.ZERO);
            pd.setSupply(supply != null ? supply : BigDecimal.ZERO);
            // Starts at zero; calcShortage fills in the real balance afterwards.
            pd.setShortage(BigDecimal.ZERO);
            dataList.add(pd);
        }

        return dataList;
    }

    /**
     * 根据计划日期、目标日期、周期类型计算周期序号
     *
     * @param planDate   计划日期
     * @param targetDate 目标日期
     * @param periodType 周期类型
     * @return 周期序号
     */
    private int calcSeq(Date planDate, Date targetDate, String periodType) {
        // execute always passes 'D', so the day sequence from ASSDatePeriodCalculator is used.
        if ("D".equals(periodType)) {
            return ASSDatePeriodCalculator.calcDaySeq(planDate, targetDate);
        }
        return 0;
    }

    /**
     * 计算欠料缺料
     *
     * @param dataList 按序号升序的周期数据
     */
    private void calcShortage(List<PeriodData> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        // 记录最小和最大序号，保证连续范围
        int minSeq = dataList.get(0).getSeq();
        int maxSeq = dataList.get(dataList.size() - 1).getSeq();

        // 构建序号到PeriodData的映射
        Map<Integer, PeriodData> seqMap = new HashMap<>(dataList.size());
        for (PeriodData pd : dataList) {
            seqMap.put(pd.getSeq(), pd);
        }

        // 线性计算：从minSeq到maxSeq
        BigDecimal prevShortage = BigDecimal.ZERO;
        for (int seq = minSeq; seq <= maxSeq; seq++) {
            PeriodData pd = seqMap.get(seq);
            if (pd == null) {
                // 跳过没有数据的序号
                continue;
            }
            // The stored value is a running balance: previous balance plus supply minus demand.
            // Example: seq 0 with supply 10 and demand 4 gives 6; seq 2 with supply 0 and demand 9
            // gives -3, where a negative value means cumulative demand exceeds supply.
            BigDecimal shortage = prevShortage.add(pd.getSupply()).subtract(pd.getDemand());
            pd.setShortage(shortage);
            prevShortage = shortage;
        }
    }

    /**
     * 构建插入SQL
     *
     * @return 插入SQL
     */
    private String buildInsertSql() {
        StringBuilder sql = new StringBuilder();
        // The twelve placeholders must stay in the same order as the array built by
        // buildInsertParams.
        sql.append("INSERT INTO t_mrp_mpssupplyassentry (");
        sql.append("fentryid, fid, ");
        sql.append("frequireorg, fprequireorg, fproductline, fproductfamily, fproductseries, fproductmodel, ");
        sql.append("fproduct, fmaterial, fmaterialattr, fdailydata_tag");
        sql.append(") VALUES (");
        sql.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
        sql.append(")");
        return sql.toString();
    }

    /**
     * 构建插入参数
     *
     * @param entryId        分录 ID
     * @param headId         表头 ID
     * @param firstRow       首条数据
     * @param dailyCompressed 日数据压缩串
     * @return 插入参数
     */
    private Object[] buildInsertParams(long entryId, long headId, Map<String, Object> firstRow, String dailyCompressed) {
        // Indexes follow the column list in buildInsertSql; id values that are missing or
        // non-numeric become 0 through toLong.
        Object[] params = new Object[12];
        params[0] = entryId;                    // fentryid
        params[1] = headId;                     // fid
        params[2] = toLong(firstRow.get("crequireorg"));   // frequireorg
        params[3] = toLong(firstRow.get("toprequireorg")); // fprequireorg

        // The four product hierarchy columns are always written as 0.
        params[4] = 0L; // fproductline
        params[5] = 0L; // fproductfamily
        params[6] = 0L; // fproductseries
        params[7] = 0L; // fproductmodel

        params[8] = toLong(firstRow.get("topmaterial"));   // fproduct
        params[9] = toLong(firstRow.get("cmaterial"));     // fmaterial
        // The material attribute is stored as text, unlike the numeric id columns.
        params[10] = toString(firstRow.get("cmaterialattr")); // fmaterialattr
        params[11] = dailyCompressed;                      // fdailydata_tag
        return params;
    }

    private String toString(Object obj) {
        // Null stays null rather than becoming the text 'null', so isBlank checks treat it as
        // blank.
        if (obj == null) {
            return null;
        }
        return String.valueOf(obj);
    }

    private Date toDate(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Date) {
            return (Date) obj;
        }
        // Values of any other type count as no date, which makes calcPeriodData skip that row's
        // quantity.
        return null;
    }

    private BigDecimal toBigDecimal(Object obj) {
        if (obj == null) {
            return BigDecimal.ZERO;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        // Other types go through their text form; text that does not parse, such as 'abc', counts
        // as zero.
        try {
            return new BigDecimal(obj.toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private long toLong(Object obj) {
        if (obj == null) {
            return 0L;
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        // Text such as '123' parses to 123; anything unparsable gives 0.
        try {
            return Long.parseLong(obj.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private boolean toBoolean(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        String str = obj.toString();
        // Only 'true' in any case or '1' count as true; for example 'yes' gives false.
        return "true".equalsIgnoreCase(str) || "1".equals(str);
    }
}
