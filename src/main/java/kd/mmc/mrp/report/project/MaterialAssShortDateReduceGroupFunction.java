/*
 * Reduces each group of material demand and supply rows into five output rows that share one
 * schema: demand (type A), on-hand inventory supply (B), in-transit supply (C), weekly rhythm GAP
 * (D) and monthly rhythm GAP (E). The constructor builds the schema once: ten fixed fields, then
 * one decimal column per displayed month, then one per displayed week. Every index lookup
 * afterwards depends on that order. reduce copies grouping fields from the first row and adds
 * quantities from the per-material, per-bill detail map into month and week cells. Each bill and
 * material pair is added at most once per row type and granularity. It then derives running GAP
 * balances and a shortage flag, and emits the rows that the type filter selects.
 */
package kd.mmc.mrp.report.project;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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

/**
 * @description 物料需求与供给 分组
 */
public class MaterialAssShortDateReduceGroupFunction extends ReduceGroupFunctionWithCollector {
    static final long serialVersionUID = 5211234212365L;
    /**
     * Index of the first dynamic column: the schema starts with ten fixed fields at positions 0 to
     * 9, so the monthly GAP balance starts here.
     */
    static final int COUNT = 10;
    /**
     * Comma-separated letters A to E naming the output rows to compute and emit. Null becomes an
     * empty string, which reduce turns into an empty set meaning emit all five rows without adding
     * any quantities.
     */
    private final String typeFilter;

    /**
     * Summary level A to D; isShowFiled uses it to decide which grouping fields are zeroed instead
     * of copied from the first row. Null becomes an empty string, which hides nothing.
     */
    private final String sumtype;

    /**
     * Holds showMonthColumns as a list of date strings and showWeekColumns as a map from an
     * integer month key to that month's week date strings. Both define the dynamic columns, and
     * the week map is read again when computing weekly minima and week keys.
     */
    private final Map<String, Object> showDateColumnMap;

    private final RowMeta rowMeta;

    /**
     * Supply dates earlier than the first day of this date's month are moved to that day, so they
     * land in the first displayed month.
     */
    private final Date planDate;// 组织、排程开始日期最大值

    private final static String KEY_DATA_TYPE = "type";

    /**
     * Passed to the week key parser in getDataIndex, while reduce parses the row's own dates
     * against the showWeekColumns map instead.
     */
    private final String mrpContextId;

    /**
     * Keyed by the material id as a string, then by requirement bill number, giving the detail
     * records whose quantities are actually summed. Each record carries csupplytypef7 plus the
     * quantity and date keys named in setQty.
     */
    private final Map<String, Map<String, List<Map<String, Object>>>> cmaterialCreqsourcebillnoMap;

    public MaterialAssShortDateReduceGroupFunction(String sumtype, String typeFilter, Map<String, Object> showDateColumnMap, Date planDate,
            String mrpContextId,
            Map<String, Map<String, List<Map<String, Object>>>> cmaterialCreqsourcebillnoMap) {
        this.typeFilter = typeFilter == null ? "" : typeFilter;
        this.showDateColumnMap = showDateColumnMap;
        this.sumtype = sumtype == null ? "" : sumtype;
        // Must run after showDateColumnMap is assigned, because buildRowMeta reads it to add the
        // dynamic columns.
        this.rowMeta = buildRowMeta();
        this.planDate = planDate;
        this.mrpContextId = mrpContextId;
        this.cmaterialCreqsourcebillnoMap = cmaterialCreqsourcebillnoMap;
    }

    /**
     * Field order fixes the array positions: fixed fields at 0 to 9, then month columns in list
     * order, then week columns month by month, so the numeric start positions used in reduce rely
     * on this layout. A null or empty column map yields only the fixed fields.
     */
    private RowMeta buildRowMeta() {
        List<Field> fieldList = new ArrayList<>(160);
        fieldList.add(new Field("materialdetailentryid", DataType.LongType));// 主键
        fieldList.add(new Field(KEY_DATA_TYPE, DataType.StringType));// 数据展开的所在行
        fieldList.add(new Field("stockmaterial", DataType.LongType));// 物料
        // 分组
        fieldList.add(new Field("requireorg", DataType.LongType));// 需求组织
        fieldList.add(new Field("productline", DataType.LongType));// 产品线
        fieldList.add(new Field("productfamily", DataType.LongType));
        fieldList.add(new Field("productseries", DataType.LongType));// 项目系列
        fieldList.add(new Field("productmodel", DataType.LongType));// 项目型号
        fieldList.add(new Field("requirematerial", DataType.LongType));// 需求类物料
        // 展示数据
        fieldList.add(new Field("showdata", DataType.StringType));// 展示数据
        // 将动态字段添加到Schema中
        if (showDateColumnMap != null && !showDateColumnMap.isEmpty()) {
            List<String> monthColumnList =
                    (List<String>)showDateColumnMap.get("showMonthColumns");
            if (monthColumnList != null && !monthColumnList.isEmpty()) {
                for (String dateStr : monthColumnList) {
                    // The date string becomes a field key through the same parser used for
                    // lookups, so a lookup finds a column only when its date maps to this same
                    // key.
                    String dateFieldKey = ProjectQueryUtil.parseDateFieldKey(dateStr);
                    fieldList.add(new Field(dateFieldKey, DataType.BigDecimalType));
                }
            }

            Map<Integer, List<String>> weekColumns = (Map<Integer, List<String>>)showDateColumnMap.get("showWeekColumns");
            if (weekColumns != null && !weekColumns.isEmpty()) {
                for (Map.Entry<Integer, List<String>> entry : weekColumns.entrySet()) {
                    List<String> list = entry.getValue();
                    for (String dateStr : list) {
                        String dateFieldKey = ProjectQueryUtil.parseDateFieldKey(dateStr);
                        fieldList.add(new Field(dateFieldKey, DataType.BigDecimalType));
                    }
                }
            }
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * 周 下有任意一个小于0 都小于0
     * 
     * @param weeklyRhythmGAPData
     * @return
     */
    private Boolean fillData(Object[] weeklyRhythmGAPData) {// 详细指标为周节奏GAP，有任一周度小于0，代码1，全部周度均大于0，则代码2
        boolean isWeekGAPLess0 = false;
        Map<Integer, List<String>> weekColumnMap =
                (Map<Integer, List<String>>)showDateColumnMap.get("showWeekColumns");
        for (Map.Entry<Integer, List<String>> entry : weekColumnMap.entrySet()) {
            // The integer month key is parsed like a month date string, so weeks whose month has
            // no displayed column are skipped entirely.
            String monthFieldKey = ProjectQueryUtil.parseDateFieldKey(String.valueOf(entry.getKey()));
            int monthIndex = rowMeta.getFieldIndex(monthFieldKey, false);// 动态参数调用可能为空
            if (monthIndex == -1) {
                continue;
            }
            for (String datestr : entry.getValue()) {
                String weekFieldKey = ProjectQueryUtil.parseDateFieldKey(datestr);
                int weekIndex = rowMeta.getFieldIndex(weekFieldKey, false);// 动态参数调用可能为空
                if (weekIndex == -1) {
                    continue;
                }
                // 周
                BigDecimal weekGAP = (BigDecimal)weeklyRhythmGAPData[weekIndex];
                if (weekGAP != null && weekGAP.compareTo(BigDecimal.ZERO) < 0) {
                    BigDecimal monthGAP = (BigDecimal)weeklyRhythmGAPData[monthIndex];
                    // A null month cell takes the first negative week; later weeks replace it only
                    // when smaller, so the cell ends at the minimum.
                    if (monthGAP == null || (monthGAP != null && weekGAP.compareTo(monthGAP) < 0)) {
                        weeklyRhythmGAPData[monthIndex] = weekGAP;// 月度只要比周度小就拿周度的值
                        isWeekGAPLess0 = true;
                    }
                }
            }
        }
        return isWeekGAPLess0;
    }

    /**
     * 填充周度，月度数据
     * 
     * @param weeklyRhythmGAPData
     * @param inTransitSupplyData
     * @param inventorySupplyData
     * @param demandData
     * @param start 周度/月度循环开始位置
     * @param end 周度/月度循环结束位置
     */
    private void fillData(Object[] weeklyRhythmGAPData, Object[] inTransitSupplyData, Object[] inventorySupplyData, Object[] demandData,
        int start, int end) {
        // Computes a running balance over positions start to start+end-1, so end is a count, not
        // an index. Each cell is the previous cell plus in-transit and inventory supply minus
        // demand, with nulls counting as zero. For example, supplies 5 and 10 against demand 12
        // give 3, and then a period with only demand 4 gives -1.
        BigDecimal inTransitSupplyDataQty = (BigDecimal)inTransitSupplyData[start];
        if (inTransitSupplyDataQty == null) {
            inTransitSupplyDataQty = BigDecimal.ZERO;
        }
        BigDecimal inventorySupplyDataQty = (BigDecimal)inventorySupplyData[start];
        if (inventorySupplyDataQty == null) {
            inventorySupplyDataQty = BigDecimal.ZERO;
        }
        BigDecimal demandDataQty = (BigDecimal)demandData[start];
        if (demandDataQty == null) {
            demandDataQty = BigDecimal.ZERO;
        }
        // The first cell has no predecessor, so it starts from that period's own supply minus
        // demand.
        weeklyRhythmGAPData[start] = inTransitSupplyDataQty.add(inventorySupplyDataQty).subtract(demandDataQty);
        for (int i = start + 1; i < start + end; i++) {
            BigDecimal weeklyRhythmGAPDataQty = (BigDecimal)weeklyRhythmGAPData[i - 1];
            if (weeklyRhythmGAPDataQty == null) {
                weeklyRhythmGAPDataQty = BigDecimal.ZERO;
            }
            inTransitSupplyDataQty = (BigDecimal)inTransitSupplyData[i];
            inventorySupplyDataQty = (BigDecimal)inventorySupplyData[i];
            demandDataQty = (BigDecimal)demandData[i];
            if (inTransitSupplyDataQty == null) {
                inTransitSupplyDataQty = BigDecimal.ZERO;
            }
            if (inventorySupplyDataQty == null) {
                inventorySupplyDataQty = BigDecimal.ZERO;
            }
            if (demandDataQty == null) {
                demandDataQty = BigDecimal.ZERO;
            }
            weeklyRhythmGAPData[i] =
                weeklyRhythmGAPDataQty.add(inTransitSupplyDataQty).add(inventorySupplyDataQty).subtract(demandDataQty);
        }
    }

    /**
     * Only decides whether this row triggers an accumulation for type A, B or C. The cell actually
     * written is computed in setQty from the detail records' own dates; this row's index only has
     * to be a displayed column. Rows without cpurshortage contribute nothing.
     */
    private void fillData(Object[] rowData, Long entryId, String type, int dateIndex, Row row, String dateType, Set<String> useSet,
            Map<String, List<Map<String, Object>>> cmaterialMap) {
        if (dateIndex == -1) {// 动态参数调用可能为空
            return;
        }
        String creqsourcebillno = row.getString("creqsourcebillno");// 通过需求单号和物料管理数据
        Long cmaterial = row.getLong("cmaterial");
        if ("A".equals(type) && row.getBoolean("cpurshortage")) {
            setQty(type, creqsourcebillno, cmaterial, dateType, "crequireqty", "crequiredate", rowData, useSet, cmaterialMap);

        }
        // B为实时库存
        if ("B".equals(type) && ("im_inv_realbalance").equals(row.getString("csupplytypef7")) && row.getBoolean("cpurshortage")) {
            // Inventory records are placed by their required date key, not their supply date.
            setQty(type, creqsourcebillno, cmaterial, dateType, "csupplyqty", "crequiredate", rowData, useSet, cmaterialMap);
        }
        // C为在途供给，不含计划订单、实时库存和协同订单
        if ("C".equals(type) && row.getBoolean("cpurshortage") && row.getString("csupplytypef7") != null
                && !("mrp_planorder").equals(row.getString("csupplytypef7")) && !("im_inv_realbalance").equals(row.getString("csupplytypef7"))
                && !("mrp_collaborativeorder").equals(row.getString("csupplytypef7"))) {
            // In-transit supply excludes a null supply type, planned orders, real-time inventory
            // and collaborative orders, matching the filter repeated in setQty for each detail
            // record.
            setQty(type, creqsourcebillno, cmaterial, dateType, "csupplyqty", "csupplydate", rowData, useSet, cmaterialMap);
        }
    }

    /**
     * Adds every matching detail record of this requirement bill into the cell for that record's
     * date, then records the bill and material key. Later rows of the group with the same pair
     * then add nothing for this row type and granularity. The key is the bill number concatenated
     * with the material id, so bill SO1 and material 42 give SO142. The key is recorded even when
     * no details exist.
     */
    private void setQty(String type, String creqsourcebillno, Long cmaterial, String dateType, String qty, String date, Object[] rowData,
            Set<String> useSet, Map<String, List<Map<String, Object>>> cmaterialMap) {
        String creqsourcebillnoCmaterialKey = creqsourcebillno + cmaterial;
        if (useSet.contains(creqsourcebillnoCmaterialKey)) {// 已使用跳过
            return;
        }

        if (cmaterialMap != null) {
            List<Map<String, Object>> dataList = cmaterialMap.get(creqsourcebillno);
            if (dataList != null) {
                for (Map<String, Object> data : dataList) {
                    boolean bool = false;
                    // 跳过不属于当前类型的供给
                    if (("B".equals(type) && !("im_inv_realbalance").equals(data.get("csupplytypef7")))
                            || ("C".equals(type) && (data.get("csupplytypef7") == null || ("mrp_planorder").equals(data.get("csupplytypef7"))
                                    || ("im_inv_realbalance").equals(data.get("csupplytypef7"))
                                    || ("mrp_collaborativeorder").equals(data.get("csupplytypef7"))))) {
                        // Type B keeps only real-time inventory records, type C drops the same
                        // supply types as the row gate, and type A keeps every record.
                        continue;
                    }
                    // Only in-transit supply is moved forward to the plan month; demand and
                    // inventory records whose date has no displayed column are skipped below.
                    if ("C".equals(type)) {// 在途供给早于计划开始月的按计划开始月计算
                        bool = true;
                    }
                    int index = getDataIndex(dateType, data, date, bool);
                    if (index == -1) {// 过去的数据不计算
                        continue;
                    }
                    BigDecimal weekQty = (BigDecimal)rowData[index];
                    weekQty = weekQty == null ? BigDecimal.ZERO : weekQty;
                    // The quantity comes from the record under the key passed as qty: crequireqty
                    // for demand, csupplyqty for supplies.
                    weekQty = weekQty.add((BigDecimal)data.get(qty));
                    rowData[index] = weekQty;
                }
            }
        }
        useSet.add(creqsourcebillnoCmaterialKey);
    }

    /**
     * Summary level A hides product family, series, model and required material; B hides series
     * onward; C hides model and required material; D hides only required material; any other value
     * shows every field.
     */
    private boolean isShowFiled(String field) {
        // A：按产品线汇总,B：按项目系列汇总,C：按项目型号汇总,D：按需求类物料汇总
        if ("A".equals(sumtype) && ("productfamily".equals(field) || "productseries".equals(field) || "productmodel".equals(field)
                || "requirematerial".equals(field))) {
            return false;
        }

        if ("B".equals(sumtype) && ("productseries".equals(field) || "productmodel".equals(field) || "requirematerial".equals(field))) {
            return false;
        }

        if ("C".equals(sumtype) && ("productmodel".equals(field) || "requirematerial".equals(field))) {
            return false;
        }

        if ("D".equals(sumtype) && ("requirematerial".equals(field))) {
            return false;
        }
        return true;
    }

    // 如果供给在计划开始日期之前，供给落在在计划开始日期这个月内，或单据表内截止到当前这个月的月度/周度数据
    private int getDataIndex(String datatype, Map<String, Object> data, String date, Boolean bool) {
        Date fieldDate = (Date)data.get(date);
        int monthIndex = -1, weekIndex = -1;
        if (fieldDate != null) {// 供给在计划开始日期之前，供给落在在计划开始日期这个月内,
            if (bool) {
                // 获取本月第一天
                LocalDate localDate = ProjectQueryUtil.getLocalDate(planDate);
                LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
                Date pdate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
                if (fieldDate.getTime() < pdate.getTime()) {
                    fieldDate = pdate;// 都算成计划开始第一个月
                }
            }
            String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
            if (monthFieldKey != null) {
                monthIndex = rowMeta.getFieldIndex(monthFieldKey, false); // 动态参数调用可能为空
            } else {
                monthIndex = -1;
            }

            // 周
            String weekFieldKey = ProjectQueryUtil.parseDateFieldKeyWeek(fieldDate, mrpContextId);
            if (weekFieldKey != null) {
                weekIndex = rowMeta.getFieldIndex(weekFieldKey, false); // 动态参数调用可能为空
            } else {
                weekIndex = -1;
            }
        }
        if ("week".equals(datatype)) {
            return weekIndex;
        } else if ("month".equals(datatype)) {
            return monthIndex;
        }
        return -1;
    }

    /**
     * Builds the five output rows for one group. The first row fills the header fields; each row
     * then gates demand, inventory and in-transit accumulation. After the loop, the weekly GAP
     * runs as a balance over positions 28 to 117, then its month cells take the weekly minima,
     * which must follow because they read the finished week cells. The monthly GAP then runs over
     * positions 10 to 27, and all rows get one showdata flag.
     */
    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // 需求量 demandData数组，肯定会碰到相同需求单号 使用月份，周累加过的都不要再加
        Object[] demandData = new Object[rowMeta.getFieldCount()];
        Object[] inventorySupplyData = new Object[rowMeta.getFieldCount()];// 现存量数据
        Object[] inTransitSupplyData = new Object[rowMeta.getFieldCount()];// 在途供给数据 inTransit
        Object[] weeklyRhythmGAPData = new Object[rowMeta.getFieldCount()];// 周节奏GAP数据
        Object[] monthlyRhythmGAPData = new Object[rowMeta.getFieldCount()];// 月节奏GAP数据
        // One used set per row type and granularity: a pair already added to a month cell can
        // still be added to a week cell, and vice versa.
        Set<String> crequireqtyUseWeekSet = new HashSet<>(8);
        Set<String> crequireqtyUseMonthSet = new HashSet<>(8);
        Set<String> inventorySupplyUseWeekSet = new HashSet<>(8);
        Set<String> inventorySupplyUseMonthSet = new HashSet<>(8);
        Set<String> inTransitSupplyUseWeekSet = new HashSet<>(8);
        Set<String> inTransitSupplyUseMonthSet = new HashSet<>(8);
        // For example, typeFilter "A,C" gives {A, C}, while an empty filter splits into a single
        // empty string that is removed below, leaving the empty set.
        Set<String> dataTypeSet = Arrays.stream(typeFilter.split(",")).collect(Collectors.toSet());
        dataTypeSet.remove("");// 切出来的长度为1可能是空串，要去掉
        dataTypeSet.remove(" ");
        // True only until the first row, which fills the header fields of all five arrays; with no
        // rows, those fields stay null.
        Boolean bool = true;
        while (iterator.hasNext()) {
            // 1、填充数据
            Row row = iterator.next();
            if (bool) {
                bool = false;
                initData(demandData, "A", row);
                initData(inventorySupplyData, "B", row);
                initData(inTransitSupplyData, "C", row);
                initData(weeklyRhythmGAPData, "D", row);
                initData(monthlyRhythmGAPData, "E", row);
            }
            Long entryId = 0L;
            String cmaterial = String.valueOf(row.getLong("cmaterial"));
            // The material id is turned into a string to match the outer map's keys. A material
            // without details gets null, which setQty treats as nothing to add while still marking
            // the pair used.
            Map<String, List<Map<String, Object>>> creqsourcebillnoMap = cmaterialCreqsourcebillnoMap.get(String.valueOf(cmaterial));
            // With an empty filter nothing is accumulated: the demand and supply cells stay null,
            // and the running balances come out as zero.
            if (!dataTypeSet.isEmpty()) {// 提供数据，则做指标计算
                int monthIndex = -1, weekIndex = -1;
                // Demand and inventory share the month and week indices of the requirement date;
                // the week key is parsed against the displayed week map.
                Date fieldDate = row.getDate("crequiredate");// 有可能为空，虽然需求应该必须有需求日期，但还是防止一下
                // 月度
                if (fieldDate != null) {
                    String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
                    if (monthFieldKey != null) {
                        monthIndex = rowMeta.getFieldIndex(monthFieldKey, false); // 动态参数调用可能为空
                    } else {
                        monthIndex = -1;
                    }

                    // 周
                    String weekFieldKey =
                            ProjectQueryUtil.parseDateFieldKeyWeek(fieldDate, (Map)showDateColumnMap.get("showWeekColumns"));
                    if (weekFieldKey != null) {
                        weekIndex = rowMeta.getFieldIndex(weekFieldKey, false); // 动态参数调用可能为空
                    } else {
                        weekIndex = -1;
                    }
                }
                // 需求量数据
                fillData(demandData, entryId, "A", monthIndex, row, "month", crequireqtyUseMonthSet, creqsourcebillnoMap);
                fillData(demandData, entryId, "A", weekIndex, row, "week", crequireqtyUseWeekSet, creqsourcebillnoMap);
                // 现存量数据
                fillData(inventorySupplyData, entryId, "B", monthIndex, row, "month", inventorySupplyUseMonthSet, creqsourcebillnoMap);
                fillData(inventorySupplyData, entryId, "B", weekIndex, row, "week", inventorySupplyUseWeekSet, creqsourcebillnoMap);
                // 周节奏GAP数据
                fillData(weeklyRhythmGAPData, entryId, "D", monthIndex, row, null, null, creqsourcebillnoMap);
                // 月节奏GAP数据
                if (dataTypeSet.contains("E")) {
                    fillData(monthlyRhythmGAPData, entryId, "E", monthIndex, row, null, null, creqsourcebillnoMap);
                }

                // Indices are recomputed from the supply date for in-transit supply, and both are
                // reset to -1 when it is null, so the requirement-date indices are not reused.
                fieldDate = row.getDate("csupplydate");// 有可能为空
                if (fieldDate != null) {// 供给在计划开始日期之前，供给落在在计划开始日期这个月内
                    // 获取本月第一天
                    LocalDate localDate = ProjectQueryUtil.getLocalDate(planDate);
                    LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
                    Date date = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
                    // Supplies dated before the plan month are moved to its first day, so they
                    // pass the gate into the first displayed month, as getDataIndex does for each
                    // record.
                    if (fieldDate.getTime() < date.getTime()) {
                        fieldDate = date;// 都算成计划开始第一个月
                    }
                    // 月度
                    String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
                    if (monthFieldKey != null) {
                        monthIndex = rowMeta.getFieldIndex(monthFieldKey, false); // 动态参数调用可能为空
                    } else {
                        monthIndex = -1;
                    }

                    // 周
                    String weekFieldKey =
                            ProjectQueryUtil.parseDateFieldKeyWeek(fieldDate, (Map)showDateColumnMap.get("showWeekColumns"));
                    if (weekFieldKey != null) {
                        weekIndex = rowMeta.getFieldIndex(weekFieldKey, false); // 动态参数调用可能为空
                    } else {
                        weekIndex = -1;
                    }
                } else {
                    monthIndex = -1;
                    weekIndex = -1;
                }
                // 在途供给
                fillData(inTransitSupplyData, entryId, "C", monthIndex, row, "month", inTransitSupplyUseMonthSet, creqsourcebillnoMap);
                fillData(inTransitSupplyData, entryId, "C", weekIndex, row, "week", inTransitSupplyUseWeekSet, creqsourcebillnoMap);
            }
        }
        // 2、计算
        // 周节奏GAP数据
        fillData(weeklyRhythmGAPData, inTransitSupplyData, inventorySupplyData, demandData, 28,
            ProjectQueryUtil.KDWEEKCOUNT);
        // 周节奏GAP月度取周度最小负值
        boolean isWeekGAPLess0 = fillData(weeklyRhythmGAPData);
        // 月节奏GAP数据
        fillData(monthlyRhythmGAPData, inTransitSupplyData, inventorySupplyData, demandData, COUNT, ProjectQueryUtil.KDMONTHCOUNT);

        // The flag is A when any displayed week of the weekly GAP went below zero and B otherwise,
        // and the same value goes into all five rows.
        int showDataIndex = rowMeta.getFieldIndex("showdata", false);
        if (isWeekGAPLess0) {
            demandData[showDataIndex] = "A";
            inventorySupplyData[showDataIndex] = "A";
            inTransitSupplyData[showDataIndex] = "A";
            weeklyRhythmGAPData[showDataIndex] = "A";
            monthlyRhythmGAPData[showDataIndex] = "A";
        } else {
            demandData[showDataIndex] = "B";
            inventorySupplyData[showDataIndex] = "B";
            inTransitSupplyData[showDataIndex] = "B";
            weeklyRhythmGAPData[showDataIndex] = "B";
            monthlyRhythmGAPData[showDataIndex] = "B";
        }

        // 3.返回值
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("A")) {
            collector.collect(demandData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("B")) {
            collector.collect(inventorySupplyData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("C")) {
            collector.collect(inTransitSupplyData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("D")) {
            collector.collect(weeklyRhythmGAPData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("E")) {
            collector.collect(monthlyRhythmGAPData);
        }
    }

    /**
     * Writes the header fields: entry id 0, the row type letter, the material as stockmaterial,
     * and the required organization and product line always. The lower grouping fields are copied
     * only when isShowFiled allows; otherwise they are set to 0, so a hidden level shows 0 rather
     * than the first row's value.
     */
    private void initData(Object[] rowData, String type, Row row) {
        int entryIdIndex = rowMeta.getFieldIndex("materialdetailentryid");
        rowData[entryIdIndex] = 0L;
        int dataTypeIndex = rowMeta.getFieldIndex(KEY_DATA_TYPE);
        rowData[dataTypeIndex] = type;
        int stickMaterialIndex = rowMeta.getFieldIndex("stockmaterial");
        rowData[stickMaterialIndex] = row.getLong("cmaterial");
        // 分组
        int requireorgIndex = rowMeta.getFieldIndex("requireorg");
        rowData[requireorgIndex] = row.getLong("requireorg");// 需求组织
        int producthierarchyIndex = rowMeta.getFieldIndex("productline");
        rowData[producthierarchyIndex] = row.getLong("productline");// 产品线
        if (isShowFiled("productfamily")) {
            int projectLineIndex = rowMeta.getFieldIndex("productfamily");
            rowData[projectLineIndex] = row.getLong("productfamily");
        } else {
            int projectLineIndex = rowMeta.getFieldIndex("productfamily");
            rowData[projectLineIndex] = 0L;
        }

        if (isShowFiled("productseries")) {
            int projectLineIndex = rowMeta.getFieldIndex("productseries");
            rowData[projectLineIndex] = row.getLong("productseries");// 项目系列
        } else {
            int projectLineIndex = rowMeta.getFieldIndex("productseries");
            rowData[projectLineIndex] = 0L;
        }

        if (isShowFiled("productmodel")) {
            int projectLineIndex = rowMeta.getFieldIndex("productmodel");
            rowData[projectLineIndex] = row.getLong("productmodel");// 项目型号
        } else {
            int projectLineIndex = rowMeta.getFieldIndex("productmodel");
            rowData[projectLineIndex] = 0L;
        }

        if (isShowFiled("requirematerial")) {
            int requireMaterialIndex = rowMeta.getFieldIndex("requirematerial");
            rowData[requireMaterialIndex] = row.getLong("requirematerial");// 需求物料
        } else {
            int requireMaterialIndex = rowMeta.getFieldIndex("requirematerial");
            rowData[requireMaterialIndex] = 0L;
        }
    }

}
