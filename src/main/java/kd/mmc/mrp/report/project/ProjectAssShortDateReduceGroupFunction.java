/*
 * Reduces each group of MRP result rows for one stock material into up to five report rows: demand
 * (A), inventory supply (B), in-transit supply (C), a weekly running gap (D) and a monthly running
 * gap (E). All five rows share the same dimension fields and have one BigDecimal column per
 * displayed month and week. reduce walks the group once and maps each row's requirement or supply
 * date to a month column and a week column. fillData and setQty then add quantities taken from
 * cmaterialCreqsourcebillnoMap, using per-type, per-granularity sets so each source bill and
 * material pair is counted once. After the loop the running gaps are computed over fixed column
 * ranges, the most negative week gap is copied into its month column of row D, and every row is
 * flagged in showdata. Only the rows that pass the type filter are collected.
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

public class ProjectAssShortDateReduceGroupFunction extends ReduceGroupFunctionWithCollector {

    final static long serialVersionUID = 5214564212365L;
    final static int COUNT = 10;
    /**
     * Comma-separated list of the row types A to E to emit; null becomes an empty string, which
     * after splitting leaves an empty set.
     */
    private final String typeFilter;
    /**
     * Selects which dimensions are shown: A sets productline and requirematerial to 0, B sets
     * requirematerial to 0, and C also enables the bomused lookup in reduce.
     */
    private final String sumtype;
    /**
     * Expected keys are showMonthColumns, a list of month strings, and showWeekColumns, week
     * strings grouped under an Integer month key; both become column names through
     * ProjectQueryUtil.parseDateFieldKey.
     */
    private final Map<String, Object> showDateColumnMap;
    private final RowMeta rowMeta;
    /**
     * Supply dates earlier than the first day of this date's month are moved to that day, so
     * earlier supply lands in the first month and its weeks.
     */
    private final Date planDate;

    /**
     * Keyed by requireorg, requirematerial and cmaterial concatenated as strings; only positive
     * values are written to bomused.
     */
    private final Map<String,BigDecimal> bomCommonUsedMap;

    private static final String KEY_DATA_TYPE="type";

    private final String mrpContextId;

    /**
     * Outer key is the material id as a string, inner key the source bill number; each record map
     * supplies csupplytypef7, the quantity fields crequireqty or csupplyqty and the date fields
     * crequiredate or csupplydate.
     */
    private final Map<String, Map<String, List<Map<String, Object>>>> cmaterialCreqsourcebillnoMap;

    public ProjectAssShortDateReduceGroupFunction(String sumtype, String typeFilter,
                                                  Map<String, Object> showDateColumnMap, Date planDate,
                                                  String mrpContextId,Map<String,
            Map<String, List<Map<String, Object>>>> cmaterialCreqsourcebillnoMap , Map<String, BigDecimal> bomCommonUsedMap){
        this.typeFilter = typeFilter == null ? "" : typeFilter;
        this.showDateColumnMap = showDateColumnMap;
        this.sumtype = sumtype == null ? "" : sumtype;
        // showDateColumnMap must be assigned before this call because buildRowMeta reads it to add
        // the date columns.
        this.rowMeta = this.buildRowMeta();
        this.planDate = planDate;
        this.mrpContextId = mrpContextId;
        this.cmaterialCreqsourcebillnoMap = cmaterialCreqsourcebillnoMap;
        this.bomCommonUsedMap = bomCommonUsedMap;
    }

    /**
     * Fixed fields take indices 0 to 9 in this order, month columns follow from index 10, and week
     * columns come after them. With a null or empty map only the ten fixed fields exist. The gap
     * ranges in reduce depend on these positions; for example, nine month columns put the first
     * week column at index 19.
     */
    private RowMeta buildRowMeta() {
        List<Field> fieldList = new ArrayList<>(160);
        fieldList.add(new Field("materialdetailentryid", DataType.LongType));// 物料需求分录ID
        fieldList.add(new Field("type",DataType.StringType));
        fieldList.add(new Field("stockmaterial", DataType.LongType));//供给（备货）物料
        fieldList.add(new Field("requireorg", DataType.LongType));//需求组织
        fieldList.add(new Field("producthierarchy",DataType.LongType));
        fieldList.add(new Field("project",DataType.LongType));
        fieldList.add(new Field("productline",DataType.LongType));
        fieldList.add(new Field("requirematerial",DataType.LongType));//需求物料
        fieldList.add(new Field("showdata",DataType.StringType));
        fieldList.add(new Field("bomused", DataType.BigDecimalType));

        if (this.showDateColumnMap != null && !this.showDateColumnMap.isEmpty()) {

            List<String> monthColumnList = (List<String>) this.showDateColumnMap.get("showMonthColumns");
            if (monthColumnList != null && !monthColumnList.isEmpty()) {
                for (String dateStr : monthColumnList) {
                    String dateFieldKey = ProjectQueryUtil.parseDateFieldKey(dateStr);
                    fieldList.add(new Field(dateFieldKey, DataType.BigDecimalType));
                }
            }

            Map<Integer, List<String>> weekColumns = (Map<Integer, List<String>>) this.showDateColumnMap.get("showWeekColumns");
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
        return new RowMeta(fieldList.toArray(new Field[] {}));
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Row D's month cells are not filled anywhere else, so this writes into each month column the
     * most negative cumulative gap among that month's weeks; for example, weeks -5, -12 and 3
     * leave -12. Months or weeks without a matching column are skipped. The result is true when at
     * least one mapped week gap is negative, because the first negative week of a month always
     * finds its month cell null.
     */
    private Boolean fillData(Object[] weeklyRhythmGAPData) {

        boolean isWeekGAPLess0 = false;
        // Requires showDateColumnMap to be non-null; each Integer key is turned into the month
        // column name through its string form.
        Map<Integer, List<String>> weekColumnMap = (Map<Integer, List<String>>) this.showDateColumnMap.get("showWeekColumns");
        String monthFieldKey;
        int monthIndex;
        for (Map.Entry<Integer, List<String>> entry : weekColumnMap.entrySet()) {
            monthFieldKey = ProjectQueryUtil.parseDateFieldKey(String.valueOf(entry.getKey()));
            monthIndex = this.rowMeta.getFieldIndex(monthFieldKey,false);
            if (monthIndex==-1) {
                continue;
            }

            for (String datestr : entry.getValue()) {
                String weekFieldKey = ProjectQueryUtil.parseDateFieldKey(datestr);
                int weekIndex=this.rowMeta.getFieldIndex(weekFieldKey,false);
                if (weekIndex==-1) {
                    continue;
                }
                BigDecimal weekGAP = (BigDecimal) weeklyRhythmGAPData[weekIndex];
                if (weekGAP!=null && weekGAP.compareTo(BigDecimal.ZERO)<0) {
                    BigDecimal monthGAP =(BigDecimal)weeklyRhythmGAPData[monthIndex];
                    if (monthGAP==null || weekGAP.compareTo(monthGAP)<0) {
                        weeklyRhythmGAPData[monthIndex] = weekGAP;
                        isWeekGAPLess0=true;
                    }
                }
            }

        }
        return isWeekGAPLess0;
    }

    /**
     * Computes a running balance over columns start to start+end-1. The first cell is in-transit
     * plus inventory minus demand, and each later cell adds that column's supply to the previous
     * cell and subtracts that column's demand. Example: inventory 100 and demand 30 give 70; a
     * next column with in-transit 20 and demand 120 gives 70+20-120 = -30. Null quantities count
     * as zero.
     */
    private void fillData(Object[] weeklyRhythmGAPData, Object[] inTransitSupplyData,
                          Object[] inventorySupplyData, Object[] demandData, int start, int end) {
        BigDecimal inTransitSupplyDataQty =  (BigDecimal)inTransitSupplyData[start];
        if(inTransitSupplyDataQty ==null){
            inTransitSupplyDataQty =  BigDecimal.ZERO;
        }
        BigDecimal inventorySupplyDataQty = (BigDecimal)inventorySupplyData[start];
        if(inventorySupplyDataQty ==null){
            inventorySupplyDataQty =  BigDecimal.ZERO;
        }
        BigDecimal demandDataQty =  (BigDecimal)demandData[start];
        if(demandDataQty ==null){
            demandDataQty =  BigDecimal.ZERO;
        }
        weeklyRhythmGAPData[start] = (inTransitSupplyDataQty.add(inventorySupplyDataQty).subtract(demandDataQty));
        BigDecimal weeklyRhythmGAPDataQty ;
        // end is a count, not a bound, so the loop stops before index start+end.
        for (int i = start + 1; i < start + end; i ++) {
            weeklyRhythmGAPDataQty = (BigDecimal)weeklyRhythmGAPData[i-1];
            if(weeklyRhythmGAPDataQty ==null){
                weeklyRhythmGAPDataQty =  BigDecimal.ZERO;
            }
            inTransitSupplyDataQty =  (BigDecimal)inTransitSupplyData[i];
            inventorySupplyDataQty =  (BigDecimal)inventorySupplyData[i];
            demandDataQty =  (BigDecimal)demandData[i];
            if(inTransitSupplyDataQty ==null){
                inTransitSupplyDataQty =  BigDecimal.ZERO;
            }
            if(inventorySupplyDataQty ==null){
                inventorySupplyDataQty =  BigDecimal.ZERO;
            }
            if(demandDataQty ==null){
                demandDataQty =  BigDecimal.ZERO;
            }
            weeklyRhythmGAPData[i] = (weeklyRhythmGAPDataQty.add(inTransitSupplyDataQty).add(inventorySupplyDataQty).subtract(demandDataQty));
        }
    }

    /**
     * Every call overwrites the dimension fields with the current row's values, so after the loop
     * they hold the group's last processed row. Quantities are added only when dateIndex is not -1
     * and the row matches its type: A needs cpurshortage, B also needs an im_inv_realbalance
     * supply type, and C needs a non-null supply type other than mrp_planorder, im_inv_realbalance
     * or mrp_collaborativeorder. Types D and E never match, which is why reduce may pass null for
     * dateType and useSet.
     */
    private void fillData(Object[] rowData, Long entryId, String type, int dateIndex,
                          Row row, String dateType,Set<String> useSet,Map<String, List<Map<String, Object>>> cmaterialMap) {
        int entryIdIndex = this.rowMeta.getFieldIndex("materialdetailentryid");
        rowData[entryIdIndex]= entryId;

        int dataTypeIndex = this.rowMeta.getFieldIndex(KEY_DATA_TYPE);
        rowData[dataTypeIndex]=type;

        int stickMaterialIndex = this.rowMeta.getFieldIndex("stockmaterial");
        rowData[stickMaterialIndex]= row.getLong("cmaterial");

        int requireorgIndex = this.rowMeta.getFieldIndex("requireorg");
        rowData[requireorgIndex]= row.getLong("requireorg");

        int producthierarchyIndex = this.rowMeta.getFieldIndex("producthierarchy");
        rowData[producthierarchyIndex]= row.getLong("producthierarchy");

        int projectIndex = this.rowMeta.getFieldIndex("project");
        rowData[projectIndex]= row.getLong("project");

        // Dimensions hidden by isShowFiled are written as 0 rather than copied from the row.
        if(isShowFiled("productline")){
            int projectLineIndex = this.rowMeta.getFieldIndex("productline");
            rowData[projectLineIndex]= row.getLong("productline");
        }else{
            int projectLineIndex = this.rowMeta.getFieldIndex("productline");
            rowData[projectLineIndex]= 0l;
        }
        if(isShowFiled("requirematerial")){
            int requireMaterialIndex = this.rowMeta.getFieldIndex("requirematerial");
            rowData[requireMaterialIndex]= row.getLong("requirematerial");
        }else{
            int requireMaterialIndex = this.rowMeta.getFieldIndex("requirematerial");
            rowData[requireMaterialIndex]= 0l;
        }

        // dateIndex only decides whether quantities are added; setQty picks the actual column from
        // each record's own date.
        if (dateIndex == -1) {
            return;
        }
        String creqsourcebillno=row.getString("creqsourcebillno");
        Long cmaterial=row.getLong("cmaterial");

        if ("A".equals(type) && row.getBoolean("cpurshortage")) {
            setQty(type, creqsourcebillno, cmaterial, dateType, "crequireqty", "crequiredate",
                    rowData, useSet, cmaterialMap);
        }
        if ("B".equals(type) && "im_inv_realbalance".equals(row.getString("csupplytypef7")) && row.getBoolean("cpurshortage")) {
            setQty(type, creqsourcebillno, cmaterial, dateType, "csupplyqty", "crequiredate",
                    rowData, useSet, cmaterialMap);
        }
        if ("C".equals(type) && row.getBoolean("cpurshortage")&& row.getString("csupplytypef7")!=null && !"mrp_planorder".equals(row.getString("csupplytypef7"))
                && !"im_inv_realbalance".equals(row.getString("csupplytypef7"))
                && !"mrp_collaborativeorder".equals(row.getString("csupplytypef7"))) {
            setQty(type, creqsourcebillno, cmaterial, dateType, "csupplyqty", "csupplydate",
                    rowData, useSet, cmaterialMap);
        }
    }

    /**
     * Adds the qty field of every matching record filed under the source bill number into the
     * column derived from that record's date field. It then marks the bill-plus-material key as
     * used, so later rows of the group with the same pair add nothing more to this set. The key is
     * marked even when cmaterialMap or its list is null. Records are filtered again by supply type
     * for B and C, using the same rules as fillData; type A takes every record.
     */
    private void setQty(String type,String creqsourcebillno,Long cmaterial,String dateType,String qty,String date,Object[] rowData,Set<String> useSet,Map<String, List<Map<String, Object>>> cmaterialMap){
        // Plain string concatenation; for example, bill PO1 and material 25 give the key PO125.
        String creqsourcebillnoCmaterialKey = creqsourcebillno + cmaterial;
        if(useSet.contains(creqsourcebillnoCmaterialKey)){
            return;
        }
        if(cmaterialMap!=null) {
            List<Map<String, Object>> dataList = cmaterialMap.get(creqsourcebillno);
            if(dataList!=null){
                for (Map<String, Object> data : dataList) {
                    boolean bool=false;
                    if (("B".equals(type) && !"im_inv_realbalance".equals(data.get("csupplytypef7")))
                            || ("C".equals(type) && (data.get("csupplytypef7") == null || "mrp_planorder".equals(data.get("csupplytypef7"))
                            || "im_inv_realbalance".equals(data.get("csupplytypef7"))
                            || "mrp_collaborativeorder".equals(data.get("csupplytypef7"))))) {
                        continue;
                    }
                    // Only in-transit supply (C) has its date moved to the plan month start in
                    // getDataIndex.
                    if ("C".equals(type)) {
                        bool=true;
                    }
                    int index = getDataIndex(dateType, data,date,bool);
                    if (index == -1) {
                        continue;
                    }
                    BigDecimal weekQty = (BigDecimal) rowData[index];
                    weekQty = weekQty == null ? BigDecimal.ZERO : weekQty;
                    weekQty = weekQty.add((BigDecimal) data.get(qty));
                    rowData[index] = weekQty;
                }
            }
        }
        useSet.add(creqsourcebillnoCmaterialKey);
    }

    /**
     * Returns false for productline and requirematerial under sumtype A and for requirematerial
     * under sumtype B; every other field and sumtype is shown.
     */
    private boolean isShowFiled(String productline) {
        if("A".equals(this.sumtype) && ("productline".equals(productline)||"requirematerial".equals(productline))){
            return false;
        }

        if("B".equals(this.sumtype) && "requirematerial".equals(productline)){
            return false;
        }
        return true;
    }

    /**
     * Returns the week or month column index for the record's date field, chosen by datatype. It
     * returns -1 when the date is null, when no column name is produced or found, or when datatype
     * is neither week nor month. With bool set, a date before the first day of planDate's month,
     * at midnight in the system zone, is first moved to that day.
     */
    private int getDataIndex(String datatype, Map<String, Object> data,String date,Boolean bool) {
        Date fieldDate=(Date)data.get(date);
        int monthIndex=-1;
        int weekIndex=-1;
        if (fieldDate!=null) {
            if(bool){
                LocalDate localDate = ProjectQueryUtil.getLocalDate(this.planDate);
                LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
                Date pdate=Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
                if(fieldDate.getTime()<pdate.getTime()){
                    fieldDate=pdate;
                }
            }
            String monthFieldKey=ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
            if(monthFieldKey!=null){
                monthIndex=this.rowMeta.getFieldIndex(monthFieldKey, false);
            }else{
                monthIndex=-1;
            }

            // Week keys here come from the overload taking mrpContextId, while reduce uses the
            // overload taking the displayed week columns.
            String weekFieldKey=ProjectQueryUtil.parseDateFieldKeyWeek(fieldDate, this.mrpContextId);
            if(weekFieldKey!=null){
                weekIndex=this.rowMeta.getFieldIndex(weekFieldKey,false);
            }else{
                weekIndex=-1;
            }
        }
        if("week".equals(datatype)){
            return weekIndex;
        } else if("month".equals(datatype)){
            return monthIndex;
        }
        return  -1;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        Object[] demandData = new Object[this.rowMeta.getFieldCount()];
        Object[] inventorySupplyData = new Object[this.rowMeta.getFieldCount()];
        Object[] inTransitSupplyData = new Object[this.rowMeta.getFieldCount()];
        Object[] weeklyRhythmGAPData = new Object[this.rowMeta.getFieldCount()];
        Object[] monthlyRhythmGAPData = new Object[this.rowMeta.getFieldCount()];

        // One used-key set per type and granularity, so a bill and material pair is added once to
        // the month columns and once to the week columns of each row.
        Set<String> crequireqtyUseWeekSet=new HashSet<>(8);
        Set<String> crequireqtyUseMonthSet=new HashSet<>(8);
        Set<String> inventorySupplyUseWeekSet=new HashSet<>(8);
        Set<String> inventorySupplyUseMonthSet=new HashSet<>(8);
        Set<String> inTransitSupplyUseWeekSet=new HashSet<>(8);
        Set<String> inTransitSupplyUseMonthSet=new HashSet<>(8);


        // An empty typeFilter splits into a single empty string, which is removed below and leaves
        // an empty set. An empty set means every row type is collected, but the loop then writes
        // no dimensions or quantities.
        Set<String> dataTypeSet = Arrays.stream(this.typeFilter.split(",")).collect(Collectors.toSet());


        dataTypeSet.remove("");
        dataTypeSet.remove(" ");

        // True only for the first row of the group, so bomused comes from that row.
        Boolean bool=true;

        while (iterator.hasNext()) {
            Row row = iterator.next();

            if(bool){

                if("C".equals(this.sumtype)) {
                    Long org = row.getLong("requireorg");
                    Long material = row.getLong("cmaterial");
                    Long topmaterial = row.getLong("requirematerial");
                    // Same concatenated key format as bomCommonUsedMap; positive values are copied
                    // into bomused of all five rows.
                    String key = org + "" + topmaterial + material;
                    BigDecimal commonused = this.bomCommonUsedMap.get(key);
                    if(commonused != null && commonused.compareTo(BigDecimal.ZERO)>0){
                        int bomUseIndex = this.rowMeta.getFieldIndex("bomused");
                        demandData[bomUseIndex]= commonused;
                        inventorySupplyData[bomUseIndex]= commonused;
                        inTransitSupplyData[bomUseIndex]= commonused;
                        weeklyRhythmGAPData[bomUseIndex]= commonused;
                        monthlyRhythmGAPData[bomUseIndex]= commonused;
                    }
                }
                bool=false;
            }

            // Every row gets entry id 0.
            Long entryId=0L;
            String cmaterial=String.valueOf(row.getLong("cmaterial"));
            // May be null when the material has no records; setQty then adds nothing but still
            // marks the pair as used.
            Map<String, List<Map<String, Object>>>  creqsourcebillnoMap=cmaterialCreqsourcebillnoMap.get(String.valueOf(cmaterial));
            if (!dataTypeSet.isEmpty()) {
                int monthIndex=-1;
                int weekIndex=-1;
                // Demand, inventory supply and both gap rows are placed by the requirement date; a
                // null date leaves both indices at -1, so only dimensions are written.
                Date fieldDate = row.getDate("crequiredate");

                if(fieldDate!=null){
                    String monthFieldKey=ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
                    if(monthFieldKey!=null){
                        monthIndex=this.rowMeta.getFieldIndex(monthFieldKey, false);
                    }else{
                        monthIndex=-1;
                    }

                    String weekFieldKey=ProjectQueryUtil.parseDateFieldKeyWeek(fieldDate, (Map<Integer, List<String>>) this.showDateColumnMap.get("showWeekColumns"));
                    if(weekFieldKey!=null){
                        weekIndex=this.rowMeta.getFieldIndex(weekFieldKey,false);
                    }else{
                        weekIndex=-1;
                    }
                }

                fillData(demandData, entryId, "A", monthIndex, row, "month",crequireqtyUseMonthSet,creqsourcebillnoMap);
                fillData(demandData, entryId, "A", weekIndex, row, "week",crequireqtyUseWeekSet,creqsourcebillnoMap);
                fillData(inventorySupplyData, entryId, "B", monthIndex, row, "month",inventorySupplyUseMonthSet,creqsourcebillnoMap);
                fillData(inventorySupplyData, entryId, "B", weekIndex, row, "week",inventorySupplyUseWeekSet,creqsourcebillnoMap);
                // Rows D and E only receive dimensions here; their quantities come from the gap
                // calculation after the loop.
                fillData(weeklyRhythmGAPData, entryId, "D", monthIndex, row, null,null,creqsourcebillnoMap);
                if (dataTypeSet.contains("E")) {
                    fillData(monthlyRhythmGAPData, entryId, "E", monthIndex, row, null,null,creqsourcebillnoMap);
                }
                // In-transit supply is placed by the supply date, moved to the first day of the
                // plan month in the same way as in getDataIndex.
                fieldDate = row.getDate("csupplydate");
                if(fieldDate!=null){
                    LocalDate localDate = ProjectQueryUtil.getLocalDate(this.planDate);
                    LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
                    Date date=Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
                    if(fieldDate.getTime()<(date.getTime())){
                        fieldDate=date;
                    }
                    String monthFieldKey=ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
                    if(monthFieldKey!=null){
                        monthIndex=this.rowMeta.getFieldIndex(monthFieldKey, false);
                    }else{
                        monthIndex=-1;
                    }

                    String weekFieldKey=ProjectQueryUtil.parseDateFieldKeyWeek(fieldDate, (Map<Integer, List<String>>) this.showDateColumnMap.get("showWeekColumns"));
                    if(weekFieldKey!=null){
                        weekIndex=this.rowMeta.getFieldIndex(weekFieldKey,false);
                    }else{
                        weekIndex=-1;
                    }
                }else{
                    // Without a supply date, the in-transit row gets dimensions but no quantities
                    // for this row.
                    monthIndex=-1;
                    weekIndex=-1;
                }

                fillData(inTransitSupplyData, entryId, "C", monthIndex, row, "month",inTransitSupplyUseMonthSet,creqsourcebillnoMap);
                fillData(inTransitSupplyData, entryId, "C", weekIndex, row, "week",inTransitSupplyUseWeekSet,creqsourcebillnoMap);
            }
        }
        // The weekly gap covers 50 columns starting at index 19 and the monthly gap covers 9
        // columns starting at index 10; these match the buildRowMeta layout when nine month
        // columns are shown.
        this.fillData(weeklyRhythmGAPData, inTransitSupplyData, inventorySupplyData, demandData, 19, ProjectQueryUtil.WEEKCOUNT);

        // Must run after the weekly gap calculation because it reads the week gaps just computed.
        boolean isWeekGAPLess0 = this.fillData(weeklyRhythmGAPData);

        // The monthly gap reads the month columns of the demand and supply rows, not the month
        // minima just written into row D.
        this.fillData(monthlyRhythmGAPData, inTransitSupplyData, inventorySupplyData, demandData, COUNT, ProjectQueryUtil.MONTHCOUNT);


        // showdata is A on all five rows when any week gap is negative, otherwise B.
        int showDataIndex  = this.rowMeta.getFieldIndex("showdata",false);

        if(isWeekGAPLess0){
            demandData[showDataIndex]= "A";
            inventorySupplyData[showDataIndex]= "A";
            inTransitSupplyData[showDataIndex]= "A";
            weeklyRhythmGAPData[showDataIndex]= "A";
            monthlyRhythmGAPData[showDataIndex]= "A";
        } else {
            demandData[showDataIndex]= "B";
            inventorySupplyData[showDataIndex]= "B";
            inTransitSupplyData[showDataIndex]= "B";
            weeklyRhythmGAPData[showDataIndex]= "B";
            monthlyRhythmGAPData[showDataIndex]= "B";

        }


        // An empty filter emits all five rows; otherwise only the listed types are emitted.
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("A")) {// 物料需求数据
            collector.collect(demandData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("B")) {// 库存供给数据
            collector.collect(inventorySupplyData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("C")) {// 在途供给数据
            collector.collect(inTransitSupplyData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("D")) {// 周节奏缺口数据
            collector.collect(weeklyRhythmGAPData);
        }
        if (dataTypeSet.isEmpty() || dataTypeSet.contains("E")) {
            collector.collect(monthlyRhythmGAPData);
        }
    }


}
