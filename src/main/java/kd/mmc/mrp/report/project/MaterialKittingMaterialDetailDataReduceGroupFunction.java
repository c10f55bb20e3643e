/*
 * Turns each group of material-detail rows into up to seven report rows, one per data type A to G,
 * with quantities bucketed into month and week date columns. The constructor fixes the column
 * layout and the plan month's first day, which is the earliest date any quantity may land on.
 * Inside reduce, each row feeds every selected type's array through the fillData overloads;
 * getmonthIndex and getWeekIndex map a date to its column. After the loop, the weekly and monthly
 * gap rows are derived from the D and B arrays. clearNoLink then turns numbers into display
 * strings, and the collector receives the rows the filter selects.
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Holds per-instance caches and a shortage map that live across reduce calls, while the seven
 * output arrays are fresh for every group.
 */
public class MaterialKittingMaterialDetailDataReduceGroupFunction extends ReduceGroupFunctionWithCollector {

	static final int COUNT = 10;// 日期字段起始下标

	private final String typeFilter;// A-原始需求预测 B-增量需求预测 C-增量节奏缺口 D-完整投料 E-周节奏缺口 F-月节奏缺口 G-缺料物料

	private final String sumtype;// A-公司 B-产品线 C-产品族 D-产品系列 E-产品型号 F-需求物料
	
	private final String entityname;
	
	/**
	 * Holds "showMonthColumns" as a list of date strings and "showWeekColumns" as a map from a
	 * month key to that month's week date strings; both drive column layout and date-to-column
	 * lookup.
	 */
	private final Map<String, Object> monthlyAndWeeklyNodes;

	private final RowMeta rowMeta;

	/**
	 * Maps a month field key to the material ids already counted in that month for type G; reduce
	 * clears it for each group.
	 */
	private final Map<String, Set<Long>> shortageMateriaMap;
	
	/**
	 * Midnight, in the system default zone, of the first day of the plan date's month; earlier
	 * requiredate or cps dates are moved onto this date so they fall into the first visible month.
	 */
	public final Date firstDayOfMonthDate;
	
	private static final String KEY_DATA_TYPE = "type";

	private static final String KEY_DATA_INVENTORY = "inventory";// 库存量
	
	public static final String KEY_DATA_SHORTAGEMATERIAL = "shortagematerial";// 缺料物料
	
	/**
	 * Keyed first by material id as a String, then by requirement source bill number, giving
	 * entries that carry "requiredate" and "cmaterial" for the shortage count.
	 */
	private final Map<String, Map<String, List<Map<String, Object>>>> cmaterialCreqsourcebillnoMap;

	public MaterialKittingMaterialDetailDataReduceGroupFunction(String entityname, String sumtype, String typeFilter,
			Map<String, Object> monthlyAndWeeklyNodes, Date planDate, Map<String, Map<String, List<Map<String, Object>>>> cmaterialCreqsourcebillnoMap) {
		// Null filters become empty strings so that split and equals calls later never see null.
		this.typeFilter = typeFilter == null ? "" : typeFilter;
		this.sumtype = sumtype == null ? "" : sumtype;
		this.monthlyAndWeeklyNodes = monthlyAndWeeklyNodes;
		this.rowMeta = buildRowMeta();
		this.shortageMateriaMap = new HashMap<>(8);
		this.entityname = entityname;
		LocalDate localDate = ProjectQueryUtil.getLocalDate(planDate);
		LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
		this.firstDayOfMonthDate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
		this.cmaterialCreqsourcebillnoMap = cmaterialCreqsourcebillnoMap;
	}

	/**
	 * 构建RowMeta
	 *
	 * @return RowMeta
	 */
	private RowMeta buildRowMeta() {
		// Indexes 0 to 9 are the fixed fields and COUNT relies on there being exactly ten; reduce
		// also writes inventory straight to index 2, so inserting or reordering fields here shifts
		// both.
		List<Field> fieldList = new ArrayList<>(160);
		fieldList.add(new Field("materialdetailentryid", DataType.LongType));
		fieldList.add(new Field(KEY_DATA_TYPE, DataType.StringType));
		fieldList.add(new Field(KEY_DATA_INVENTORY, DataType.BigDecimalType));
		fieldList.add(new Field(KEY_DATA_SHORTAGEMATERIAL, DataType.StringType));
		fieldList.add(new Field("requireorg", DataType.LongType));
		fieldList.add(new Field("productline", DataType.LongType));
		fieldList.add(new Field("productfamily", DataType.LongType));
		fieldList.add(new Field("productseries", DataType.LongType));
		fieldList.add(new Field("productmodel", DataType.LongType));
		fieldList.add(new Field("requirematerial", DataType.LongType));
		if (monthlyAndWeeklyNodes != null && !monthlyAndWeeklyNodes.isEmpty()) {
			List<String> monthColumnList = (List<String>) monthlyAndWeeklyNodes.get("showMonthColumns");
			if (monthColumnList != null && !monthColumnList.isEmpty()) {
				for (String dateStr : monthColumnList) {
					String dateFieldKey = ProjectQueryUtil.parseDateFieldKey(dateStr);
					// Date columns are declared as strings because clearNoLink replaces the
					// accumulated BigDecimal values with plain strings before collection.
					fieldList.add(new Field(dateFieldKey, DataType.StringType));
				}
			}
			@SuppressWarnings("unchecked")
			Map<Integer, List<String>> weekColumns = (Map<Integer, List<String>>) monthlyAndWeeklyNodes
					.get("showWeekColumns");
			if (weekColumns != null && !weekColumns.isEmpty()) {
				// Week columns follow all month columns; the gap calculations in reduce index the
				// last 90 fields as weeks and the 18 before them as months.
				for (Entry<Integer, List<String>> entry : weekColumns.entrySet()) {
					List<String> list = entry.getValue();
					for (String dateStr : list) {
						String dateFieldKey = ProjectQueryUtil.parseDateFieldKey(dateStr);
						fieldList.add(new Field(dateFieldKey, DataType.StringType));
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
	 * Per-instance caches from a date to its column index, including -1 for dates without a
	 * column, so repeated dates skip the key parsing.
	 */
	private Map<Date, Integer> monthDateMap = new HashMap<>(365);
	
	private Map<Date, Integer> weekDateMap = new HashMap<>(365);

	@Override
	public void reduce(Iterator<Row> iterator, Collector collector) {
		// 原始预测
		Object[] originalPredictionDataArr = new Object[this.rowMeta.getFieldCount()];
		// 增量预测
		Object[] incrementalPredictionData = new Object[this.rowMeta.getFieldCount()];
		// 增量节奏缺口
		Object[] incrementalRhythmData = new Object[this.rowMeta.getFieldCount()];
		// 最终投料
		Object[] CompleteMaterialsData = new Object[this.rowMeta.getFieldCount()];
		// 周节奏缺口
		Object[] weeklyRhythmGAPData = new Object[this.rowMeta.getFieldCount()];
		// 月节奏缺口
		Object[] monthlyRhythmGAPData = new Object[this.rowMeta.getFieldCount()];
		// 缺料物料
		Object[] shortageMaterialData = new Object[this.rowMeta.getFieldCount()];

		// Keys such as "Amonth" or "Dweek" map to the source bill numbers already added for that
		// type and granularity, so each bill counts once per key within a group.
		Map<String, Set<String>> reqsourcebillnoMap = new HashMap<>(8);
		
		Set<String> crequireqtyUseMonthSet = new HashSet<>(8);// 已处理过的需求来源单号与物料组合
		
		// An empty or blank filter skips all accumulation below, yet every type row is still
		// emitted, carrying only the header fields and blank date cells.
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
			Map<String, List<Map<String, Object>>> creqsourcebillnoMap = this.cmaterialCreqsourcebillnoMap.get(String.valueOf(cmaterial));
			// Header fields for all seven rows come from the group's first row only.
			if (i == 0) {
				initData(originalPredictionDataArr, "A", row);
				initData(incrementalPredictionData, "B", row);
				initData(incrementalRhythmData, "C", row);
				initData(CompleteMaterialsData, "D", row);
				initData(weeklyRhythmGAPData, "E", row);
				initData(monthlyRhythmGAPData, "F", row);
				initData(shortageMaterialData, "G", row);
				i++;
			}
			if (!dataTypeSet.isEmpty()) {// 勾选了类型过滤，累计库存量
				// The helper ignores its first argument and returns only this row's qualifying
				// supply quantity, so the running total is built here.
				inventoryCount = inventoryCount.add(fillData(inventoryCount, row));

				if (dataTypeSet.contains("A")) {// 如果包含A原始需求预测,赋值
					Date fieldDate = row.getDate("requiredate");
					// A null requiredate stays null and yields column -1, so the row adds nothing
					// for this type.
					if(fieldDate != null && fieldDate.getTime() < firstDayOfMonthDate.getTime()) {
						fieldDate = firstDayOfMonthDate;
					}
					int monthIndex = getmonthIndex(fieldDate);
					int weekIndex = getWeekIndex(fieldDate);
					fillData(originalPredictionDataArr, entryId, "A", monthIndex, row, "month", reqsourcebillnoMap);
					fillData(originalPredictionDataArr, entryId, "A", weekIndex, row, "week", reqsourcebillnoMap);
				}

				if (dataTypeSet.contains("B")) {// 如果包含B增量需求预测,赋值

					Date fieldDate = row.getDate("requiredate");
					if(fieldDate != null && fieldDate.getTime() < firstDayOfMonthDate.getTime()) {
						fieldDate = firstDayOfMonthDate;
					}
					int monthIndex = getmonthIndex(fieldDate);
					int weekIndex = getWeekIndex(fieldDate);
					fillData(incrementalPredictionData, entryId, "B", monthIndex, row, "month", reqsourcebillnoMap);
					fillData(incrementalPredictionData, entryId, "B", weekIndex, row, "week", reqsourcebillnoMap);
				}

				// C reads the A and B arrays at the same column, so it gets values only when A and
				// B are also in the filter and have been filled earlier in this pass.
				if (dataTypeSet.contains("C")) {// 如果包含C增量节奏缺口,赋值
					Date fieldDate = row.getDate("requiredate");
					if(fieldDate != null && fieldDate.getTime() < firstDayOfMonthDate.getTime()) {
						fieldDate = firstDayOfMonthDate;
					}
					int monthIndex = getmonthIndex(fieldDate);
					int weekIndex = getWeekIndex(fieldDate);
					fillData(incrementalRhythmData, incrementalPredictionData, originalPredictionDataArr, entryId, "C",
							monthIndex, row);
					fillData(incrementalRhythmData, incrementalPredictionData, originalPredictionDataArr, entryId, "C",
							weekIndex, row);
				}
				
				if (dataTypeSet.contains("G")) {// 缺料物料
					fillData(shortageMaterialData, "G", row, creqsourcebillnoMap, crequireqtyUseMonthSet);
					
				}

				if (dataTypeSet.contains("D")) {// 如果包含D完整投料,赋值

					Date fieldDate = null;
					// The after-entity reads the revised cps date and quantity; any other entity
					// uses cpsdate and totalcpsqty, matching the choice made in the D branch of
					// fillData.
					if("mrp_materialdetail_after".equals(entityname)) {
						fieldDate = row.getDate("recpsdate");
					}else {
						fieldDate = row.getDate("cpsdate");
					}
					int monthIndex = -1;
					int weekIndex = -1;
					if(fieldDate != null) {
						if(fieldDate.getTime() < firstDayOfMonthDate.getTime()) {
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

		// Cumulative weekly gap over the last 90 columns: for D weeks 5, 0, 3 and B weeks 2, 4, 1
		// the gap runs 3, -1, 1.
		fillData(weeklyRhythmGAPData, CompleteMaterialsData, incrementalPredictionData,
				rowMeta.getFieldCount() - ProjectQueryUtil.KDWEEKCOUNT, ProjectQueryUtil.KDWEEKCOUNT); // 计算周节奏缺口
		
		// 按周缺口量填充月缺口信息
		fillData(weeklyRhythmGAPData);
		
		// Starts at the first month column (field count minus 108) and blanks G cells wherever row
		// E is empty or holds a non-negative value in the same column.
		fillData(weeklyRhythmGAPData, shortageMaterialData, rowMeta.getFieldCount() - 90 - 18, 72);
		// Same running sum as the weekly gap, applied to the 18 month columns that start at COUNT.
		fillData(monthlyRhythmGAPData, CompleteMaterialsData, incrementalPredictionData, COUNT, ProjectQueryUtil.KDMONTHCOUNT); // 计算月节奏缺口
		
		// 缺料物料
		if(dataTypeSet.contains("G") && shortageMateriaMap.size() > 0) {
			int shortMaterial = rowMeta.getFieldIndex("shortagematerial");
			shortageMaterialData[shortMaterial] = SerializationUtils.toJsonString(this.shortageMateriaMap);
		}
		
		// 库存量字段下标为2
		originalPredictionDataArr[2] = inventoryCount;
		incrementalPredictionData[2] = inventoryCount;
		incrementalRhythmData[2] = inventoryCount;
		CompleteMaterialsData[2] = inventoryCount;
		weeklyRhythmGAPData[2] = inventoryCount;
		monthlyRhythmGAPData[2] = inventoryCount;
		shortageMaterialData[2] = inventoryCount;
		// Each type row is emitted when the filter is empty or names it; rows A to F are converted
		// to display strings just before collection.
		if (dataTypeSet.isEmpty() || dataTypeSet.contains("A")) {
			clearNoLink(originalPredictionDataArr);
			collector.collect(originalPredictionDataArr);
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
		// Row G skips clearNoLink, so its cells stay as BigDecimal counts, blank strings or null.
		if (dataTypeSet.isEmpty() || dataTypeSet.contains("G")) {
			collector.collect(shortageMaterialData);
		}
		
	
	}

	/**
	 * Non-zero numbers become plain strings without trailing zeros, so 2.500 becomes "2.5", while
	 * null or zero becomes "". Cells that are not BigDecimal throw on the cast, are caught, and
	 * are left unchanged.
	 */
	private void clearNoLink(Object[] rowData) {
		for(int i = COUNT; i < rowData.length; i++) {
			try {
				BigDecimal bg = (BigDecimal) rowData[i];
				if(bg != null && bg.compareTo(BigDecimal.ZERO) != 0) {
					rowData[i] = bg.stripTrailingZeros().toPlainString();
				}else {
					rowData[i] = "";
				}
			}catch (Exception e) {
			}
		}
	}

	/**
	 * Walks indexes start through start + end - 2 and clears a G cell when the E value in that
	 * column is null or at least zero; a null month gap means no week of that month was negative.
	 */
	private void fillData(Object[] weeklyRhythmGAPData,
			Object[] shortageMaterialData, int start, 
			int end) {
		for(int i = start + 1; i < start + end; i++) {
			BigDecimal weeklyRhythmGAPDataQty = (BigDecimal) weeklyRhythmGAPData[i - 1];
			if(weeklyRhythmGAPDataQty == null || weeklyRhythmGAPDataQty.compareTo(BigDecimal.ZERO) >= 0) {
				shortageMaterialData[i - 1] = "";
			}
		}
	}

	/**
	 * For each month key, keeps in the month column the smallest negative weekly gap; with weeks
	 * -1, -4 and 2 the month shows -4. A month with no negative week stays null and later shows
	 * blank.
	 */
	private void fillData(Object[] weeklyRhythmGAPData) {
		Map<Integer, List<String>> weekColumnMap = (Map<Integer, List<String>>) monthlyAndWeeklyNodes.get("showWeekColumns");
		for(Entry<Integer, List<String>> entry : weekColumnMap.entrySet()) {
			String monthFieldKey = ProjectQueryUtil.parseDateFieldKey(String.valueOf(entry.getKey()));
			int monthIndex = rowMeta.getFieldIndex(monthFieldKey, false);
			if(monthIndex == -1) {
				continue;
			}
			for(String datestr : entry.getValue()) {
				String weekFieldKey = ProjectQueryUtil.parseDateFieldKey(datestr);
				int weekIndex = rowMeta.getFieldIndex(weekFieldKey, false);
				if(weekIndex == -1) {
					continue;
				}
				BigDecimal weekGAP = (BigDecimal) weeklyRhythmGAPData[weekIndex];
				if(weekGAP != null && weekGAP.compareTo(BigDecimal.ZERO) < 0) {//周缺口量（负数）：月缺口量为null或周缺口量小于月缺口量时，月缺口量赋值周缺口量
					BigDecimal monthGAP = (BigDecimal) weeklyRhythmGAPData[monthIndex];
					if(monthGAP == null || (monthGAP != null && weekGAP.compareTo(monthGAP) < 0)){
						weeklyRhythmGAPData[monthIndex] = weekGAP;
					}
				}
			}
			
		}
		
	}

	/**
	 * Running total over the range: the first cell is D minus B, and each later cell is the
	 * previous gap plus D minus B, with null counting as zero.
	 */
	private void fillData(Object[] weeklyRhythmGAPData, Object[] completeMaterialsData,
			Object[] incrementalPredictionData, int startIndex, int end) {
		BigDecimal completeMaterialsDataQty = (BigDecimal) completeMaterialsData[startIndex];
		if (completeMaterialsDataQty == null) {
			completeMaterialsDataQty = BigDecimal.ZERO;
		}
		BigDecimal incrementalPredictionDataQty = (BigDecimal) incrementalPredictionData[startIndex];
		if (incrementalPredictionDataQty == null) {
			incrementalPredictionDataQty = BigDecimal.ZERO;
		}

		weeklyRhythmGAPData[startIndex] = completeMaterialsDataQty.subtract(incrementalPredictionDataQty);

		for (int i = startIndex + 1; i < startIndex + end; i++) {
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
			weeklyRhythmGAPData[i] = weeklyRhythmGAPDataQty.add(completeMaterialsDataQty)
					.subtract(incrementalPredictionDataQty);
		}
	}

	/**
	 * Sets C to B minus A at one column, or to B alone when A is null; when B is null the cell is
	 * left untouched.
	 */
	private void fillData(Object[] rowData, Object[] incrementalPredictionData, Object[] originalPredictionData,
			Long entryId, String type, int dateIndex, Row row) {
		if (dateIndex == -1) {
			return;
		}
		if ("C".equals(type)) {
			BigDecimal incrementalPredictionQty = (BigDecimal) incrementalPredictionData[dateIndex];
			BigDecimal originalPredictionQty = (BigDecimal) originalPredictionData[dateIndex];
			if (incrementalPredictionQty != null && originalPredictionQty != null) {
				rowData[dateIndex] = incrementalPredictionQty
						.compareTo(originalPredictionQty) == 0 ? BigDecimal.ZERO
								: incrementalPredictionQty.subtract(originalPredictionQty);
			} else if (incrementalPredictionQty != null) {
				rowData[dateIndex] = incrementalPredictionQty;
			}
		}
	}
	
	/**
	 * Counts distinct shortage materials per month for rows flagged cpurshortage with cisshortage
	 * "A", using the pre-grouped requirement entries of this row's material.
	 */
	private void fillData(Object[] rowData, String type,
			Row row, Map<String, List<Map<String, Object>>> cmaterialMap, Set<String> useSet) {
		
		if ("G".equals(type) && row.getBoolean("cpurshortage")
				&& "A".equals(row.getString("cisshortage"))) {
			
			
			String creqsourcebillno = row.getString("creqsourcebillno");
			Long cmaterial = row.getLong("cmaterial");
			
			String creqsourcebillnoCmaterialKey = creqsourcebillno + cmaterial;
			
			// Each source bill and material pair is handled only once per group; useSet is local
			// to the reduce call.
			if(useSet.contains(creqsourcebillnoCmaterialKey)) {
				return;
			}
			
			if(cmaterialMap != null) {
				
				List<Map<String, Object>> dataList = cmaterialMap.get(creqsourcebillno);
				if(dataList != null) {
					for(Map<String, Object> data : dataList) {
						Date fieldDate = (Date) data.get("requiredate");
						if(fieldDate != null && fieldDate.getTime() < firstDayOfMonthDate.getTime()) {
							fieldDate = firstDayOfMonthDate;
						}
						int dateIndex = getmonthIndex(fieldDate);
						if(dateIndex ==  -1) {
							continue;
						}
						// The first hit in a month sets the count to 1 and starts that month's
						// material set.
						BigDecimal shortageMateria = (BigDecimal) rowData[dateIndex];
						if(shortageMateria == null) {
							rowData[dateIndex] = BigDecimal.ONE;
							Set<Long> materiaSet = new HashSet<>(8);
							materiaSet.add((Long) data.get("cmaterial"));
							String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
							if(monthFieldKey != null) {
								shortageMateriaMap.put(monthFieldKey, materiaSet);
							}
							continue;
						}else {
							
							// Later hits add 1 only for a material not yet in the month's set, so
							// duplicate entries of one material count once.
							String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
							if(monthFieldKey != null) {
								Set<Long> materiaSet = shortageMateriaMap.get(monthFieldKey);
								if(materiaSet == null) {
									materiaSet = new HashSet<>(8);
								}
								if(!materiaSet.contains((Long) data.get("cmaterial"))) {
									rowData[dateIndex] = shortageMateria.add(BigDecimal.ONE);
									materiaSet.add((Long) data.get("cmaterial"));
									shortageMateriaMap.put(monthFieldKey, materiaSet);
								}
								
							}
							continue;
						}
					}
				}
				
			}
			
			// The pair is marked as used even when no entries were found for it, so later rows for
			// the same pair are skipped.
			useSet.add(creqsourcebillnoCmaterialKey);
		}
	}

	/**
	 * Rows always get entry id 0 and their type letter; hierarchy fields hidden by sumtype are set
	 * to 0 instead of the row's value.
	 */
	private void initData(Object[] rowData, String type, Row row) {
		int entryIdIndex = this.rowMeta.getFieldIndex("materialdetailentryid");
		rowData[entryIdIndex] = 0L;
		int dataTypeIndex = this.rowMeta.getFieldIndex("type");
		rowData[dataTypeIndex] = type;
		int requireorgIndex = this.rowMeta.getFieldIndex("requireorg");
		rowData[requireorgIndex] = row.getLong("requireorg");
		int producthierarchyIndex = this.rowMeta.getFieldIndex("productline");
		rowData[producthierarchyIndex] = row.getLong("productline");
		if (isShowFiled("productfamily")) {
			int projectLineIndex = rowMeta.getFieldIndex("productfamily");
			rowData[projectLineIndex] = row.getLong("productfamily");
		} else {
			int projectLineIndex = rowMeta.getFieldIndex("productfamily");
			rowData[projectLineIndex] = 0L;
		}
		if (isShowFiled("productseries")) {
			int projectLineIndex = rowMeta.getFieldIndex("productseries");
			rowData[projectLineIndex] = row.getLong("productseries");
		} else {
			int projectLineIndex = rowMeta.getFieldIndex("productseries");
			rowData[projectLineIndex] = 0L;
		}
		if (isShowFiled("productmodel")) {
			int projectLineIndex = rowMeta.getFieldIndex("productmodel");
			rowData[projectLineIndex] = row.getLong("productmodel");
		} else {
			int projectLineIndex = rowMeta.getFieldIndex("productmodel");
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

	/**
	 * Returns -1 for a null date or when no week key or column exists; the result is cached per
	 * Date, whether found or not.
	 */
	private int getWeekIndex(Date fieldDate) {
		if(fieldDate == null) {
			return -1;
		}
		Integer weekIndex = weekDateMap.get(fieldDate);
		if(weekIndex != null) {
			return weekIndex;
		}
		String weekFieldKey = ProjectQueryUtil.parseDateFieldKeyWeek(fieldDate,
				(Map<Integer, List<String>>) monthlyAndWeeklyNodes.get("showWeekColumns"));
		if(weekFieldKey != null) {
			int index = rowMeta.getFieldIndex(weekFieldKey, false);
			weekDateMap.put(fieldDate, index);
			return index;
		}
		weekDateMap.put(fieldDate, -1);
		return -1;
	}

	/**
	 * Works like getWeekIndex but resolves the month field key, caching -1 as well.
	 */
	private int getmonthIndex(Date fieldDate) {
		if(fieldDate == null) {
			return -1;
		}
		Integer monthIndex = monthDateMap.get(fieldDate);
		if(monthIndex != null) {
			return monthIndex;
		}
		String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
		if(monthFieldKey != null) {
			int index = rowMeta.getFieldIndex(monthFieldKey, false);
			monthDateMap.put(fieldDate, index);
			return index;
		}
		monthDateMap.put(fieldDate, -1);
		return -1;
	}

	/**
	 * Only rows with supply type "im_inv_realbalance" at level "0" give their supply quantity; all
	 * other rows give zero.
	 */
	private BigDecimal fillData(BigDecimal inventoryCount, Row row) {
		if ("im_inv_realbalance".equals(row.getString("csupplytypef7")) && "0".equals(row.getString("clevel"))) {
			return row.getBigDecimal("csupplyqty");
		}
		return BigDecimal.ZERO;

	}

	/**
	 * Adds A, B or D quantities at one column. Level "0" is required for every type, A takes rows
	 * that are not increments, and B and D take independent requirements.
	 */
	private void fillData(Object[] rowData, Long entryId, String type, int dateIndex, Row row, String datetype,
			Map<String, Set<String>> reqsourcebillnoMap) {
		if (dateIndex == -1) {
			return;
		}
		// The key separates month and week, so a bill counted in its month column can still be
		// counted in its week column.
		String key = type + datetype;
		Set<String> reqsourcebillnoSet = new HashSet<>(8);
		if (reqsourcebillnoMap != null && reqsourcebillnoMap.get(key) != null) {
			reqsourcebillnoSet = reqsourcebillnoMap.get(key);
		}
		if ("A".equals(type) && !row.getBoolean("isincrement") && "0".equals(row.getString("clevel"))) {//只有主层数据才能统计进去
			// Once a bill is counted for this key, its later rows are skipped even when they carry
			// other dates or quantities.
			if (reqsourcebillnoSet.contains(row.getString("reqsourcebillno"))) {//已经统计过的不在统计
				return;
			}
			BigDecimal weekQty = (BigDecimal) rowData[dateIndex];
			weekQty = weekQty == null ? BigDecimal.ZERO : weekQty;
			weekQty = weekQty.add(row.getBigDecimal("requireqty"));
			rowData[dateIndex] = weekQty;
			reqsourcebillnoSet.add(row.getString("reqsourcebillno"));
			reqsourcebillnoMap.put(key, reqsourcebillnoSet);
		}
		if ("B".equals(type) && row.getBoolean("independrequire") && "0".equals(row.getString("clevel"))) {//增量需求预测：独立需求
			
			if (reqsourcebillnoSet.contains(row.getString("reqsourcebillno"))) {//已经统计过的不在统计
				return;
			}
			BigDecimal weekQty = (BigDecimal) rowData[dateIndex];
			weekQty = weekQty == null ? BigDecimal.ZERO : weekQty;
			weekQty = weekQty.add(row.getBigDecimal("requireqty"));
			rowData[dateIndex] = weekQty;
			reqsourcebillnoSet.add(row.getString("reqsourcebillno"));
			reqsourcebillnoMap.put(key, reqsourcebillnoSet);
		}
		
		BigDecimal totalcpsqty1 = row.getBigDecimal("totalcpsqty1");
		
		if ("D".equals(type) && row.getBoolean("independrequire") && "0".equals(row.getString("clevel"))) {//最终投料数：独立需求
			
			if (reqsourcebillnoSet.contains(row.getString("reqsourcebillno"))) {//已经统计过的不在统计
				return;
			}
			BigDecimal weekQty = (BigDecimal) rowData[dateIndex];
			weekQty = weekQty == null ? BigDecimal.ZERO : weekQty;
			if("mrp_materialdetail_after".equals(this.entityname)) {
				weekQty = weekQty.add(row.getBigDecimal("recpsqty"));
			}else {
				weekQty = weekQty.add(row.getBigDecimal("totalcpsqty"));
			}
			
			rowData[dateIndex] = weekQty;
			// A positive totalcpsqty1 is moved from the cps date column to the requiredate column:
			// with totalcpsqty 100 and totalcpsqty1 30, the cps column gains 70 and the
			// requiredate column gains 30.
			if(row.getBigDecimal("totalcpsqty1") != null && row.getBigDecimal("totalcpsqty1").compareTo(BigDecimal.ZERO) > 0) {//只看D，
	
				weekQty = weekQty.subtract(row.getBigDecimal("totalcpsqty1")); // 扣减totalcpsqty1，改计入需求日期所在列
				rowData[dateIndex] = weekQty;
				String fieldkey = null;
				int requireDateindex = -1;
				Date requireDate = row.getDate("requiredate");
				if(requireDate != null && requireDate.getTime() < firstDayOfMonthDate.getTime()) {
					requireDate = firstDayOfMonthDate;
				}
				// The requiredate is mapped with the same granularity as the column being filled;
				// if it has no column, the subtracted part is added nowhere.
				if(datetype.equals("month")) {
					fieldkey = ProjectQueryUtil.parseDateFieldKeyMonth(requireDate);
				}else if(datetype.equals("week")) {
					fieldkey = ProjectQueryUtil.parseDateFieldKeyWeek(requireDate,
							(Map<Integer, List<String>>) monthlyAndWeeklyNodes.get("showWeekColumns"));
				}
				
				if(fieldkey != null) {
					requireDateindex = rowMeta.getFieldIndex(fieldkey,false);
					// Date columns begin at COUNT, so this test only rules out the -1 returned for
					// a missing key.
					if(requireDateindex > 0) {
						
						weekQty = (BigDecimal) rowData[requireDateindex];
						weekQty = weekQty == null ? BigDecimal.ZERO : weekQty;
						weekQty = weekQty.add(row.getBigDecimal("totalcpsqty1"));
						rowData[requireDateindex] = weekQty;
					}
				}
				
	
			}
			// The bill is recorded only after both the cps part and the requiredate part have been
			// written.
			reqsourcebillnoSet.add(row.getString("reqsourcebillno"));
			reqsourcebillnoMap.put(key, reqsourcebillnoSet);
		}
		

	}

	/**
	 * The summary level hides deeper hierarchy fields: A keeps only the product line, B adds the
	 * family, C adds the series, D adds the model, and any other value shows all fields.
	 */
	private boolean isShowFiled(String field) {
		if ("A".equals(sumtype) && ("productfamily".equals(field) || "productseries".equals(field)
				|| "productmodel".equals(field) || "requirematerial".equals(field))) {
			return false;
		} else if ("B".equals(sumtype)
				&& ("productseries".equals(field) || "productmodel".equals(field) || "requirematerial".equals(field))) {
			return false;
		} else if ("C".equals(sumtype) && ("productmodel".equals(field) || "requirematerial".equals(field))) {
			return false;
		} else if ("D".equals(sumtype) && "requirematerial".equals(field)) {
			return false;
		}
		return true;
	}

}
