/*
 * Builds a report function that collapses each group of material detail rows into up to seven
 * output rows, one per type letter A to G, with one column per shown month and week. The
 * constructor fixes the column layout from the shown date columns, and the row meta is built once
 * and used for every index lookup. reduce walks the group's rows and adds quantities into each
 * requested type's array at the month and week column matching the row's date. It then derives the
 * running weekly and monthly gaps from D and B, blanks G cells where the weekly gap is not
 * negative, turns numbers into strings and emits the requested rows. The shortage-material map is
 * held on the instance and cleared at the start of each group this object reduces.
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

public class ProjectKittingDateReduceGroupFunction extends ReduceGroupFunctionWithCollector {

    /**
     * Number of fixed leading fields added in buildRowMeta, so date columns start at this index;
     * clearNoLink and the monthly gap both begin here.
     */
    final static int COUNT = 9;

    /**
     * Comma-separated type letters; null becomes "", and an empty set in reduce means all seven
     * types.
     */
    private final String typeFilter;

    // 汇总方式 A / B
    private final String sumtype;

    // mrp_materialdetail 或 mrp_materialdetail_after
    private final String entityname;

    // 显示的月、周列信息
    private final Map<String, Object> showDateColumnMap;
    private final RowMeta rowMeta;
    /**
     * Month field key to the set of material ids already counted as short. reduce clears it at
     * the start of each group, and the whole map is serialized into the G row.
     */
    private final Map<String,Set<Long>> shortageMateriaMap;

    /**
     * Lower bound for all bucketed dates: any earlier billdate, requiredate or cps date is moved
     * to this day, so past demand lands in the current month's column.
     */
    public final Date firstDayOfMonthDate;

    private static final String KEY_DATA_TYPE = "type";
    private static final String KEY_DATA_INVENTORY = "inventory";
    public static final String KEY_DATA_SHORTAGEMATERIAL = "shortagematerial";

    public ProjectKittingDateReduceGroupFunction(String entityname,String sumtype , String typeFilter, Map<String, Object> showDateColumnMap, Date planDate) {
        this.typeFilter = typeFilter == null ? "" : typeFilter;
        this.sumtype = sumtype == null ? "" : sumtype;
        this.showDateColumnMap = showDateColumnMap;
        // showDateColumnMap must already be assigned here, because buildRowMeta reads it to create
        // the date columns.
        this.rowMeta = buildRowMeta();
        this.shortageMateriaMap = new HashMap<>(8);
        this.entityname = entityname;

        // 当月第一天，早于该日期的数据按当月第一天处理
        LocalDate localDate = ProjectQueryUtil.getLocalDate(planDate);
        LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
        // Converts the first of the plan date's month to midnight in the JVM's default time zone,
        // so a plan date on the 17th becomes the 1st at 00:00.
        firstDayOfMonthDate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
    
    /**
     * Field order sets every index used later: 0 entry id, 1 type, 2 inventory, 3
     * shortagematerial, 4 to 8 identity fields, then month columns, then week columns.
     */
    private RowMeta buildRowMeta() {
        
        List<Field> fieldList = new ArrayList<>(160);
        fieldList.add(new Field("materialdetailentryid", DataType.LongType));
        fieldList.add(new Field(KEY_DATA_TYPE, DataType.StringType));
        fieldList.add(new Field(KEY_DATA_INVENTORY, DataType.BigDecimalType));
        fieldList.add(new Field(KEY_DATA_SHORTAGEMATERIAL, DataType.StringType));
        fieldList.add(new Field("requireorg", DataType.LongType));
        fieldList.add(new Field("producthierarchy", DataType.LongType));
        fieldList.add(new Field("project", DataType.LongType));
        fieldList.add(new Field("productline", DataType.LongType));
        fieldList.add(new Field("requirematerial", DataType.LongType));
        
        // 月和其下面的周，显示哪些列
        if (showDateColumnMap != null && !showDateColumnMap.isEmpty()) {
           
            // Expected to be a list of date strings, each turned into a column key by
            // ProjectQueryUtil.parseDateFieldKey.
            List<String> monthColumnList = (List<String>)showDateColumnMap.get("showMonthColumns");
            
            // 月ID
            if (monthColumnList != null && !monthColumnList.isEmpty()) {
                for (String dateStr : monthColumnList) { 
                	String dateFieldKey= ProjectQueryUtil.parseDateFieldKey(dateStr);
                	fieldList.add(new Field(dateFieldKey , DataType.StringType));
                }               
            }
            
            // 周ID
            Map<Integer,List<String>> weekColumns=(Map<Integer,List<String>>)showDateColumnMap.get("showWeekColumns");
            // Week columns follow all month columns, grouped in the map's iteration order, so
            // their positions depend on that order; the post-processing in reduce treats the last
            // 50 fields as the week block.
            if (weekColumns != null && !weekColumns.isEmpty()) {
            	for (Entry<Integer,List<String>> entry : weekColumns.entrySet()) {                	
            		List<String> list=entry.getValue();
            		for (String dateStr : list) { 
	                    String dateFieldKey= ProjectQueryUtil.parseDateFieldKey(dateStr);
	                    fieldList.add(new Field(dateFieldKey , DataType.StringType));                  
                    }
            	}
            }          
        }      
        // With no shown dates the meta has only the nine fixed fields, and every date lookup then
        // returns -1.
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    @Override
	public RowMeta getResultRowMeta() {
        return rowMeta;
    }


    /**
     * Fills one array per type while reading the rows, then derives E and F from D and B after the
     * loop. Each array has the full row layout and becomes one collected row.
     */
    @Override
	public void reduce(Iterator<Row> iterator, Collector collector) {

        // A 现有预测，B 最小增量预测，C 预测需求节奏，D 全量物料需求，
        // E 周度预测节奏缺口，F 月度预测节奏缺口，G 短缺物料

        Object[] originalPredictionDataOringin=new Object[rowMeta.getFieldCount()];
        Object[] incrementalPredictionData=new Object[rowMeta.getFieldCount()];
        Object[] incrementalRhythmData=new Object[rowMeta.getFieldCount()];
        Object[] CompleteMaterialsData=new Object[rowMeta.getFieldCount()];
        Object[] weeklyRhythmGAPData=new Object[rowMeta.getFieldCount()];
        Object[] monthlyRhythmGAPData=new Object[rowMeta.getFieldCount()]; 
        Object[] shortageMaterialData=new Object[rowMeta.getFieldCount()]; //短缺物料

        // 按类型和日期类型去重
        Map<String,Set<String>> reqsourcebillnoMap=new HashMap<>(8);
        shortageMateriaMap.clear();

        // Only exact "" and " " entries are removed, so "A,,C" gives {A, C}, while "A, C" keeps "
        // C", which matches no type.
        Set<String> dataTypeSet= Arrays.stream(typeFilter.split(",")).collect(Collectors.toSet()); 
        dataTypeSet.remove("");
        dataTypeSet.remove(" ");	
        // 未选类型时，按全部类型填充
        if (dataTypeSet.isEmpty()) {
            dataTypeSet.addAll(Arrays.asList("A", "B", "C", "D", "E", "F", "G"));
        }
		
        long totalRowNumber = 0;
        Object[] data=new Object[rowMeta.getFieldCount()];
        while(iterator.hasNext()){
            totalRowNumber++;
            Row row=iterator.next();
           
            Long entryId = row.getLong("materialdetailentryid");
            data[0]=entryId;       
            if(dataTypeSet!=null && !dataTypeSet.isEmpty()) {
            	
            	// 现有预测
            	if(dataTypeSet.contains("A") || dataTypeSet.contains("C") ) {
            		// A is also built when only C is asked for, because C is computed as B minus
            		// A.
            		Date fieldDate=  row.getDate("billdate");
            		// Clamp past bill dates to the current month's first day before looking up the
            		// columns.
            		if(fieldDate != null && fieldDate.getTime()< firstDayOfMonthDate.getTime())
            			fieldDate=firstDayOfMonthDate;
            		int monthIndex=getmonthIndex(fieldDate);
            		int weekIndex=getWeekIndex(fieldDate);

                    int entryIdIndex=rowMeta.getFieldIndex("materialdetailentryid");
                    originalPredictionDataOringin[entryIdIndex]=entryId;
            	    int dataTypeIndex=rowMeta.getFieldIndex("type");
            	    // This slot is overwritten with "A" by the fillData call below.
            	    originalPredictionDataOringin[dataTypeIndex]=entryId;
        		 
    			    // Month and week use the dedupe keys "Amonth" and "Aweek", so one mrp_id is
    			    // counted once in each granularity for the whole group.
    			    fillData(originalPredictionDataOringin,entryId,"A",monthIndex,row,"month",reqsourcebillnoMap);
    			    fillData(originalPredictionDataOringin,entryId, "A", weekIndex,row,"week",reqsourcebillnoMap);
                     
        		    // Inventory is added to this array once per qualifying row, independently of
        		    // the other type arrays.
        		    fillData(originalPredictionDataOringin,row);
        		}
        		
            	// B feeds C (as minuend) and E and F (as the subtracted forecast), so it is built
            	// whenever any of them is requested.
            	if(dataTypeSet.contains("B") || dataTypeSet.contains("C") || dataTypeSet.contains("F") || dataTypeSet.contains("E")  ) {
            		Date fieldDate=  row.getDate("billdate");
            		if(fieldDate != null && fieldDate.getTime()< firstDayOfMonthDate.getTime())
            			fieldDate=firstDayOfMonthDate;
            		int monthIndex=getmonthIndex(fieldDate);
            		int weekIndex=getWeekIndex(fieldDate);

            		fillData(incrementalPredictionData,entryId,"B",monthIndex,row,"month",reqsourcebillnoMap);
    			    fillData(incrementalPredictionData,entryId, "B",weekIndex,row,"week",reqsourcebillnoMap);	

    			    fillData(incrementalPredictionData,row);
            	}           	
        		// Runs after A and B in the same iteration, so C reads their column totals
        		// including the current row.
        		if(dataTypeSet.contains("C")) {  			   
        		     Date fieldDate=  row.getDate("billdate"); 
        		     if(fieldDate != null && fieldDate.getTime()< firstDayOfMonthDate.getTime())
        		    	 fieldDate=firstDayOfMonthDate; 
        			     int monthIndex=getmonthIndex(fieldDate);
        			     int weekIndex=getWeekIndex(fieldDate);

        			     // Recomputes C at this row's month and week column from the current
        			     // totals; later rows touching the same column overwrite it, so each
        			     // column ends as final B minus final A.
        			     fillData(incrementalRhythmData,incrementalPredictionData,originalPredictionDataOringin,entryId, "C",monthIndex,row);
             		     fillData(incrementalRhythmData,incrementalPredictionData,originalPredictionDataOringin,entryId,"C", weekIndex,row);	
        			 
        			 
                    fillData(incrementalRhythmData,row);
        		}

        		// G buckets by the requirement date and only by month.
        		if(dataTypeSet.contains("G") ) {
        			// G 短缺物料         				      
        			Date fieldDate=  row.getDate("requiredate"); 
            		if(fieldDate != null && fieldDate.getTime()< firstDayOfMonthDate.getTime())
            			fieldDate=firstDayOfMonthDate;
            		int monthIndex=getmonthIndex(fieldDate);
            		   
                     // A null date type and null map give the key "Gnull" and a fresh set each
                     // call, so G rows are never deduplicated by source; distinct materials are
                     // tracked instead.
                     fillData(shortageMaterialData,  entryId, "G", monthIndex, row,null, null);
                        		      
                     fillData(shortageMaterialData,row);
        			
        		}
  			
         		// D
        		if(dataTypeSet.contains("D") || dataTypeSet.contains("E") || dataTypeSet.contains("F") ) {
        			
        			// D is the base of both gap types; the after entity reads recpsdate, the other
        			// reads cpsdate.
        			Date fieldDate=null;
        		    if("mrp_materialdetail_after".equals(entityname))
        		    	fieldDate=  row.getDate("recpsdate");
        		    else
        		    	fieldDate=  row.getDate("cpsdate");
        		    
        		     int monthIndex=-1;
    			     int weekIndex=-1;
    			     // A null cps date leaves both indexes at -1, so fillData records only the
    			     // identity fields for this row.
    			     if(fieldDate!=null) {
			    		 if(fieldDate.getTime()< firstDayOfMonthDate.getTime()) { 
			    		     fieldDate=firstDayOfMonthDate; 
			    		 }
        		       
            		     monthIndex=getmonthIndex(fieldDate);
        			     weekIndex=getWeekIndex(fieldDate);        			    
    			     }	
        			     fillData(CompleteMaterialsData,  entryId, "D", monthIndex, row, "month", reqsourcebillnoMap);
        			     fillData(CompleteMaterialsData,   entryId, "D", weekIndex,row,"week",reqsourcebillnoMap);    			   

        			     fillData(CompleteMaterialsData,row);
        		    
        		}         	
        		
        		// E and F get only identity fields per row (index -1); their date cells are
        		// computed after the loop.
        		if( dataTypeSet.contains("E") || dataTypeSet.contains("F") ) {
        			// E
        			fillData(weeklyRhythmGAPData, entryId, "E", -1, row, null,null);
       			 
        			fillData(weeklyRhythmGAPData,row);  				
        		}        		
            
                if(dataTypeSet.contains("F")) {
                	// F
                	fillData(monthlyRhythmGAPData, entryId, "F", -1, row,null,null);			       	
       			 
        			fillData(monthlyRhythmGAPData,row);  		   
                }        		
            }	
        }

        // 周度节奏缺口：逐列累计（全量物料需求 - 最小增量预测）
        fillData(weeklyRhythmGAPData,CompleteMaterialsData, incrementalPredictionData,rowMeta.getFieldCount()-ProjectQueryUtil.WEEKCOUNT,ProjectQueryUtil.WEEKCOUNT);  
        // 按月汇总，取周节奏缺口里，最小值
        fillData(weeklyRhythmGAPData);
        // 周度缺口不为负时，清空对应的短缺物料
        fillData(weeklyRhythmGAPData,shortageMaterialData, rowMeta.getFieldCount()-50-COUNT,41);  		 	 		
 		
		// 月度节奏缺口：逐列累计（全量物料需求 - 最小增量预测）
		fillData(monthlyRhythmGAPData,CompleteMaterialsData, incrementalPredictionData,COUNT,ProjectQueryUtil.MONTHCOUNT);	
            
      // By here E holds running weekly gaps with month minima, F running monthly gaps, and G is
      // blanked where E is not negative. clearNoLink must come after those steps, since it turns
      // cells into strings that the BigDecimal casts in those helpers would reject.
      if(dataTypeSet==null || dataTypeSet.isEmpty() || dataTypeSet.contains("A")) {
          // 去除三个零，如果为零，不显示
          clearNoLink(originalPredictionDataOringin);
          collector.collect(originalPredictionDataOringin);
      }
      if(dataTypeSet==null || dataTypeSet.isEmpty() || dataTypeSet.contains("B")) {
          // 去除三个零，如果为零，不显示
          clearNoLink(incrementalPredictionData);
          collector.collect(incrementalPredictionData);
      }
      if(dataTypeSet==null || dataTypeSet.isEmpty() || dataTypeSet.contains("C")) { 
          // 去除三个零，如果为零，不显示
          clearNoLink(incrementalRhythmData);
          collector.collect(incrementalRhythmData);
      }
      if(dataTypeSet==null || dataTypeSet.isEmpty() || dataTypeSet.contains("D")) {
          clearNoLink(CompleteMaterialsData);         
          collector.collect(CompleteMaterialsData);
      }		        
      if(dataTypeSet==null || dataTypeSet.isEmpty() || dataTypeSet.contains("E")) {
          // 去除三个零，如果为零，不显示
          clearNoLink(weeklyRhythmGAPData); 
              collector.collect(weeklyRhythmGAPData);
          }     
      if(dataTypeSet==null || dataTypeSet.isEmpty() || dataTypeSet.contains("F")) {
              // 去除三个零，如果为零，不显示
              clearNoLink(monthlyRhythmGAPData); 
              collector.collect(monthlyRhythmGAPData);
          }
      // G skips clearNoLink, so its date cells stay as BigDecimal counts, "" or null.
      if(dataTypeSet==null || dataTypeSet.isEmpty() || dataTypeSet.contains("G")) {
 		     collector.collect(shortageMaterialData);
 	      }
	}

    /**
     * Returns the row meta index of the week column containing the date, or -1 for a null date or
     * when no shown week matches.
     */
    private int getWeekIndex(Date fieldDate) {
    	
    	if(fieldDate==null) {
    		return -1;
    	}
    	
  		String weekFieldKey = ProjectQueryUtil.parseDateFieldKeyWeek(fieldDate,(Map<Integer,List<String>>)showDateColumnMap.get("showWeekColumns"));
		if (weekFieldKey != null) {
			// Callers treat -1 as "no column for this date" and skip adding quantities.
			return rowMeta.getFieldIndex(weekFieldKey, false);
		} else {
			return -1;
		}        		
	}
    
   
	/**
	 * Same lookup as getWeekIndex, but with the month key; months not among the shown columns give
	 * -1.
	 */
	private int getmonthIndex(Date fieldDate) {
		
		if(fieldDate==null) {
    		return -1;
    	}
		
		String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
		if (monthFieldKey != null) {
		    return rowMeta.getFieldIndex(monthFieldKey, false);
		} else {
		   return -1;
		}        		
	    
	}



	/**
	 * Blanks G cells where E is empty, zero or positive. Positions run from startindex to
	 * startindex+endindex-2; with 68 fields (9 fixed, 9 months, 50 weeks) startindex is 9, so
	 * positions 9 through 48 are checked.
	 */
	private void fillData(Object[] weeklyRhythmGAPData,Object[] shortageMaterialData, int startindex, int endindex) {
		 
    	 // 周度缺口不为负时，清空短缺物料
     	 int start=startindex+1;
    	 int end=startindex+endindex;
    	 for (int i = start; i < end; i++) {
    		// E must still hold BigDecimals here, so this must run before clearNoLink.
    		BigDecimal weeklyRhythmGAPDataQty=(BigDecimal) weeklyRhythmGAPData[i-1];
    		if(weeklyRhythmGAPDataQty == null || weeklyRhythmGAPDataQty.compareTo(BigDecimal.ZERO) >= 0 ) {
    			shortageMaterialData[i-1]="";
    		}	
    	 }
		
	}

	/**
	 * Converts every date cell into display text: non-zero amounts become plain strings, and zero
	 * or empty cells become "".
	 */
	private void clearNoLink(Object[] originalPredictionDataOringin) {		
		
		    // Starts at COUNT, so the fixed fields, including inventory at index 2, keep their
		    // original types.
		    for (int j = COUNT; j < originalPredictionDataOringin.length; j++) {
		    	// A cell that is already a string fails the cast, and the empty catch leaves it
		    	// unchanged.
		    	try {
		    	    BigDecimal bg=(BigDecimal)originalPredictionDataOringin[j];
                    // stripTrailingZeros plus toPlainString turns 12.500 into "12.5" and 1E+2 into
                    // "100".
                    if(bg!=null && bg.compareTo(BigDecimal.ZERO)!=0)
                    	originalPredictionDataOringin[j]= bg.stripTrailingZeros().toPlainString();
                    else
                    	originalPredictionDataOringin[j]= "";
		    	}catch(Exception e) {
		        	      	
		    	}
		     }	
	}

	// 物料是否有库存
    private void fillData( Object[] rowData, Row row) {
    	// Adds supply quantity only for real-time balance supply at level "0", into the inventory
    	// field at index 2.
    	if("im_inv_realbalance".equals(row.getString("csupplytypef7")) && "0".equals(row.getString("clevel"))) {
             BigDecimal weekQty=(BigDecimal)rowData[2];  
             weekQty=weekQty==null?BigDecimal.ZERO:weekQty;
             weekQty=weekQty.add(row.getBigDecimal("csupplyqty"));
             rowData[2]=weekQty;
         }
		
	}

    /**
     * For each shown month, puts into E's month cell the most negative of its week gaps.
     * Non-negative weeks never change the month, and months or weeks without a field are skipped.
     */
    private void fillData( Object[] weeklyRhythmGAPData) {

    	// 每月显示其下各周缺口中的最小值
    	Iterator<Entry<Integer, List<String>>> iterator1 = ((Map<Integer, List<String>>)showDateColumnMap.get("showWeekColumns")).entrySet().iterator();
		 while (iterator1.hasNext()) {
			Entry<Integer, List<String>> entry = iterator1.next();
            // The month column key is derived from the week map's integer key, so it must match
            // the format used for showMonthColumns.
            String monthFieldKey = ProjectQueryUtil.parseDateFieldKey(String.valueOf(entry.getKey()));
		    int monthindex = rowMeta.getFieldIndex(monthFieldKey, false);
		    if(monthindex==-1) 
		    	continue;
		    
		    for(String datestr :entry.getValue()) {
		       
		        String weekFieldKey = ProjectQueryUtil.parseDateFieldKey(datestr);
	            int weekindex = rowMeta.getFieldIndex(weekFieldKey, false);
	            if(weekindex==-1)
	            	continue;
	            
                BigDecimal weeklyRhythmGAPDataQty1=(BigDecimal) weeklyRhythmGAPData[weekindex];
                if(weeklyRhythmGAPDataQty1!=null && weeklyRhythmGAPDataQty1.compareTo(BigDecimal.ZERO)<0) {
                	
                	BigDecimal monthRhythmGAPDataQty1=(BigDecimal) weeklyRhythmGAPData[monthindex];
                	// Weeks with gaps -3, 2 and -7 leave the month cell at -7.
                	if(monthRhythmGAPDataQty1 ==null || (monthRhythmGAPDataQty1!=null && weeklyRhythmGAPDataQty1.compareTo(monthRhythmGAPDataQty1)<0)) {
                        weeklyRhythmGAPData[monthindex]=weeklyRhythmGAPDataQty1;	
                	}
                }         		   
		    }
		 }		
	  }

    // 逐列累计缺口：前一列缺口 + 全量物料需求 - 增量预测
     private void fillData(Object[] weeklyRhythmGAPData, Object[] completeMaterialsData,Object[] incrementalPredictionData,int startindex ,int endindex) {
    	//  completeMaterialsData  incrementalPredictionData 列数一样
    	    BigDecimal completeMaterialsDataQty=(BigDecimal)completeMaterialsData[startindex];
  		    // Missing cells count as zero. The first cell is D minus B; each later cell adds its
  		    // own D minus B to the previous cell's gap.
  		    if(completeMaterialsDataQty==null) {
  		        completeMaterialsDataQty = BigDecimal.ZERO;
  		    }
  		    BigDecimal incrementalPredictionDataQty=(BigDecimal)incrementalPredictionData[startindex];
  		    if(incrementalPredictionDataQty==null) {
  		        incrementalPredictionDataQty = BigDecimal.ZERO;
  		    }
  		    weeklyRhythmGAPData[startindex]=completeMaterialsDataQty.subtract(incrementalPredictionDataQty);
    	 
    	 // Example: D = 10, 0, 5 and B = 4, 8, 0 give gaps 6, -2, 3.
    	 for (int start = startindex+1; start < startindex+endindex; start++) {
    		    BigDecimal weeklyRhythmGAPDataQty=(BigDecimal) weeklyRhythmGAPData[start-1];
    		    if(weeklyRhythmGAPDataQty==null) {
    		    	weeklyRhythmGAPDataQty = BigDecimal.ZERO;
    		    }

    		    completeMaterialsDataQty=(BigDecimal)completeMaterialsData[start];
    		    incrementalPredictionDataQty=(BigDecimal)incrementalPredictionData[start];
    		    if(completeMaterialsDataQty==null) {
    		        completeMaterialsDataQty = BigDecimal.ZERO;
    		    }
    		    if(incrementalPredictionDataQty==null) {
    		        incrementalPredictionDataQty = BigDecimal.ZERO;
    		    }

    		    // 全量物料需求和增量预测 取差
    		    weeklyRhythmGAPData[start]=weeklyRhythmGAPDataQty.add(completeMaterialsDataQty).subtract(incrementalPredictionDataQty);  
    	 }			
	    }

    /*
     * 填充C 预测需求节奏
     * C = B - A(汇总后)
     * 
     * */
	private void fillData(Object[] rowData, Object[]  incrementalPredictionData, Object[]  originalPredictionDataOringin,Long entryId,String type,int dateIndex,Row row) { 
		
		    // 存在物料和项目实体处理
		    int entryIdIndex=rowMeta.getFieldIndex("materialdetailentryid");
            // Identity fields are rewritten on every call from the current row, so the last row of
            // the group decides them.
            rowData[entryIdIndex]=entryId;
    	    int dataTypeIndex=rowMeta.getFieldIndex("type");
    	    rowData[dataTypeIndex]=type;
    	    
    		// 存在物料和项目实体处理
    		int requireorgIndex=rowMeta.getFieldIndex("requireorg");
            // requireorg takes its value from the row's productionorgunit.
            rowData[requireorgIndex]=row.getLong("productionorgunit");
    	    
    		// 存在物料和项目实体处理
    		int producthierarchyIndex=rowMeta.getFieldIndex("producthierarchy");
            rowData[producthierarchyIndex]=row.getLong("producthierarchy");
            
    		// 存在物料和项目实体处理
    		int projectIndex=rowMeta.getFieldIndex("project");
            rowData[projectIndex]=row.getLong("projectnumber");
            
            // 存在物料和项目实体处理
	    	if(isShowFiled("mrp_productline")) {
        	   // When the summary mode hides a field, it is set to 0L instead of the row's value.
        	   int projectLineIndex=rowMeta.getFieldIndex("productline");
               rowData[projectLineIndex]=row.getLong("mrp_productline");
           }else {
        	   int projectLineIndex=rowMeta.getFieldIndex("productline");
               rowData[projectLineIndex]=0L;
           }
	    	
            // 存在物料和项目实体处理
	    	if(isShowFiled("material")) {
          	    int requireMaterialIndex=rowMeta.getFieldIndex("requirematerial");
                rowData[requireMaterialIndex]=row.getLong("material");
            }else {
          	    int requireMaterialIndex=rowMeta.getFieldIndex("requirematerial");
                rowData[requireMaterialIndex]=0L;
            }
             
             
    		// Without a date column only the identity fields are set.
    		if(dateIndex==-1) {
    			return ;
    		}

    		// When both totals exist, C is B minus A (exactly zero when equal). When only B
    		// exists, C equals B. When B is missing, the cell is left as it was. Example: B 50 and
    		// A 30 give 20.
    		if("C".equals(type)) {
    			// C = B - A(汇总后)
	    		BigDecimal incrementalPredictionQty=(BigDecimal)incrementalPredictionData[dateIndex];
	    		BigDecimal originalPredictionQty=(BigDecimal)originalPredictionDataOringin[dateIndex];

	    		if(incrementalPredictionQty!=null && originalPredictionQty!=null) {
	    		    rowData[dateIndex]=incrementalPredictionQty.compareTo(originalPredictionQty)==0?BigDecimal.ZERO:incrementalPredictionQty.subtract(originalPredictionQty);
	    		}else if(incrementalPredictionQty!=null) {
	    			// 合计回显
	    			rowData[dateIndex]=incrementalPredictionQty;
	    		}	    	
    		}    	
	}

	/*
     * 填充A B D E F G
     * 
     * */
	private void fillData(Object[] rowData, Long entryId,String type,int dateIndex,Row row,String datetype,Map<String,Set<String>> reqsourcebillnoMap) { 
		    
		    // 存在物料和项目实体处理
		    int entryIdIndex=rowMeta.getFieldIndex("materialdetailentryid");
            // Same identity filling as the C helper, shared by types A, B, D, E, F and G.
            rowData[entryIdIndex]=entryId;
    	    int dataTypeIndex=rowMeta.getFieldIndex("type");
    	    rowData[dataTypeIndex]=type;
    	    
    		// 存在物料和项目实体处理
    		int requireorgIndex=rowMeta.getFieldIndex("requireorg");
            rowData[requireorgIndex]=row.getLong("productionorgunit");
    	    
    		// 存在物料和项目实体处理
    		int producthierarchyIndex=rowMeta.getFieldIndex("producthierarchy");
            rowData[producthierarchyIndex]=row.getLong("producthierarchy");
            
    		// 存在物料和项目实体处理
    		int projectIndex=rowMeta.getFieldIndex("project");
            rowData[projectIndex]=row.getLong("projectnumber");
            
            // 存在物料和项目实体处理
	    	if(isShowFiled("mrp_productline")) {
        	   int projectLineIndex=rowMeta.getFieldIndex("productline");
               rowData[projectLineIndex]=row.getLong("mrp_productline");
           }else {
        	   int projectLineIndex=rowMeta.getFieldIndex("productline");
               rowData[projectLineIndex]=0L;
           }
	    	
            // 存在物料和项目实体处理
	    	if(isShowFiled("material")) {
          	    int requireMaterialIndex=rowMeta.getFieldIndex("requirematerial");
                rowData[requireMaterialIndex]=row.getLong("material");
            }else {
          	    int requireMaterialIndex=rowMeta.getFieldIndex("requirematerial");
                rowData[requireMaterialIndex]=0L;
            }
             
             
    		// E, F and rows without a matching date column stop here.
    		if(dateIndex==-1) {
    			return ;
    		}
    		
    		// 按类型和日期类型去重
    		String key=type+datetype;
    		// The dedupe set for this type and granularity is reused from the map when present;
    		// otherwise a new set is created and only stored after a value is added.
    		Set<String> reqsourcebillnoSet=new HashSet<>(8);
    		if(reqsourcebillnoMap!=null && reqsourcebillnoMap.get(key)!=null) {
    			reqsourcebillnoSet=reqsourcebillnoMap.get(key);
    		}

    		if("A".equals(type) && !row.getBoolean("mrp_isincrement")) {
                // mrp_id
    			if(reqsourcebillnoSet.contains(String.valueOf(row.getLong("mrp_id"))))
    				return;
    			
    		    // A counts only non-incremental rows, and each mrp_id once per key.
    		    BigDecimal weekQty=(BigDecimal)rowData[dateIndex];  
    		    weekQty=weekQty==null?BigDecimal.ZERO:weekQty;
    		    weekQty=weekQty.add(row.getBigDecimal("demandqty"));
    		    rowData[dateIndex]=weekQty;
    		    
    		    // mrp_id
    		    reqsourcebillnoSet.add(String.valueOf(row.getLong("mrp_id")));
    		    reqsourcebillnoMap.put(key, reqsourcebillnoSet);
    	    }	
    		    
    		// B counts every row whether incremental or not, also deduplicated by mrp_id.
    		if("B".equals(type)) {
    			String materEntryId=row.getString("mrp_billentryid");   			
    			// mrp_id
    			if(reqsourcebillnoSet.contains(String.valueOf(row.getLong("mrp_id"))))
    				return;
    			
    		    BigDecimal weekQty=(BigDecimal)rowData[dateIndex];  
    		    weekQty=weekQty==null?BigDecimal.ZERO:weekQty;
    		    weekQty=weekQty.add(row.getBigDecimal("demandqty"));
    		    rowData[dateIndex]=weekQty;
    		    
    		    // mrp_id
    		    reqsourcebillnoSet.add(String.valueOf(row.getLong("mrp_id")));
    		    reqsourcebillnoMap.put(key, reqsourcebillnoSet);
    	    }
    		
    		BigDecimal totalcpsqty1=row.getBigDecimal("totalcpsqty1");
    		
    		// 如果物料有齐套缺口，缺口数量移到需求日期所在列
    	    if("D".equals(type) && row.getBoolean("independrequire") && "0".equals(row.getString("clevel"))){
    			    	
    			 // reqsourcebillno
    	    	if(reqsourcebillnoSet.contains(row.getString("reqsourcebillno")))
    				return;
    			
    		    // D counts independent-demand rows at level "0", deduplicated by reqsourcebillno
    		    // instead of mrp_id.
    		    BigDecimal weekQty=(BigDecimal)rowData[dateIndex];  
    		    weekQty=weekQty==null?BigDecimal.ZERO:weekQty;
    		    
    		    // The after entity adds recpsqty; the other entity adds totalcpsqty.
    		    if("mrp_materialdetail_after".equals(entityname)) {
    		    	weekQty=weekQty.add(row.getBigDecimal("recpsqty"));
    		    }else {
    		        weekQty=weekQty.add(row.getBigDecimal("totalcpsqty"));
    		    }    	
    		    
    		    rowData[dateIndex]=weekQty;
    		    
    		    // A positive totalcpsqty1 moves that part to the requirement-date column: with 100
    		    // at the cps column, 30 in totalcpsqty1 and a requirement date in an earlier shown
    		    // month, the cps column gets 70 and the earlier month gets 30.
    		    if(row.getBigDecimal("totalcpsqty1")!=null && row.getBigDecimal("totalcpsqty1").compareTo(BigDecimal.ZERO)>0) {
    		    	
    		    	weekQty=weekQty.subtract(row.getBigDecimal("totalcpsqty1"));
        		    rowData[dateIndex]=weekQty;
        		    
        		    // 缺口有可能属于其他月份列，按需求日期定位
	            	String fieldkey=null;
                	int requireDateindex = -1;
 			
	            	Date requireDate=row.getDate("requiredate");
	            	if(requireDate != null && requireDate.getTime()< firstDayOfMonthDate.getTime())
            		    requireDate=firstDayOfMonthDate;    
   			 			 			 			 
   			        // datetype selects month or week keying for the target column; D always passes
   			        // "month" or "week".
   			        if(datetype.equals("month")) {
   			             fieldkey = ProjectQueryUtil.parseDateFieldKeyMonth(requireDate);
   			        }else if(datetype.equals("week")) {
   			        	 fieldkey = ProjectQueryUtil.parseDateFieldKeyWeek(requireDate,(Map<Integer,List<String>>)showDateColumnMap.get("showWeekColumns"));
   			        }

                    if(fieldkey!=null) {	  
                    	requireDateindex = rowMeta.getFieldIndex(fieldkey, false);
                    	// The check > 0 drops a -1 for a requirement date that has no shown
                    	// column; the moved amount then is only subtracted.
                    	if(requireDateindex >0) {
                    		weekQty=(BigDecimal)rowData[requireDateindex];  
                            weekQty=weekQty==null?BigDecimal.ZERO:weekQty;
        		            weekQty =weekQty.add(row.getBigDecimal("totalcpsqty1"));
        		            rowData[requireDateindex]=weekQty;
        		    	}    
                    }				      
    		    } 
    		    
    		    
    		    // reqsourcebillno
    		    reqsourcebillnoSet.add(row.getString("reqsourcebillno"));
    		    // The bill number is recorded only after the quantity is added, so a duplicate
    		    // bill returns early and adds nothing.
    		    reqsourcebillnoMap.put(key, reqsourcebillnoSet);
    	    }
    	
    		// 物料短缺时，按月统计短缺物料数
			
    	    if("G".equals(type) && row.getBoolean("cpurshortage") && "A".equals(row.getString("cisshortage"))){
    			    	  
    			// Only purchase shortages with shortage flag "A" are counted.
    			Date fieldDate=  row.getDate("requiredate");      		 
        	    if(fieldDate != null && fieldDate.getTime()< firstDayOfMonthDate.getTime())
        		    fieldDate=firstDayOfMonthDate; 
        	    
        	    // 物料去重，物料相等，缺口不记
        	    BigDecimal shortageMateria =(BigDecimal)rowData[dateIndex];
        	    // The first shortage in a month cell sets the count to 1 and replaces that month's
        	    // material set with a new one, dropping materials stored there by earlier groups.
        	    if(shortageMateria==null) {
        	    	
        	    	rowData[dateIndex]=BigDecimal.ONE;
        	    	Set<Long> materiaSet= new HashSet<>(8);
        	    	materiaSet.add(row.getLong("cmaterial"));
        	    	// entry_id
        	    	rowData[entryIdIndex]=entryId;
        	        String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
        	        if(monthFieldKey != null) {
        	    	    shortageMateriaMap.put(monthFieldKey, materiaSet);
        	        }       	    
        	    }else {
        	    	// 物料去重
        	    	
					String monthFieldKey = ProjectQueryUtil.parseDateFieldKeyMonth(fieldDate);
        	    	if(monthFieldKey != null) {
	        	    	// Later rows raise the count only for materials not yet in that month's
	        	    	// set, so the same material counts once per month.
	        	    	Set<Long> materiaSet=shortageMateriaMap.get(monthFieldKey);
	        	    	if(materiaSet==null) {
	        	    		materiaSet= new HashSet<>(8);
	        	    	}
	        	        // 数量加1
	        	    	if(!materiaSet.contains(row.getLong("cmaterial"))) {
	        	              rowData[dateIndex]=shortageMateria.add(BigDecimal.ONE);
	        	              materiaSet.add(row.getLong("cmaterial"));
	        	              shortageMateriaMap.put(monthFieldKey, materiaSet);
	        	    	}
        	        }
             }
        	    
        	    int shortMaterial=rowMeta.getFieldIndex("shortagematerial");
        	    // The whole map, across all months, is stored as JSON in the shortagematerial
        	    // field.
        	    rowData[shortMaterial]= SerializationUtils.toJsonString(shortageMateriaMap);
        		 
    	    }
    	
    }

	/**
	 * Summary mode A hides product line and material, mode B hides only material, and any other
	 * mode shows both.
	 */
	private boolean isShowFiled(String productline) {
		// 汇总方式 A，隐藏产品线和物料
		if("A".equals(sumtype) && ("mrp_productline".equals(productline) || "material".equals(productline) )) {
		   return false;
		}
		
		// 汇总方式 B，隐藏物料
		if("B".equals(sumtype) && "material".equals(productline)) {
			return false;
		}
			
		return true;
	} 

}
