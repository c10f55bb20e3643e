/*
 * Reduces each group of demand rows into up to seven output rows, one per data type A to G. Each
 * row has ten fixed key fields followed by one column per displayed month and week. The
 * constructor fixes that layout, the start of the plan month and the lookup of prefilled arrays.
 * For each group, reduce seeds every type's array from the first row or from materialDetailDatas,
 * adds original-prediction quantities and recomputes incremental-rhythm differences row by row,
 * then derives the weekly and monthly GAP rows and clears shortage cells from the finished arrays.
 * Date-to-column lookups are cached in instance maps that persist across reduce calls.
 */
package kd.mmc.mrp.report.project;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ProjectKittingDemandDataReduceGroupFunction extends ReduceGroupFunctionWithCollector {

    /**
     * Number of fixed leading fields that buildRowMeta creates. clearNoLink starts converting at
     * this index, so only the month and week columns after the ten key fields are turned into
     * strings.
     */
    final static int COUNT = 10;
    // 类型过滤 A原始预测,B增量预测,C增量节奏,D完整物料需求,E按周节奏GAP,F按月节奏GAP,G缺料物料
    private final String typeFilter;

    /**
     * Summary mode: "A" hides product line and material, "B" hides material, and "C" shows both.
     * It also decides how many key parts initData uses and how the increment-type column is
     * merged. Null becomes "", which shows both fields like "C" but adds no extra key parts.
     */
    private final String sumtype;

    /**
     * Expected to hold "showMonthColumns" as a list of date strings and "showWeekColumns" as a map
     * from an integer month key to that month's week date strings. Both are turned into field keys
     * by ProjectQueryUtil.parseDateFieldKey.
     */
    private final Map<String, Object> showDateColumnMap;
    /**
     * Built once in the constructor. Every Object[] in reduce is sized to its field count and
     * addressed by its field indexes.
     */
    private final RowMeta rowMeta;

    // 当月第一天
    public final Date firstDayOfMonthDate;

    // 增量数据库数据
    // SUMTYPE,TYPE,productionorgunit,projectnumber,mrp_productline(,material)
    public final Map<String, Object[]> materialDetailDatas;
    // id,父id
    public final Map<Long, Long> productlineHierarchyMap;

    /**
     * A null filter or summary type becomes an empty string, so the later equals and split calls
     * need no null check. showDateColumnMap must be assigned before buildRowMeta runs, because the
     * layout is read from it.
     */
    public ProjectKittingDemandDataReduceGroupFunction(String entityname, String sumtype, String typeFilter,
                                                       Map<String, Object> showDateColumnMap, Date planDate,
                                                       Map<String, Object[]> materialDetailDatas, Map<Long, Long> productlineHierarchyMap) {
        this.typeFilter = (typeFilter == null) ? "" : typeFilter;
        this.sumtype = (sumtype == null) ? "" : sumtype;
        this.showDateColumnMap = showDateColumnMap;
        this.rowMeta = buildRowMeta();
        // 当月第一天
        LocalDate localDate = ProjectQueryUtil.getLocalDate(planDate);
        LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
        // Midnight at the start of the plan date's month in the system default time zone. Rows
        // billed before this instant are booked into the current month and week columns.
        this.firstDayOfMonthDate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
        this.materialDetailDatas = materialDetailDatas;
        this.productlineHierarchyMap = productlineHierarchyMap;
    }

    // 创建新的RowMeta
    private RowMeta buildRowMeta() {
        // The ten fixed fields come first in a fixed order, which COUNT relies on. Month columns
        // follow in list order, then week columns in the week map's iteration order, so ranges
        // counted back from the end of the layout land on week columns. Date columns are declared
        // as strings, but reduce stores BigDecimal values in them until clearNoLink converts them.
        List<Field> fieldList = new ArrayList<>(160);
        // 分录ID
        fieldList.add(new Field("materialdetailentryid", DataType.LongType));
        // A原始预测,B增量预测,C增量节奏,D完整物料需求,E按周节奏GAP,F按月节奏GAP,G缺料物料
        fieldList.add(new Field(KEY_DATA_TYPE, DataType.StringType));
        // 期初库存
        fieldList.add(new Field(KEY_DATA_INVENTORY, DataType.BigDecimalType));
        // 缺料物料
        fieldList.add(new Field(KEY_DATA_SHORTAGEMATERIAL, DataType.StringType));
        // 归属组织 productionorgunit
        fieldList.add(new Field("requireorg", DataType.LongType));
        // 补充产品线父id producthierarchy
        fieldList.add(new Field("producthierarchy", DataType.LongType));
        // 项目编号
        fieldList.add(new Field("project", DataType.LongType));
        // 产品线
        fieldList.add(new Field("productline", DataType.LongType));
        // 物料
        fieldList.add(new Field("requirematerial", DataType.LongType));
        // 增量类型
        fieldList.add(new Field("dji_incrementtype", DataType.StringType));
        // With no date columns configured, the layout holds only the ten fixed fields.
        if (showDateColumnMap == null || showDateColumnMap.isEmpty()) {
            return new RowMeta(fieldList.toArray(new Field[0]));
        }
        @SuppressWarnings("unchecked") List<String> monthColumnList = (List<String>) showDateColumnMap.get("showMonthColumns");
        if (monthColumnList != null && !monthColumnList.isEmpty()) {
            for (String dateStr : monthColumnList) {
                String dateFieldKey = ProjectQueryUtil.parseDateFieldKey(dateStr);
                fieldList.add(new Field(dateFieldKey, DataType.StringType));
            }
        }
        // Week columns are appended after all month columns, grouped by the month key they belong
        // to.
        @SuppressWarnings("unchecked") Map<Integer, List<String>> weekColumns = (Map<Integer, List<String>>) showDateColumnMap.get("showWeekColumns");
        if (weekColumns != null && !weekColumns.isEmpty()) {
            for (Map.Entry<Integer, List<String>> entry : weekColumns.entrySet()) {
                List<String> list = entry.getValue();
                for (String dateStr : list) {
                    String dateFieldKey = ProjectQueryUtil.parseDateFieldKey(dateStr);
                    fieldList.add(new Field(dateFieldKey, DataType.StringType));
                }
            }
        }

        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    // 获取新的RowMeta结构
    public RowMeta getResultRowMeta() {
        // Returns the layout built in the constructor; every array emitted by reduce matches it
        // field for field.
        return this.rowMeta;
    }

    /**
     * Cache from bill date to month column index, holding -1 when a date maps to no displayed
     * column. As an instance field it survives across reduce calls and gains one entry per
     * distinct date.
     */
    private Map<Date, Integer> monthDateMap = new HashMap<>(365);
    /**
     * Same caching scheme as monthDateMap, but for week column indexes.
     */
    private Map<Date, Integer> weekDateMap = new HashMap<>(365);

    /**
     * Runs once per group and emits the selected rows in order A to G. The first row seeds all
     * seven arrays; when a type filter is set, every row then adds to A and recomputes C at its
     * month and week columns. After the loop, the weekly GAP (E), its monthly minimum, the
     * shortage clearing on G and the monthly GAP (F) are derived from D and B, and the increment
     * type is merged according to the summary mode.
     */
    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // 原始预测
        Object[] originalPredictionData = new Object[rowMeta.getFieldCount()];
        // 增量预测
        Object[] incrementalPredictionData = new Object[rowMeta.getFieldCount()];
        // 增量节奏
        Object[] incrementalRhythmData = new Object[rowMeta.getFieldCount()];
        // 完整物料需求
        Object[] CompleteMaterialsData = new Object[rowMeta.getFieldCount()];
        // 按周节奏GAP
        Object[] weeklyRhythmGAPData = new Object[rowMeta.getFieldCount()];
        // 按月节奏GAP
        Object[] monthlyRhythmGAPData = new Object[rowMeta.getFieldCount()];
        // 缺料物料
        Object[] shortageMaterialData = new Object[rowMeta.getFieldCount()];

        // 去重（用物料汇总行使用）
        Map<String, Set<String>> reqsourcebillnoMap = new HashMap<>(8);


        // The filter is split on commas without trimming: "A,C" gives {A, C}, while "A, C" gives
        // "A" and " C", and " C" matches no type. An empty filter leaves the set empty, which
        // emits all seven rows but skips every per-row accumulation below.
        Set<String> dataTypeSet = Arrays.stream(typeFilter.split(",")).collect(Collectors.toSet());
        dataTypeSet.remove("");
        dataTypeSet.remove(" ");

        // incrementtypeC gathers every row's increment type for mode C; incrementTypeB gathers
        // non-empty increment types per material for mode B.
        Set<String> incrementtypeC = new HashSet<>(8);
        Map<Long, Set<String>> incrementTypeB = new HashMap<>(8);
        int i = 0;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // 分录ID
            Long entryId = 0L;
            // Only the first row of the group seeds the arrays, so org, project, product line and
            // material in the output come from that row.
            if (i == 0) {
                // A原始预测
                originalPredictionData = initData(originalPredictionData, "A", row);
                // 增量预测
                incrementalPredictionData = initData(incrementalPredictionData, "B", row);
                // 增量节奏
                incrementalRhythmData = initData(incrementalRhythmData, "C", row);
                // 完整物料需求
                CompleteMaterialsData = initData(CompleteMaterialsData, "D", row);
                // 按周节奏GAP
                weeklyRhythmGAPData = initData(weeklyRhythmGAPData, "E", row);
                // 按月节奏GAP
                monthlyRhythmGAPData = initData(monthlyRhythmGAPData, "F", row);
                // 缺料物料
                shortageMaterialData = initData(shortageMaterialData, "G", row);

                i++;
            }

            if (!dataTypeSet.isEmpty()) {
                if ("C".equals(sumtype)) {
                    incrementtypeC.add(row.getString("dji_incrementtype"));
                } else if ("B".equals(sumtype)) {
                    if (row.getString("dji_incrementtype") != null && row.getString("dji_incrementtype").length() > 0) {
                        // Gets or creates the material's set and stores it back on every row, so
                        // all increment types of one material end up in one set.
                        Set<String> incrementTypeSet = incrementTypeB.get(row.getLong("material"));
                        if (incrementTypeSet == null) {
                            incrementTypeSet = new HashSet<>(8);
                        }
                        incrementTypeSet.add(row.getString("dji_incrementtype"));
                        incrementTypeB.put(row.getLong("material"), incrementTypeSet);
                    }
                }
                // A原始预测
                if (dataTypeSet.contains("A")) {
                    Date billdate = row.getDate("billdate");
                    // A bill dated in a month before the plan month is placed in the columns for
                    // the first day of the plan month. A null bill date gives index -1 for both
                    // and adds nothing.
                    if (billdate == null || billdate.getTime() >= firstDayOfMonthDate.getTime()) {
                        // 月
                        int monthIndex = getmonthIndex(billdate);
                        // 周
                        int weekIndex = getWeekIndex(billdate);
                        // The month and week calls use separate dedup keys ("Amonth" and "Aweek"),
                        // so one mrp_id is counted once among the month columns and once among the
                        // week columns.
                        fillData(originalPredictionData, entryId, "A", monthIndex, row, "month", reqsourcebillnoMap);
                        fillData(originalPredictionData, entryId, "A", weekIndex, row, "week", reqsourcebillnoMap);
                    } else {
                        // 月
                        int monthIndex = getmonthIndex(firstDayOfMonthDate);
                        // 周
                        int weekIndex = getWeekIndex(firstDayOfMonthDate);
                        fillData(originalPredictionData, entryId, "A", monthIndex, row, "month", reqsourcebillnoMap);
                        fillData(originalPredictionData, entryId, "A", weekIndex, row, "week", reqsourcebillnoMap);
                    }
                }

                // C增量节奏
                if (dataTypeSet.contains("C")) {
                    Date billdate = row.getDate("billdate");
                    if (billdate == null || billdate.getTime() >= firstDayOfMonthDate.getTime()) {
                        // 月
                        int monthIndex = getmonthIndex(billdate);
                        // 周
                        int weekIndex = getWeekIndex(billdate);
                        // Runs after the A block for the same row and indexes, so C is recomputed
                        // from the current A value. The last row touching a column therefore sees
                        // that column's final A total. Rows that A skips, such as increment rows
                        // or duplicate ids, still trigger the recomputation.
                        fillData(incrementalRhythmData, incrementalPredictionData, originalPredictionData, entryId, "C", monthIndex, row);
                        fillData(incrementalRhythmData, incrementalPredictionData, originalPredictionData, entryId, "C", weekIndex, row);
                    } else {
                        // 月
                        int monthIndex = getmonthIndex(firstDayOfMonthDate);
                        // 周
                        int weekIndex = getWeekIndex(firstDayOfMonthDate);
                        fillData(incrementalRhythmData, incrementalPredictionData, originalPredictionData, entryId, "C", monthIndex, row);
                        fillData(incrementalRhythmData, incrementalPredictionData, originalPredictionData, entryId, "C", weekIndex, row);
                    }
                }
            }
        }

        // 按周节奏GAP 完整物料需求-增量预测 周累加
        fillData(weeklyRhythmGAPData, CompleteMaterialsData, incrementalPredictionData, rowMeta.getFieldCount() - ProjectQueryUtil.WEEKCOUNT, ProjectQueryUtil.WEEKCOUNT);
        // 按周节奏GAP 月列取该月最小的负周GAP
        fillData(weeklyRhythmGAPData);
        // 按销售周 缺料物料
        fillData(weeklyRhythmGAPData, shortageMaterialData, rowMeta.getFieldCount() - 50 - 9, 41);
        // 按月节奏GAP 完整物料需求-增量预测
        fillData(monthlyRhythmGAPData, CompleteMaterialsData, incrementalPredictionData, COUNT, ProjectQueryUtil.MONTHCOUNT);

        // In mode C every emitted row gets all increment types seen in the group, joined by
        // commas. They come from a HashSet, so the order of the joined values is not fixed.
        if ("C".equals(sumtype)) {
            String increnmenttypeSumC = String.join(",", incrementtypeC);
            int incrementTypeIndex = rowMeta.getFieldIndex("dji_incrementtype");
            originalPredictionData[incrementTypeIndex] = increnmenttypeSumC;
            incrementalPredictionData[incrementTypeIndex] = increnmenttypeSumC;
            incrementalRhythmData[incrementTypeIndex] = increnmenttypeSumC;
            CompleteMaterialsData[incrementTypeIndex] = increnmenttypeSumC;
            weeklyRhythmGAPData[incrementTypeIndex] = increnmenttypeSumC;
            monthlyRhythmGAPData[incrementTypeIndex] = increnmenttypeSumC;
            shortageMaterialData[incrementTypeIndex] = increnmenttypeSumC;
        } else if ("B".equals(sumtype)) {
            // In mode B the increment types and the material are written only when exactly one
            // material carried a non-empty increment type. With none or several, rows keep the " "
            // placeholder and the 0L material set by initData.
            if (incrementTypeB.size() == 1) {
                for (Map.Entry<Long, Set<String>> incrementType : incrementTypeB.entrySet()) {
                    String increnmenttypeSumB = String.join(",", incrementType.getValue());
                    int incrementTypeIndex = rowMeta.getFieldIndex("dji_incrementtype");
                    int requirematerialIndex = rowMeta.getFieldIndex("requirematerial");
                    originalPredictionData[incrementTypeIndex] = increnmenttypeSumB;
                    incrementalPredictionData[incrementTypeIndex] = increnmenttypeSumB;
                    incrementalRhythmData[incrementTypeIndex] = increnmenttypeSumB;
                    CompleteMaterialsData[incrementTypeIndex] = increnmenttypeSumB;
                    weeklyRhythmGAPData[incrementTypeIndex] = increnmenttypeSumB;
                    monthlyRhythmGAPData[incrementTypeIndex] = increnmenttypeSumB;
                    shortageMaterialData[incrementTypeIndex] = increnmenttypeSumB;
                    originalPredictionData[requirematerialIndex] = incrementType.getKey();
                    incrementalPredictionData[requirematerialIndex] = incrementType.getKey();
                    incrementalRhythmData[requirematerialIndex] = incrementType.getKey();
                    CompleteMaterialsData[requirematerialIndex] = incrementType.getKey();
                    weeklyRhythmGAPData[requirematerialIndex] = incrementType.getKey();
                    monthlyRhythmGAPData[requirematerialIndex] = incrementType.getKey();
                    shortageMaterialData[requirematerialIndex] = incrementType.getKey();
                }
            }
        }

        // 输出数据
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("A")) {
            clearNoLink(originalPredictionData);
            collector.collect(originalPredictionData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("B")) {
            clearNoLink(incrementalPredictionData);
            collector.collect(incrementalPredictionData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("C")) {
            clearNoLink(incrementalRhythmData);
            collector.collect(incrementalRhythmData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("D")) {
            clearNoLink(CompleteMaterialsData);
            collector.collect(CompleteMaterialsData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("E")) {
            clearNoLink(weeklyRhythmGAPData);
            collector.collect(weeklyRhythmGAPData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("F")) {
            clearNoLink(monthlyRhythmGAPData);
            collector.collect(monthlyRhythmGAPData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("G")) {
            collector.collect(shortageMaterialData);
        }
    }

    // 数据类型
    private static final String KEY_DATA_TYPE = "type";

    // 期初库存
    private static final String KEY_DATA_INVENTORY = "inventory";

    // 缺料物料
    public static final String KEY_DATA_SHORTAGEMATERIAL = "shortagematerial";

    /**
     * Builds the lookup key from sumtype, the type letter, org and project, plus product line in
     * mode B, or product line and material in mode C. For example, mode B with type D gives "BD"
     * followed by the three numbers with no separators. When materialDetailDatas holds that key,
     * the stored array itself is returned and later filled in place, and the passed array is
     * dropped. Otherwise the fixed fields of the passed array are set and its date columns stay
     * null.
     */
    private Object[] initData(Object[] rowData, String type, Row row) {
        // SUMTYPE,TYPE,productionorgunit,projectnumber,mrp_productline(,material)
        StringBuilder key = new StringBuilder();
        key.append(sumtype);
        key.append(type);
        key.append(row.getLong("productionorgunit"));
        key.append(row.getLong("projectnumber"));
        if ("B".equals(sumtype)) {
            key.append(row.getLong("mrp_productline"));
        } else if ("C".equals(sumtype)) {
            key.append(row.getLong("mrp_productline"));
            key.append(row.getLong("material"));
        }
        Object[] object = materialDetailDatas.get(key.toString());
        if (object != null) {
            return object;
        }

        // 分录ID
        int entryIdIndex = rowMeta.getFieldIndex("materialdetailentryid");
        rowData[entryIdIndex] = 0L;

        // 类型
        int dataTypeIndex = rowMeta.getFieldIndex("type");
        rowData[dataTypeIndex] = type;

        // 归属组织
        int requireorgIndex = rowMeta.getFieldIndex("requireorg");
        rowData[requireorgIndex] = row.getLong("productionorgunit");

        // 补充产品线父id
        int producthierarchyIndex = rowMeta.getFieldIndex("producthierarchy");
        // Parent of the row's product line from productlineHierarchyMap, or null when that product
        // line is not in the map.
        rowData[producthierarchyIndex] = productlineHierarchyMap.get(row.getLong("mrp_productline"));

        // 项目编号
        int projectIndex = rowMeta.getFieldIndex("project");
        rowData[projectIndex] = row.getLong("projectnumber");

        // 产品线
        if (isShowFiled("mrp_productline")) {
            int projectLineIndex = rowMeta.getFieldIndex("productline");
            rowData[projectLineIndex] = row.getLong("mrp_productline");
        } else {
            int projectLineIndex = rowMeta.getFieldIndex("productline");
            rowData[projectLineIndex] = 0L;
        }

        // 物料
        if (isShowFiled("material")) {
            int requireMaterialIndex = rowMeta.getFieldIndex("requirematerial");
            rowData[requireMaterialIndex] = row.getLong("material");
        } else {
            int requireMaterialIndex = rowMeta.getFieldIndex("requirematerial");
            rowData[requireMaterialIndex] = 0L;
        }

        // 增量类型
        int incrementTypeIndex = rowMeta.getFieldIndex("dji_incrementtype");
        // A single space marks "no increment type" until reduce merges real values for modes B and
        // C.
        rowData[incrementTypeIndex] = " ";

        return rowData;
    }

    // 获取周列下标
    private int getWeekIndex(Date billdate) {
        // Null dates return -1 without caching. Otherwise a cached index is reused, or the week
        // field key is resolved against the displayed week columns and its index stored. A date
        // with no matching key is cached as -1, the value callers treat as "no column".
        if (billdate == null) {
            return -1;
        }
        Integer index = weekDateMap.get(billdate);
        if (index != null) {
            return index;
        }
        @SuppressWarnings("unchecked") String weekFieldKey = ProjectQueryUtil.parseDateFieldKeyWeek(billdate, (Map<Integer, List<String>>) showDateColumnMap.get("showWeekColumns"));
        if (weekFieldKey != null) {
            int i = rowMeta.getFieldIndex(weekFieldKey, false);
            weekDateMap.put(billdate, i);
            return i;
        }
        weekDateMap.put(billdate, -1);
        return -1;
    }

    // 获取月列下标
    private int getmonthIndex(Date billdate) {
        // Same scheme as getWeekIndex, but the month key is derived from the date alone, without
        // the week column map.
        if (billdate == null) {
            return -1;
        }
        Integer index = monthDateMap.get(billdate);
        if (index != null) {
            return index;
        }
        String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(billdate);
        if (monthFieldKey != null) {
            int i = rowMeta.getFieldIndex(monthFieldKey, false);
            monthDateMap.put(billdate, i);
            return i;
        }
        monthDateMap.put(billdate, -1);
        return -1;
    }

    /**
     * For type C, writes B minus A into the given column. When both are present the cell gets the
     * difference, so B 8 and A 5 give 3 and equal values give ZERO. When only B is present, B is
     * copied; when B is missing, the cell is left unchanged. Other types and index -1 are ignored.
     */
    private void fillData(Object[] rowData, Object[] last, Object[] origin, Long entryId, String type, int dateIndex, Row row) {
        if (dateIndex == -1) {
            return;
        }
        if ("C".equals(type)) {
            BigDecimal bg1 = (BigDecimal) last[dateIndex];
            BigDecimal bg2 = (BigDecimal) origin[dateIndex];

            if (bg1 != null && bg2 != null) {
                // 计算的结果赋值给数组
                rowData[dateIndex] = (bg1.compareTo(bg2) == 0) ? BigDecimal.ZERO : bg1.subtract(bg2);
            } else if (bg1 != null) {
                // bg2为空时直接取bg1
                rowData[dateIndex] = bg1;
            }

        }
    }

    /**
     * Adds the row's demandqty to the cell when the row is not an increment row and its mrp_id has
     * not yet been counted under type plus datetype. The dedup sets live in the map reduce creates
     * per call. Each mrp_id therefore counts once per group and date type, even when its rows fall
     * in different columns.
     */
    private void fillData(Object[] rowData, Long entryId, String type, int dateIndex, Row row, String datetype, Map<String, Set<String>> reqsourcebillnoMap) {
        if (dateIndex == -1) {
            return;
        }
        String key = type + datetype;
        Set<String> reqsourcebillnoSet = new HashSet<>(8);
        if (reqsourcebillnoMap == null) {
            reqsourcebillnoMap = new HashMap<>(8);
        }
        if (reqsourcebillnoMap.get(key) != null) {
            reqsourcebillnoSet = reqsourcebillnoMap.get(key);
        }

        // 预测数据单据去重
        // 原始预测（非增量）
        if ("A".equals(type)) {
            if (!row.getBoolean("mrp_isincrement")) {
                if (reqsourcebillnoSet.contains(String.valueOf(row.getLong("mrp_id")))) {
                    return;
                }
                BigDecimal bigDecimal = (BigDecimal) rowData[dateIndex];
                bigDecimal = bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
                bigDecimal = bigDecimal.add(row.getBigDecimal("demandqty"));
                rowData[dateIndex] = bigDecimal;
                reqsourcebillnoSet.add(String.valueOf(row.getLong("mrp_id")));
                reqsourcebillnoMap.put(key, reqsourcebillnoSet);
            }
        }
    }

    // 按汇总方式判断是否展示字段
    private boolean isShowFiled(String productline) {
        // Mode A hides product line and material, and mode B hides material only. Every other
        // mode, including the empty one, shows both.
        if ("A".equals(sumtype)) {
            if ("mrp_productline".equals(productline) || "material".equals(productline)) {
                return false;
            }
        } else if ("B".equals(sumtype)) {
            if ("material".equals(productline)) {
                return false;
            }
        }
        return true;
    }

    /**
     * From COUNT onward, a non-zero BigDecimal becomes its plain string without trailing zeros, so
     * 12.500 gives "12.5" and 1E+2 gives "100". Zero or null becomes an empty string. A cell that
     * is not a BigDecimal fails the cast; the exception is swallowed and the cell is kept as it
     * is.
     */
    private void clearNoLink(Object[] rowData) {
        for (int i = COUNT; i < rowData.length; i++) {
            try {
                BigDecimal bg = (BigDecimal) rowData[i];
                if (bg != null && bg.compareTo(BigDecimal.ZERO) != 0) {
                    rowData[i] = bg.stripTrailingZeros().toPlainString();
                } else {
                    rowData[i] = "";
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Running total of D minus B over end columns beginning at start. The first cell is D minus B,
     * and each later cell adds its own D minus B to the previous result, with nulls counted as
     * zero. For example, D 5,0,3 and B 2,4,1 give 3,-1,1. reduce calls it for the last 50 fields
     * to build E and for the 9 fields after the key fields to build F.
     */
    private void fillData(Object[] weeklyRhythmGAPData, Object[] completeMaterialsData, Object[] incrementalPredictionData, int start, int end) {
        BigDecimal completeMaterialsDataQty = (BigDecimal) completeMaterialsData[start];
        if (completeMaterialsDataQty == null) {
            completeMaterialsDataQty = BigDecimal.ZERO;
        }

        BigDecimal incrementalPredictionDataQty = (BigDecimal) incrementalPredictionData[start];
        if (incrementalPredictionDataQty == null) {
            incrementalPredictionDataQty = BigDecimal.ZERO;
        }
        weeklyRhythmGAPData[start] = completeMaterialsDataQty.subtract(incrementalPredictionDataQty);

        for (int i = start + 1; i < start + end; i++) {
            BigDecimal weeklyRhythmGAPDataQty = (BigDecimal) weeklyRhythmGAPData[i - 1];
            if (weeklyRhythmGAPDataQty == null) {
                weeklyRhythmGAPDataQty = BigDecimal.ZERO;
            }
            completeMaterialsDataQty = (BigDecimal) completeMaterialsData[i];
            incrementalPredictionDataQty = (BigDecimal) incrementalPredictionData[i];

            if (completeMaterialsDataQty == null) {
                completeMaterialsDataQty = BigDecimal.ZERO;
            }
            if (incrementalPredictionDataQty == null) {
                incrementalPredictionDataQty = BigDecimal.ZERO;
            }
            weeklyRhythmGAPData[i] = weeklyRhythmGAPDataQty.add(completeMaterialsDataQty).subtract(incrementalPredictionDataQty);
        }
    }

    /**
     * For each month key in the week map, sets that month's column in E to the most negative
     * weekly GAP among its weeks. An existing month value is replaced only when a week's GAP is
     * smaller. Null or non-negative weeks are skipped, and months or weeks without a column are
     * ignored. For example, weeks -3, 2 and -7 give -7. It must run after the weekly running
     * total.
     */
    private void fillData(Object[] weeklyRhythmGAPData) {
        @SuppressWarnings("unchecked") Map<Integer, List<String>> weekColumnMap = (Map<Integer, List<String>>) showDateColumnMap.get("showWeekColumns");
        for (Map.Entry<Integer, List<String>> entry : weekColumnMap.entrySet()) {
            String monthFieldKey = ProjectQueryUtil.parseDateFieldKey(String.valueOf(entry.getKey()));
            int monthIndex = rowMeta.getFieldIndex(monthFieldKey, false);
            if (monthIndex == -1) {
                continue;
            }
            for (String datestr : entry.getValue()) {
                String weekFieldKey = ProjectQueryUtil.parseDateFieldKey(datestr);
                int weekIndex = rowMeta.getFieldIndex(weekFieldKey, false);
                if (weekIndex == -1) {
                    continue;
                }

                BigDecimal weekGAP = (BigDecimal) weeklyRhythmGAPData[weekIndex];
                if (weekGAP != null && weekGAP.compareTo(BigDecimal.ZERO) < 0) {
                    BigDecimal monthGAP = (BigDecimal) weeklyRhythmGAPData[monthIndex];
                    if (monthGAP == null || (monthGAP != null && weekGAP.compareTo(monthGAP) < 0)) {
                        weeklyRhythmGAPData[monthIndex] = weekGAP;
                    }
                }
            }
        }
    }

    /**
     * Blanks the G cell wherever the E cell at the same index is null, zero or positive; a null
     * month cell of E means no week of that month was negative. It covers 40 positions, start
     * through start+39, and reduce calls it with start nine fields before the 50-field weekly
     * range. It must run after E is computed.
     */
    private void fillData(Object[] weeklyRhythmGAPData, Object[] shortageMaterialData, int start, int end) {
        for (int i = start + 1; i < start + end; i++) {
            BigDecimal weeklyRhythmGAPDataQty = (BigDecimal) weeklyRhythmGAPData[i - 1];
            if (weeklyRhythmGAPDataQty == null || weeklyRhythmGAPDataQty.compareTo(BigDecimal.ZERO) >= 0) {
                shortageMaterialData[i - 1] = "";
            }
        }

    }

}
