/*
 * Reduces one group of material-detail rows into up to seven output rows, tagged A to G, that
 * share one layout: key columns, an inventory total, a shortage JSON column and one decimal column
 * per shown month and week. The constructor fixes that layout and the first day of the plan month.
 * reduce walks the group once, takes key columns from the first row, sums level-0 real-balance
 * supply into inventory, and spreads quantities for types B, D and G into date columns through the
 * fillData overloads. getmonthIndex and getWeekIndex map dates to columns and cache the results on
 * the instance.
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
import kd.bos.dataentity.serialization.SerializationUtils;

public class ProjectKittingMaterialDetailDataReduceGroupFunction extends ReduceGroupFunctionWithCollector {
	/**
	 * Used only to size the initial field list in buildRowMeta; the final column count comes from
	 * showDateColumnMap.
	 */
	static final int COUNT = 10;
	private final String typeFilter;
	private final String sumtype;
	private final String entityname;
	private final Map<String, Object> showDateColumnMap;
	private final RowMeta rowMeta;
	/**
	 * Month field key to the set of material ids already counted as short in that month;
	 * serialized into the shortagematerial column. reduce clears it for each group.
	 */
	private final Map<String, Set<Long>> shortageMateriaMap;
	/**
	 * Midnight on day 1 of the plan date's month, in the system default zone; any earlier date is
	 * moved onto this one so past demand lands in the current month's column.
	 */
	public final Date firstDayOfMonthDate;
	private final static String KEY_DATA_TYPE = "type";
	private final static String KEY_DATA_INVENTORY = "inventory";
	public final static String KEY_DATA_SHORTAGEMATERIAL = "shortagematerial";
	/**
	 * Keyed by material id as a string, then by creqsourcebillno; each entry is a map holding at
	 * least requiredate and cmaterial, read by the type G fillData.
	 */
	private final Map<String, Map<String, List<Map<String, Object>>>> cmaterialCreqsourcebillnoMap;

	public ProjectKittingMaterialDetailDataReduceGroupFunction(String entityname, String sumtype, String typeFilter,
			Map<String, Object> showDateColumnMap, Date planDate,
			Map<String, Map<String, List<Map<String, Object>>>> cmaterialCreqsourcebillnoMap) {
		// Null filters and sum types become empty strings, so later split and equals calls never
		// see null.
		this.typeFilter = typeFilter == null ? "" : typeFilter;
		this.sumtype = sumtype == null ? "" : sumtype;

		this.showDateColumnMap = showDateColumnMap;
		// Must run after showDateColumnMap is assigned, because buildRowMeta reads the month and
		// week columns from it.
		this.rowMeta = buildRowMeta();
		this.shortageMateriaMap = new HashMap<>(8);
		this.entityname = entityname;
		LocalDate localDate = ProjectQueryUtil.getLocalDate(planDate);
		LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
		this.firstDayOfMonthDate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
		this.cmaterialCreqsourcebillnoMap=cmaterialCreqsourcebillnoMap;
	}

	/**
	 * The first ten fields keep a fixed order; reduce writes inventory by the literal index 2, so
	 * moving the inventory field breaks that write.
	 */
	private RowMeta buildRowMeta() {
		List<Field> fieldList = new ArrayList<>(COUNT * 15 + 10);
		fieldList.add(new Field("materialdetailentryid", DataType.LongType));
		fieldList.add(new Field(KEY_DATA_TYPE, DataType.StringType));
		fieldList.add(new Field(KEY_DATA_INVENTORY, DataType.BigDecimalType));
		fieldList.add(new Field(KEY_DATA_SHORTAGEMATERIAL, DataType.StringType));
		fieldList.add(new Field("requireorg", DataType.LongType));
		fieldList.add(new Field("producthierarchy", DataType.LongType));
		fieldList.add(new Field("project", DataType.LongType));
		fieldList.add(new Field("productline", DataType.LongType));
		fieldList.add(new Field("requirematerial", DataType.LongType));
		fieldList.add(new Field("dji_incrementtype", DataType.StringType));

		// With no date settings, the layout has only the ten fixed columns and every date lookup
		// yields no column.
		if (showDateColumnMap == null || showDateColumnMap.isEmpty()) {
			return new RowMeta(fieldList.toArray(new Field[0]));
		}
		@SuppressWarnings("unchecked")
		List<String> monthColumnList = (List<String>) showDateColumnMap.get("showMonthColumns");
		if (monthColumnList != null && !monthColumnList.isEmpty()) {
			for (String dateStr : monthColumnList) {
				String dateFieldKey = ProjectQueryUtil.parseDateFieldKey(dateStr);
				fieldList.add(new Field(dateFieldKey, DataType.BigDecimalType));
			}
		}
		@SuppressWarnings("unchecked")
		Map<Integer, List<String>> weekColumns = (Map<Integer, List<String>>) showDateColumnMap
				.get("showWeekColumns");
		if (weekColumns == null || weekColumns.isEmpty()) {
			return new RowMeta(fieldList.toArray(new Field[0]));
		}

		for (Map.Entry<Integer, List<String>> entry : weekColumns.entrySet()) {
			List<String> list = entry.getValue();
			for (String dateStr : list) {
				String dateFieldKey = ProjectQueryUtil.parseDateFieldKey(dateStr);
				fieldList.add(new Field(dateFieldKey, DataType.BigDecimalType));
			}
		}

		return new RowMeta(fieldList.toArray(new Field[0]));
	}

	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}

	/**
	 * Caches from a Date to its column index, including -1 for dates that map to no shown column,
	 * so each distinct date is parsed only once per instance.
	 */
	private Map<Date, Integer> monthDateMap = new HashMap<Date, Integer>(365);
	private Map<Date, Integer> weekDateMap = new HashMap<Date, Integer>(365);

	@Override
	public void reduce(Iterator<Row> iterator, Collector collector) {

		Object[] originalPredictionData = new Object[rowMeta.getFieldCount()];// A：原始报表预测
		Object[] incrementalPredictionData = new Object[rowMeta.getFieldCount()];// B：增量独立预测
		Object[] incrementalRhythmData = new Object[rowMeta.getFieldCount()];
		Object[] CompleteMaterialsData = new Object[rowMeta.getFieldCount()];
		Object[] weeklyRhythmGAPData = new Object[rowMeta.getFieldCount()];
		Object[] monthlyRhythmGAPData = new Object[rowMeta.getFieldCount()];
		Object[] shortageMaterialData = new Object[rowMeta.getFieldCount()];
		Map<String, Set<String>> reqsourcebillnoMap = new HashMap<String, Set<String>>(8);
		Set<String> crequireqtyUseMonthSet = new HashSet<String>(8);

		// Blank entries are removed, so a filter of "" or " " counts as empty: nothing is computed
		// in the loop, but all seven rows are still emitted.
		Set<String> dataTypeSet = Arrays.stream(typeFilter.split(",")).collect(Collectors.toSet());
		dataTypeSet.remove("");
		dataTypeSet.remove(" ");
		int i = 0;
		BigDecimal inventoryCount = BigDecimal.ZERO;
		shortageMateriaMap.clear();

		while (iterator.hasNext()) {
			Row row = iterator.next();
			Long entryId = 0L;
			String cmaterial = String.valueOf(row.getLong("cmaterial"));
			// May be null when the material has no source-bill entries; the type G fillData then
			// counts nothing for the row.
			Map<String, List<Map<String, Object>>> creqsourcebillnoMap = cmaterialCreqsourcebillnoMap.get(String.valueOf(cmaterial));
			// Only the first row supplies requireorg, project and the other key columns to all
			// seven output rows.
			if (i == 0) {
				initData(originalPredictionData, "A", row);
				initData(incrementalPredictionData, "B", row);
				initData(incrementalRhythmData, "C", row);
				initData(CompleteMaterialsData, "D", row);
				initData(weeklyRhythmGAPData, "E", row);
				initData(monthlyRhythmGAPData, "F", row);
				initData(shortageMaterialData, "G", row);
				i++;
			}

			if (!dataTypeSet.isEmpty()) {// 计算期初库存
				// The two-argument fillData returns only this row's contribution, csupplyqty or
				// zero, so the running total is accumulated here.
				inventoryCount = inventoryCount.add(fillData(inventoryCount, row));

				if (dataTypeSet.contains("B")) {// 增量独立预测
					Date fieldDate = row.getDate("requiredate");
					// Example: a requiredate in an earlier month is moved to the plan month's
					// first day, so its quantity falls in the first month column instead of being
					// dropped.
					if (fieldDate != null && fieldDate.getTime() < firstDayOfMonthDate.getTime()) {
						fieldDate = firstDayOfMonthDate;
					}
					int monthIndex = getmonthIndex(fieldDate);
					int weekIndex = getWeekIndex(fieldDate);
					// Called once for the month column and once for the week column; the
					// deduplication sets are kept apart by the key "Bmonth" or "Bweek", so one
					// source bill fills both.
					fillData(incrementalPredictionData, entryId, "B", monthIndex, row, "month", reqsourcebillnoMap);
					fillData(incrementalPredictionData, entryId, "B", weekIndex, row, "week", reqsourcebillnoMap);
				}

				if (dataTypeSet.contains("G")) {// 齐套缺料
					fillData(shortageMaterialData, "G", row, creqsourcebillnoMap, crequireqtyUseMonthSet);
				}

				// The completion date comes from recpsdate for the after-entity and cpsdate
				// otherwise; a null date leaves both indexes at -1, so fillData adds nothing.
				if (dataTypeSet.contains("D")) {// 完工物料需求量
					Date fieldDate = null;
					if ("mrp_materialdetail_after".equals(entityname)) {
						fieldDate = row.getDate("recpsdate");
					} else {
						fieldDate = row.getDate("cpsdate");
					}
					int monthIndex = -1;
					int weekIndex = -1;
					if (fieldDate != null) {
						if (fieldDate.getTime() < firstDayOfMonthDate.getTime()) {
							fieldDate = firstDayOfMonthDate;
						}
						monthIndex = getmonthIndex(fieldDate);
						weekIndex = getWeekIndex(fieldDate);
					}

					fillData(CompleteMaterialsData, entryId, "D", monthIndex, row, "month", reqsourcebillnoMap);
					fillData(CompleteMaterialsData, entryId, "D", weekIndex, row, "week", reqsourcebillnoMap);
				}
			}
		}

		// The shortage column is written only when type G is selected and at least one month has a
		// short material.
		if (dataTypeSet.contains("G") && shortageMateriaMap.size() > 0) {
			int shortMaterial = rowMeta.getFieldIndex(KEY_DATA_SHORTAGEMATERIAL);
			shortageMaterialData[shortMaterial] = SerializationUtils.toJsonString(shortageMateriaMap);
		}

		// Index 2 is the inventory field from buildRowMeta. Rows A, C, E and F get only key
		// columns and this total from this function.
		originalPredictionData[2] = inventoryCount;
		incrementalPredictionData[2] = inventoryCount;
		incrementalRhythmData[2] = inventoryCount;
		CompleteMaterialsData[2] = inventoryCount;
		weeklyRhythmGAPData[2] = inventoryCount;
		monthlyRhythmGAPData[2] = inventoryCount;
		shortageMaterialData[2] = inventoryCount;

		// Rows are emitted in the fixed order A to G, each only if the filter is empty or names
		// its type.
		if (dataTypeSet.isEmpty() || dataTypeSet.contains("A")) {
			collector.collect(originalPredictionData);
		}
		if (dataTypeSet.isEmpty() || dataTypeSet.contains("B")) {
			collector.collect(incrementalPredictionData);
		}
		if (dataTypeSet.isEmpty() || dataTypeSet.contains("C")) {
			collector.collect(incrementalRhythmData);
		}
		if (dataTypeSet.isEmpty() || dataTypeSet.contains("D")) {
			collector.collect(CompleteMaterialsData);
		}
		if (dataTypeSet.isEmpty() || dataTypeSet.contains("E")) {
			collector.collect(weeklyRhythmGAPData);
		}
		if (dataTypeSet.isEmpty() || dataTypeSet.contains("F")) {
			collector.collect(monthlyRhythmGAPData);
		}
		if (dataTypeSet.isEmpty() || dataTypeSet.contains("G")) {
			collector.collect(shortageMaterialData);
		}

	}

	private void fillData(Object[] rowData, String type, Row row,
			Map<String, List<Map<String, Object>>> cmaterialMap, Set<String> useSet) {
		// Only rows flagged as a purchase shortage with cisshortage "A" count; each source bill
		// and material pair is processed once per group through useSet.
		if ("G".equals(type)&&row.getBoolean("cpurshortage") && "A".equals( row.getString("cisshortage")) ) {
			String creqsourcebillno = row.getString("creqsourcebillno");
			Long cmaterial = row.getLong("cmaterial");
			// The key is plain concatenation of bill number and material id, with no separator
			// between them.
			String creqsourcebillnoCmaterialKey = creqsourcebillno + cmaterial;
			if (useSet.contains(creqsourcebillnoCmaterialKey)) {
				return;
			}
			if (cmaterialMap != null) {
				List<Map<String, Object>> dataList = cmaterialMap.get(creqsourcebillno);
				if(dataList!=null) {
					for (Map<String, Object> data : dataList) {
						Date fieldDate = (Date)data.get("requiredate");
						if (fieldDate != null && fieldDate.getTime() < firstDayOfMonthDate.getTime()) {
							fieldDate = firstDayOfMonthDate;
						}
						int dateIndex  = getmonthIndex(fieldDate);
		            	// Entries whose date falls outside every shown month column are skipped.
		            	if(dateIndex==-1){
		            		continue;
		            	}
						BigDecimal shortageMateria = (BigDecimal) rowData[dateIndex];
						// Each month cell counts distinct materials. Example: entries with
						// materials 5, 5 and 7 in one month give 1, then 5 is skipped, then 7
						// raises it to 2.
						if (shortageMateria == null) {
							rowData[dateIndex] = BigDecimal.ONE;
							Set<Long> materiaSet = new HashSet<>(8);
							materiaSet.add((Long)data.get("cmaterial"));
							String	monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
							if (monthFieldKey != null) {
								shortageMateriaMap.put(monthFieldKey, materiaSet);
							}
						} else {
							String	monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
							if (monthFieldKey != null) {
								Set<Long> materiaSet = shortageMateriaMap.get(monthFieldKey);
								if (materiaSet == null) {
									materiaSet = new HashSet<>(8);
								}
								if (!materiaSet.contains((Long)data.get("cmaterial"))) {
									rowData[dateIndex] = shortageMateria.add(BigDecimal.ONE);
									materiaSet.add((Long)data.get("cmaterial"));
									shortageMateriaMap.put(monthFieldKey, materiaSet);
									
								}
								
							}
						}						
					}
				}				
			}
			useSet.add(creqsourcebillnoCmaterialKey);
		}
	}

	/**
	 * Type tags the row for the report. productline and requirematerial are copied or zeroed
	 * according to isShowFiled, so rows can fold together at coarser sum types.
	 */
	private void initData(Object[] rowData, String type, Row row) {//初始化行数据
		int entryIdIndex = rowMeta.getFieldIndex("materialdetailentryid");
		rowData[entryIdIndex] = 0L;

		int dataTypeIndex = rowMeta.getFieldIndex(KEY_DATA_TYPE);
		rowData[dataTypeIndex] = type;

		int requireorgIndex = rowMeta.getFieldIndex("requireorg");
		rowData[requireorgIndex] = row.getLong("requireorg");

		int producthierarchyIndex = rowMeta.getFieldIndex("producthierarchy");
		rowData[producthierarchyIndex] = row.getLong("producthierarchy");

		int projectIndex = rowMeta.getFieldIndex("project");
		rowData[projectIndex] = row.getLong("project");
		if (isShowFiled("productline")) {
			int projectLineIndex = rowMeta.getFieldIndex("productline");
			rowData[projectLineIndex] = row.getLong("productline");
		} else {
			int projectLineIndex = rowMeta.getFieldIndex("productline");
			rowData[projectLineIndex] = 0L;
		}
		if (isShowFiled("requirematerial")) {
			int requireMaterialIndex = rowMeta.getFieldIndex("requirematerial");
			rowData[requireMaterialIndex] = row.getLong("requirematerial");
		} else {
			int requireMaterialIndex = rowMeta.getFieldIndex("requirematerial");
			rowData[requireMaterialIndex] = 0L;
		}
	}

	private int getWeekIndex(Date fieldDate) {
		if (fieldDate == null) {
			return -1;
		}
		Integer weekIndex = weekDateMap.get(fieldDate);
		if (weekIndex != null) {
			return weekIndex;
		}
		// The week key is resolved against the shown week columns; when there is none, -1 is
		// cached for the date.
		String weekFieldKey = ProjectQueryUtil.parseDateFieldKeyWeek(fieldDate,
				(Map<Integer, List<String>>) (showDateColumnMap.get("showWeekColumns")));
		if (weekFieldKey != null) {
			int index = rowMeta.getFieldIndex(weekFieldKey, false);
			weekDateMap.put(fieldDate, index);
			return index;
		}
		weekDateMap.put(fieldDate, -1);
		return -1;
	}

	private int getmonthIndex(Date fieldDate) {
		if (fieldDate == null) {
			return -1;
		}
		Integer monthIndex = monthDateMap.get(fieldDate);
		if (monthIndex != null) {
			return monthIndex;
		}
		String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
		if (monthFieldKey != null) {
			int index = rowMeta.getFieldIndex(monthFieldKey, false);
			monthDateMap.put(fieldDate, index);
			return index;
		}
		monthDateMap.put(fieldDate, -1);
		return -1;
	}

	private BigDecimal fillData(BigDecimal inventoryCount, Row row) {
		if("im_inv_realbalance".equals(row.getString("csupplytypef7"))&&"0".equals(row.getString("clevel"))){
			return row.getBigDecimal("csupplyqty");//现有库存
		}
		return BigDecimal.ZERO;
	}

	private void fillData(Object[] rowData, Long entryId, String type, int dateIndex, Row row, String datetype, Map<String, Set<String>> reqsourcebillnoMap) {
    	// -1 means the date has no shown column, so the row adds nothing for this period type.
    	if(dateIndex==-1){
    		return ;
    	}
		
		//独立需求 清除重复的独立预测
		String key = type+datetype;
		Set<String> reqsourcebillnoSet = new HashSet<>(8);
		if(reqsourcebillnoMap!=null && reqsourcebillnoMap.get(key)!=null) {
			reqsourcebillnoSet = reqsourcebillnoMap.get(key);
		}
		// Only level-0 independent requirements add requireqty for type B; other rows leave the B
		// row unchanged.
		if ("B".equals(type) && row.getBoolean("independrequire")&&"0".equals(row.getString("clevel"))) {//增量独立预测
			if(reqsourcebillnoSet.contains(row.getString("reqsourcebillno"))) {
				return ;
			}
			BigDecimal weekQty = (BigDecimal) rowData[dateIndex];
			weekQty = weekQty == null ? BigDecimal.ZERO : weekQty;
			weekQty = weekQty.add(row.getBigDecimal("requireqty"));
			rowData[dateIndex] = weekQty;
			reqsourcebillnoSet.add(row.getString("reqsourcebillno"));//放入判重set
			reqsourcebillnoMap.put(key, reqsourcebillnoSet);
		}
		
		BigDecimal totalcpsqty1=row.getBigDecimal("totalcpsqty1");//汇总完工入库量
		if ("D".equals(type) && row.getBoolean("independrequire")&&"0".equals(row.getString("clevel"))) {//独立需求完工物料需求量
			if(reqsourcebillnoSet.contains(row.getString("reqsourcebillno"))) {//判重（源单号一致统计一条）
				return ;
			}
			BigDecimal weekQty = (BigDecimal) rowData[dateIndex];
			weekQty = weekQty == null ? BigDecimal.ZERO : weekQty;
			if("mrp_materialdetail_after".equals(entityname)) {
				weekQty = weekQty.add(row.getBigDecimal("recpsqty"));
			}else {
				weekQty = weekQty.add(row.getBigDecimal("totalcpsqty"));//取汇总完工需求
			}
			
			rowData[dateIndex] = weekQty;//需求量
			
			// Booked completion is subtracted at the completion-date column and added back at the
			// requiredate column. Example: 100 demand and 30 booked, in different columns, give 70
			// and +30; in the same column they net back to 100.
			if(totalcpsqty1!=null && totalcpsqty1.compareTo(BigDecimal.ZERO)>0) {//完工入库量不为空，从完工需求中减去，并计入关闭量，定位到＂需求日期＂
				weekQty = weekQty.subtract(totalcpsqty1);//计算后需求量
				rowData[dateIndex] = weekQty;
				
				String fieldkey = null;
				int requireDateindex = -1;
				Date requireDate = row.getDate("requiredate");
				if (requireDate != null && requireDate.getTime() < firstDayOfMonthDate.getTime()) {
					requireDate = firstDayOfMonthDate;
				}
				if(datetype.equals("month")) {
					fieldkey = ProjectQueryUtil.parseDateFieldKeyMonth(requireDate);
				}else if(datetype.equals("week")) {
					fieldkey = ProjectQueryUtil.parseDateFieldKeyWeek(requireDate,
			  				(Map<Integer, List<String>>) (showDateColumnMap.get("showWeekColumns")));
				}
				if(fieldkey !=null) {
	  				// 计算关闭量
	  				requireDateindex = rowMeta.getFieldIndex(fieldkey, false);
	  				// Index 0 is the entry id, so the check also excludes -1 and never hits a date
	  				// column.
	  				if(requireDateindex>0) {
	  					weekQty = (BigDecimal) rowData[requireDateindex];//关闭量
	  					weekQty = weekQty == null ? BigDecimal.ZERO : weekQty;
	  					weekQty = weekQty.add(row.getBigDecimal("totalcpsqty1"));
	  					rowData[requireDateindex] = weekQty;
	  				}
	  			}
			}
			reqsourcebillnoSet.add(row.getString("reqsourcebillno"));//放入判重set
			reqsourcebillnoMap.put(key, reqsourcebillnoSet);
		}
	}

	/**
	 * Sum type A hides both productline and requirematerial, B hides only requirematerial, and any
	 * other value shows both.
	 */
	private boolean isShowFiled(String productline) {
		if ("A".equals(sumtype) && ("productline".equals(productline) || "requirematerial".equals(productline))) {
			return false;
		}
		if ("B".equals(sumtype) && "requirematerial".equals(productline)) {
			return false;
		}
		return true;
	}
}
