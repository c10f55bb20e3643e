/*
 * Reduces each group of MRP source rows into up to five report rows that share one row layout:
 * demand, on-hand inventory supply, in-transit supply, a weekly gap and a monthly gap. For every
 * input row, the dimension columns are copied, and setQty adds quantities from the per-material,
 * per-bill lookup map into month and week columns. A used-key set per row kind and granularity
 * makes each bill and material pair count once per array. After all rows are read, running gaps
 * are built across the week and month columns, and each month's lowest negative weekly gap is
 * copied into its month cell. Every output row then gets a show flag, and the type filter decides
 * which rows are collected.
 */
package kd.mmc.mrp.report.project;

import java.io.Serializable;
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

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class ProjectAssShortDateReduceGroupXFunction extends GroupReduceFunction implements Serializable {
    static final long serialVersionUID = 5214564212365L;
    static final int COUNT = 9;
    /**
     * 数据过滤
     */
    private final String typeFilter;
    /**
     * Set to an empty string when null; isShowFiled compares it with A and B to decide whether
     * product line and requirement material are copied or forced to 0.
     */
    private final String sumtype;
    /**
     * 时间列表
     */
    private final Map<String, Object> showDateColumnMap;

    /**
     * Built once from the fixed columns plus the display date columns. Every output array is sized
     * by it and every month or week key is resolved against it, so a key it lacks yields index -1
     * and is skipped.
     */
    private final RowMeta rowMeta;

    /**
     *业务日期
     */
    private final Date planDate;

    private  static final String KEY_DATA_TYPE = "type";

    /**
     * Passed to ProjectQueryUtil.parseDateFieldKeyWeek by getDataIndex when placing quantities
     * from the lookup map into week columns.
     */
    private final String mrpContextId;

    /**
     * Keyed by material id as a string, then by requirement source bill number. Each inner map is
     * one record, which setQty and getDataIndex read through the keys csupplytypef7, crequireqty,
     * csupplyqty, crequiredate and csupplydate.
     */
    private final Map<String, Map<String, List<Map<String, Object>>>> cmaterialCreqsourcebillnoMap;

    public ProjectAssShortDateReduceGroupXFunction(String sumtype, String typeFilter, Map<String, Object> showDateColumnMap, Date planDate, String mrpContextId
    , Map<String, Map<String, List<Map<String, Object>>>> cmaterialCreqsourcebillnoMap) {
        // Set to an empty string when null, so reduce can split it on commas without a null check.
        this.typeFilter = typeFilter == null ? "" : typeFilter;
        this.showDateColumnMap = showDateColumnMap;
        this.sumtype = sumtype == null ? "" : sumtype;
        // Must run after showDateColumnMap is assigned, because buildRowMeta reads it to add the
        // date columns.
        this.rowMeta = buildRowMeta();
        this.planDate = planDate;
        this.mrpContextId = mrpContextId;
        this.cmaterialCreqsourcebillnoMap = cmaterialCreqsourcebillnoMap;
    }

    /**
     * Lays out ten fixed columns at indexes 0 to 9 (bomused last, left empty: this path has no
     * common usage), then one decimal column per month key, then one per week key, the layout
     * ASSCreateProjectAssshortResolver.executeSQL reads. With a null or empty date map only the
     * ten fixed columns exist. The GAP calls in reduce address these columns by fixed offsets, so
     * the lengths of the month and week lists decide whether those offsets line up.
     */
    private RowMeta buildRowMeta() {
        final List<Field> fieldList = new ArrayList<>(160);
        fieldList.add(new Field("materialdetailentryid", DataType.LongType)); //明细id
        fieldList.add(new Field("type", DataType.StringType));//类型
        fieldList.add(new Field("stockmaterial", DataType.LongType)); // 物料
        fieldList.add(new Field("requireorg", DataType.LongType)); //组织
        fieldList.add(new Field("producthierarchy", DataType.LongType)); //产品层次
        fieldList.add(new Field("project", DataType.LongType)); //项目
        fieldList.add(new Field("productline", DataType.LongType)); //产品线
        fieldList.add(new Field("requirematerial", DataType.LongType));//需求物料
        fieldList.add(new Field("showdata", DataType.StringType));//展示标识
        fieldList.add(new Field("bomused", DataType.BigDecimalType));
        if (showDateColumnMap != null && !showDateColumnMap.isEmpty()) {
            //设置月时间字段
            List<String> monthColumnList = (List<String>)showDateColumnMap.get("showMonthColumns");
            if (monthColumnList != null && !monthColumnList.isEmpty()) {
                for (String dateStr : monthColumnList) {
                    String dateFieldKey = ProjectQueryUtil.parseDateFieldKey(dateStr);
                    fieldList.add(new Field(dateFieldKey, DataType.BigDecimalType));
                }
            }
            //设置周时间字段
            Map<Integer, List<String>> weekColumns = (Map<Integer, List<String>>)showDateColumnMap.get("showWeekColumns");
            if (weekColumns != null && !weekColumns.isEmpty()) {
                // Week columns are appended in the map's iteration order, so that order fixes the
                // position of each week column.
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

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     *给周上的GAP赋值
     * @param GAPData 周GAP数据
     * @return 是否存在小于0的周GAP
     * */
    private Boolean fillData(Object[] GAPData) {
        // Writes the most negative weekly gap of each month into that month's column of the weekly
        // GAP row. For weeks -2, -5 and 3 under one month, the cell becomes -5. Those month cells
        // start null because the D row never receives quantities, which is why the first negative
        // week is always taken.
        boolean GAPLess0 = false;
        Map<Integer, List<String>> weekColumnMap = (Map)showDateColumnMap.get("showWeekColumns");
        for (Map.Entry<Integer, List<String>> entry : weekColumnMap.entrySet()) {
            // The key is the month as an Integer, turned into the same column key the month
            // columns were built from; a month without a column is skipped.
            String monthFieldKey = ProjectQueryUtil.parseDateFieldKey(String.valueOf(entry.getKey()));
            int monthIndex = rowMeta.getFieldIndex(monthFieldKey, false);
            if(monthIndex == -1) continue;
            for (String datestr : entry.getValue()) {
                String weekFieldKey = ProjectQueryUtil.parseDateFieldKey(datestr);
                int weekIndex = rowMeta.getFieldIndex(weekFieldKey, false);
                if(weekIndex == -1) continue;
                BigDecimal weekGAP = (BigDecimal)GAPData[weekIndex];
                if(weekGAP != null && weekGAP.compareTo(BigDecimal.ZERO) < 0){
                    BigDecimal monthGAP = (BigDecimal)GAPData[monthIndex];
                        // Reduces to: take the week gap when the month cell is empty or the week
                        // gap is lower than it.
                        if (monthGAP == null || !(monthGAP == null || weekGAP.compareTo(monthGAP) >= 0)){
                            GAPData[monthIndex] = weekGAP;
                            GAPLess0 = true;
                        }
                }
            }
        }
        // True when at least one negative week gap was written; reduce then sets showdata to A on
        // every output row.
        return GAPLess0;
    }

    /**
     * 给月或者周上的GAP赋值
     *
     * @param GAPData 存储GAP值
     * @param inTransitSupplyData 在途供应数据
     * @param inventorySupplyData 现有库存供应数据
     * @param demandData 需求数据
     * @param start 开始索引
     * @param end 列数
     */
    private void fillData(Object[] GAPData, Object[] inTransitSupplyData, Object[] inventorySupplyData, Object[] demandData, int start, int end) {
        // Builds a running gap over end columns, starting at start. The first column is in-transit
        // plus inventory minus demand, and each later column adds its own supply and subtracts its
        // own demand from the previous gap, with null cells read as zero. For example, demand 10
        // and 5, inventory 8 and 0, and in-transit 0 and 4 give gaps -2 and -3.
        BigDecimal inTransitSupplyDataQty = (BigDecimal) inTransitSupplyData[start];
        if (inTransitSupplyDataQty == null) inTransitSupplyDataQty = BigDecimal.ZERO;

        BigDecimal inventorySupplyDataQty = (BigDecimal) inventorySupplyData[start];
        if (inventorySupplyDataQty == null) inventorySupplyDataQty = BigDecimal.ZERO;

        BigDecimal demandDataQty = (BigDecimal) demandData[start];
        if (demandDataQty == null) demandDataQty = BigDecimal.ZERO;

        GAPData[start] = inTransitSupplyDataQty.add(inventorySupplyDataQty).subtract(demandDataQty);
        // end is a column count, not an index, so the loop covers start + 1 through start + end -
        // 1.
        for (int i = start + 1; i < start + end; i++) {
            BigDecimal GAPDataQty = (BigDecimal)GAPData[i - 1];
            if (GAPDataQty == null) GAPDataQty = BigDecimal.ZERO;

            inTransitSupplyDataQty = (BigDecimal)inTransitSupplyData[i];
            inventorySupplyDataQty = (BigDecimal)inventorySupplyData[i];
            demandDataQty = (BigDecimal)demandData[i];
            if (inTransitSupplyDataQty == null) inTransitSupplyDataQty = BigDecimal.ZERO;
            if (inventorySupplyDataQty == null) inventorySupplyDataQty = BigDecimal.ZERO;
            if (demandDataQty == null) demandDataQty = BigDecimal.ZERO;

            GAPData[i] = GAPDataQty.add(inTransitSupplyDataQty).add(inventorySupplyDataQty).subtract(demandDataQty);
        }
    }
    /**
     * Copies the group row's dimension values into one output array and, for types A, B and C,
     * adds quantities through setQty. dateIndex only decides whether quantities are added; the
     * target column is recomputed per lookup record by getDataIndex. Types D and E get dimensions
     * only, so their null dateType and useSet are never read. Dimensions are overwritten on every
     * call, so the output keeps those of the last row processed.
     */
    private void fillData(Object[] rowData, Long entryId, String type, int dateIndex, RowX row, String dateType,
                          Set<String> useSet, Map<String, List<Map<String, Object>>> cmaterialMap) {
        // These indexes refer to the input row layout, sourceRowMeta, which is separate from the
        // output rowMeta.
        final  int creqsourcebillnoIndex = sourceRowMeta.getFieldIndex("creqsourcebillno");
        final  int cmaterialIndex= sourceRowMeta.getFieldIndex("cmaterial");
        final  int csupplytypef7Index = sourceRowMeta.getFieldIndex("csupplytypef7");
        // 填充基础字段
        int entryIdIndex = rowMeta.getFieldIndex("materialdetailentryid");
        rowData[entryIdIndex] = entryId; // 填充明细ID
        int dataTypeIndex = rowMeta.getFieldIndex("type");
        rowData[dataTypeIndex] = type; // 填充数据类型

        // 填充维度字段
        int stickMaterialsourceIndex = sourceRowMeta.getFieldIndex("cmaterial");
        int stickMaterialIndex = rowMeta.getFieldIndex("stockmaterial");
        rowData[stickMaterialIndex] = row.getLong(stickMaterialsourceIndex);

        int requireorgsourceIndex = sourceRowMeta.getFieldIndex("requireorg");
        int requireorgIndex = rowMeta.getFieldIndex("requireorg");
        rowData[requireorgIndex] = row.getLong(requireorgsourceIndex);

        int producthierarchysourceIndex = sourceRowMeta.getFieldIndex("producthierarchy");
        int producthierarchyIndex = rowMeta.getFieldIndex("producthierarchy");
        rowData[producthierarchyIndex] = row.getLong(producthierarchysourceIndex);

        int projectsourceIndex = sourceRowMeta.getFieldIndex("project");
        int projectIndex = rowMeta.getFieldIndex("project");
        rowData[projectIndex] = row.getLong(projectsourceIndex);
        // When isShowFiled rejects the field, 0 is stored instead of the source value.
        if(this.isShowFiled("productline")){
            int projectLinesourceIndex = sourceRowMeta.getFieldIndex("productline");
            int projectLineIndex = rowMeta.getFieldIndex("productline");
            rowData[projectLineIndex] = row.getLong(projectLinesourceIndex);
        }else{
            int projectLineIndex = rowMeta.getFieldIndex("productline");
            rowData[projectLineIndex] = 0L;
        }
        if(this.isShowFiled("requirematerial")){
            int requireMaterialsourceIndex = sourceRowMeta.getFieldIndex("requirematerial");
            int requireMaterialIndex = rowMeta.getFieldIndex("requirematerial");
            rowData[requireMaterialIndex] = row.getLong(requireMaterialsourceIndex);
        }else{
            int requireMaterialIndex = rowMeta.getFieldIndex("requirematerial");
            rowData[requireMaterialIndex] = 0L;
        }

        // 填充数量字段
        if (dateIndex == -1) {
            // 当计划期间不在展示列表内没有计算的必要
            return;
        }
        //唯一标识
        String creqsourcebillno = row.getString(creqsourcebillnoIndex);
        Long cmaterial = row.getLong(cmaterialIndex);
        int cpurshortageSourceIndex = sourceRowMeta.getFieldIndex("cpurshortage");

        // All three quantity kinds require the cpurshortage flag. B takes only the
        // im_inv_realbalance supply type, and C takes any non-null supply type except the three
        // excluded ones; setQty repeats these checks per record.
        if ("A".equals(type) && row.getBoolean(cpurshortageSourceIndex)) {
            // 需求
            setQty(type, creqsourcebillno, cmaterial, dateType, "crequireqty", "crequiredate", rowData, useSet, cmaterialMap);
        } else if ("B".equals(type) && "im_inv_realbalance".equals(row.getString(csupplytypef7Index)) && row.getBoolean(cpurshortageSourceIndex) ) {
            // 库存供应
            setQty(type, creqsourcebillno, cmaterial, dateType, "csupplyqty", "crequiredate", rowData, useSet, cmaterialMap);
        } else if ("C".equals(type) && row.getBoolean(cpurshortageSourceIndex) && row.getString(csupplytypef7Index) != null
                && !"mrp_planorder".equals(row.getString(csupplytypef7Index))
                && !"im_inv_realbalance".equals(row.getString(csupplytypef7Index))
                && !"mrp_collaborativeorder".equals(row.getString(csupplytypef7Index))) {
            // 在途供应 - 刨除状态列字段为计划订单，现存量，协同订单
            setQty(type, creqsourcebillno, cmaterial, dateType, "csupplyqty", "csupplydate", rowData, useSet, cmaterialMap);
        }
    }

    /**
     * Adds the qty field of every matching lookup record for this bill into the column that
     * getDataIndex picks from the record's date field. The key is the bill number followed by the
     * material id, so PO1 and 100 give PO1100. Once in useSet, the pair is skipped on later rows,
     * even if no records were found, so each pair contributes once per array and granularity.
     */
    private void setQty(String type,String creqsourcebillno, Long cmaterial, String dateType,
                        String qty ,String date ,Object[] rowData,
                        Set<String> useSet, Map<String, List<Map<String, Object>>> cmaterialMap){
        String creqsourcebillnoCmaterialKey = creqsourcebillno + cmaterial;
        if (useSet.contains(creqsourcebillnoCmaterialKey)) return;
        if (cmaterialMap != null) {
            final List<Map<String, Object>> dataList = cmaterialMap.get(creqsourcebillno);
            if (dataList != null) {
                for (Map<String, Object> rows : dataList) {
                    // Filtered per record because one bill can carry records of several supply
                    // types.
                    if ("B".equals(type) && !"im_inv_realbalance".equals((rows.get("csupplytypef7")))) {
                        continue;
                    }
                    // 在途供应 - 刨除状态列字段为计划订单，现存量，协同订单
                    if ("C".equals(type) && (rows.get("csupplytypef7") == null
                            || "mrp_planorder".equals(rows.get("csupplytypef7"))
                            || "im_inv_realbalance".equals(rows.get("csupplytypef7"))
                            || "mrp_collaborativeorder".equals(rows.get("csupplytypef7")))) {
                        continue;
                    }

                    // Only in-transit records have dates earlier than the plan month clamped to
                    // its first day.
                    boolean bool = false;
                    // 在途供应日期早于当月一号时按当月一号计
                    if ("C".equals(type)) {
                        bool = true;
                    }
                    int index = getDataIndex(dateType, rows, date, bool);
                    if (index == -1) continue;
                    BigDecimal weekQty = (BigDecimal) rowData[index];
                    weekQty = weekQty == null ? BigDecimal.ZERO : weekQty;
                    // Each record must hold a BigDecimal under the quantity key for this sum to
                    // succeed.
                    weekQty = weekQty.add((BigDecimal) rows.get(qty));
                    rowData[index] = weekQty;
                }
            }
        }
        useSet.add(creqsourcebillnoCmaterialKey);

    }

    /**
     * Sum type A hides both product line and requirement material, and sum type B hides only
     * requirement material; every other combination is shown.
     */
    private boolean isShowFiled(String productline){
        if("A".equals(sumtype) && ("productline".equals(productline) || "requirematerial".equals(productline) )){
            //按项目
            return false;
        }else if("B".equals(sumtype) && "requirematerial".equals(productline) ){
            //按项目领料清单
            return false;
        }
        return true;
    }

     /**
      * Resolves a record's date to the output column for the requested granularity. Month keys
      * depend on the date alone; week keys also depend on mrpContextId. With bool set, dates
      * before the first day of planDate's month, at midnight in the system zone, are moved to that
      * day; with a plan date on the 20th, a supply from an earlier month lands on the 1st of the
      * plan month. Returns -1 for a null date, a key without a column, or a datatype other than
      * week or month.
      */
     private int getDataIndex(String datatype, Map<String,Object> data, String date,Boolean bool){
        Date fieldDate = (Date) data.get(date);
        Integer monthIndex = -1;
        Integer weekIndex = -1;
        if(fieldDate != null){
            if(bool.booleanValue()){
                LocalDate localDate = ProjectQueryUtil.getLocalDate(planDate);
                LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
                Date pdate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
                if(fieldDate.getTime() < pdate.getTime()) fieldDate = pdate;
            }
            String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
            if(monthFieldKey != null){
                monthIndex = rowMeta.getFieldIndex(monthFieldKey, false);
            }else{
                monthIndex = -1;
            }
            String weekFieldKey = ProjectQueryUtil.parseDateFieldKeyWeek(fieldDate, this.mrpContextId);
            if(weekFieldKey != null){
                weekIndex = rowMeta.getFieldIndex(weekFieldKey, false);
            }else{
                weekIndex = -1;
            }
        }
        if("week".equals(datatype)){
            return weekIndex.intValue();
        }
        if("month".equals(datatype)){
            return monthIndex.intValue();
        }
        return -1 ;
    }

    /**
     * Builds five arrays in the output layout, fills them from every row of the group, then
     * derives the GAP rows and emits them. When the filter set is empty nothing is filled, so the
     * rows carry only zero gaps and showdata B, and all five are collected.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // 明细id
        int entryIdIndex = sourceRowMeta.getFieldIndex("materialdetailentryid");
        int crequiredateIndex = sourceRowMeta.getFieldIndex("crequiredate");
        int csupplydateIndex = sourceRowMeta.getFieldIndex("csupplydate");
        // 需求
        Object[] demandData = new Object[rowMeta.getFieldCount()];
        // 现有库存供应
        Object[] inventorySupplyData = new Object[rowMeta.getFieldCount()];
        // 在途供应
        Object[] inTransitSupplyData = new Object[rowMeta.getFieldCount()];
        // 周GAP
        Object[] weeklyRhythmGAPData = new Object[rowMeta.getFieldCount()];
        // 月GAP
        Object[] monthlyRhythmGAPData = new Object[rowMeta.getFieldCount()];
        //周需求是否已经被汇总
        Set<String> crequireqtyUseWeekSet = new HashSet<>(8);
        //月需求是否已经被汇总
        Set<String> crequireqtyUseMonthSet = new HashSet<>(8);
        //现有供应是否已经被汇总
        Set<String> inventorySupplyUseWeekSet = new HashSet<>(8);
        // Month and week use separate sets because the same bill and material pair must be added
        // once to a month column and once to a week column.
        Set<String> inventorySupplyUseMonthSet = new HashSet<>(8);
        //在途供应是否已经被汇总
        Set<String> inTransitSupplyUseWeekSet = new HashSet<>(8);
        Set<String> inTransitSupplyUseMonthSet = new HashSet<>(8);

        // Empty and single-space entries are dropped, so a filter made only of separators counts
        // as empty and selects every row.
        Set<String> dataTypeSet = Arrays.stream(this.typeFilter.split(",")).collect(Collectors.toSet());
        dataTypeSet.remove("");//去空
        dataTypeSet.remove(" ");//去空格
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            Long entryId = row.getLong(entryIdIndex);
            final int cmaterialIndex = sourceRowMeta.getFieldIndex("cmaterial");
            String cmaterial = String.valueOf(row.getLong(cmaterialIndex));
            // Null when the material has no records; setQty then adds nothing but still marks its
            // pairs as used.
            Map<String, List<Map<String, Object>>> creqsourcebillnoMap = this.cmaterialCreqsourcebillnoMap.get(String.valueOf(cmaterial));
            if(!dataTypeSet.isEmpty()){
                int monthIndex = -1;//月索引
                int weekIndex = -1;//周索引
                // 需求数量索引
                Date fieldDate = row.getDate(crequiredateIndex);
                // The requirement date gates both demand and inventory supply, since setQty places
                // both by crequiredate.
                if (fieldDate != null) {
                    String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
                    if(monthFieldKey != null){
                        monthIndex = rowMeta.getFieldIndex(monthFieldKey, false);
                    }else{
                        monthIndex = -1;
                    }
                    // This week key comes from the displayed week map, while setQty places
                    // quantities through getDataIndex, which resolves weeks by mrpContextId; this
                    // index only decides whether setQty runs.
                    String weekFieldKey = ProjectQueryUtil.parseDateFieldKeyWeek(fieldDate, (Map<Integer, List<String>>) this.showDateColumnMap.get("showWeekColumns"));
                    if(weekFieldKey != null){
                        weekIndex = rowMeta.getFieldIndex(weekFieldKey, false);
                    }else{
                        weekIndex = -1;
                    }
                }
                // 需求
                fillData(demandData, entryId, "A", monthIndex, row,"month", crequireqtyUseMonthSet, creqsourcebillnoMap);
                fillData(demandData, entryId, "A", weekIndex, row,"week", crequireqtyUseWeekSet, creqsourcebillnoMap);
                // 现有库存供应
                fillData(inventorySupplyData, entryId, "B", monthIndex, row,"month", inventorySupplyUseMonthSet, creqsourcebillnoMap);
                fillData(inventorySupplyData, entryId, "B", weekIndex, row,"week", inventorySupplyUseWeekSet, creqsourcebillnoMap);
                // 周GAP，需要汇总所有的数据
                fillData(weeklyRhythmGAPData, entryId, "D", monthIndex, row,null,null, creqsourcebillnoMap);

                // 月GAP，需要汇总所有的数据，最后统一计算
                if (dataTypeSet.contains("E")) {
                    fillData(monthlyRhythmGAPData, entryId, "E", monthIndex, row,null,null, creqsourcebillnoMap);
                }
                // 在途供应数量索引
                fieldDate = row.getDate(csupplydateIndex);
                // Applies the same clamp to the plan month's first day that getDataIndex applies
                // to in-transit records.
                if (fieldDate != null) {
                     //在途供应日期小于当前月的一号取当前月份一号
                    LocalDate localDate = ProjectQueryUtil.getLocalDate(planDate);
                    LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
                    Date date = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
                    if(fieldDate.getTime() < date.getTime()) fieldDate = date;
                    String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
                    if(monthFieldKey != null){
                        monthIndex = rowMeta.getFieldIndex(monthFieldKey, false);
                    }else{
                        monthIndex = -1;
                    }
                    String weekFieldKey = ProjectQueryUtil.parseDateFieldKeyWeek(fieldDate, (Map<Integer, List<String>>) this.showDateColumnMap.get("showWeekColumns"));
                    if(weekFieldKey != null){
                        weekIndex = rowMeta.getFieldIndex(weekFieldKey, false);
                    }else{
                        weekIndex = -1;
                    }

                }else{
                    // Both indexes are reset so that a row without a supply date skips in-transit
                    // instead of reusing the demand indexes.
                    monthIndex = -1;
                    weekIndex = -1;
                }
                // 在途供应
                fillData(inTransitSupplyData, entryId, "C", monthIndex, row,"month", inTransitSupplyUseMonthSet, creqsourcebillnoMap);
                fillData(inTransitSupplyData, entryId, "C", weekIndex, row,"week", inTransitSupplyUseWeekSet, creqsourcebillnoMap);
            }
        }
        //给周上的GAP赋值
        fillData(weeklyRhythmGAPData, inTransitSupplyData, inventorySupplyData, demandData,19, 50);
        boolean GAPLess0 = fillData(weeklyRhythmGAPData);
        //给月上的GAP赋值
        fillData(monthlyRhythmGAPData, inTransitSupplyData, inventorySupplyData, demandData,10,9);
        int showDataIndex = rowMeta.getFieldIndex("showdata", false);
        //周GAP是否有负的控制行的展示
        if(GAPLess0){
            demandData[showDataIndex] = "A";
            inventorySupplyData[showDataIndex] = "A";
            inTransitSupplyData[showDataIndex] = "A";
            weeklyRhythmGAPData[showDataIndex] = "A";
            monthlyRhythmGAPData[showDataIndex] = "A";
        }else{
            demandData[showDataIndex] = "B";
            inventorySupplyData[showDataIndex] = "B";
            inTransitSupplyData[showDataIndex] = "B";
            weeklyRhythmGAPData[showDataIndex] = "B";
            monthlyRhythmGAPData[showDataIndex] = "B";
        }
        // An empty filter emits every row; otherwise only the letters listed are collected.
        if(dataTypeSet.isEmpty() || dataTypeSet.contains("A")){
            collector.collect(new RowX(demandData));
        }
        if(dataTypeSet.isEmpty() || dataTypeSet.contains("B")){
            collector.collect(new RowX(inventorySupplyData));
        }
        if(dataTypeSet.isEmpty() || dataTypeSet.contains("C")){
            collector.collect(new RowX(inTransitSupplyData));
        }
        if(dataTypeSet.isEmpty() || dataTypeSet.contains("D")){
            collector.collect(new RowX(weeklyRhythmGAPData));
        }
        if(dataTypeSet.isEmpty() || dataTypeSet.contains("E")){
            collector.collect(new RowX(monthlyRhythmGAPData));
        }
    }
}
