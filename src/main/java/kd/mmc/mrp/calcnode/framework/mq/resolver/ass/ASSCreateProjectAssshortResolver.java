/*
 * Builds rows of the project kit shortage analysis table for one batch of materials of an ASS run
 * and inserts them into t_mrp_projectassshortn. execute chooses the before or after material
 * detail entity and run log, loads the per-material cached source bill map from the distributed
 * store, and queries the independent requirement sub entries of those materials. The rows are
 * grouped by project, requiring organization and material, plus product line or requiring material
 * depending on the sum type. The report functions then reduce each group into month and week
 * quantity columns. A configuration flag picks either a distributed AlgoX job, which must be
 * committed before its output is read, or a local DataSet; both paths end in executeSQL's batched
 * insert.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.report.project.ProjectAssShortDateReduceGroupFunction;
import kd.mmc.mrp.report.project.ProjectAssShortDateReduceGroupXFunction;
import kd.mmc.mrp.report.project.ProjectQueryUtil;

/**
 * @Description 累资-构建项目齐套短缺分析表
 */
public class ASSCreateProjectAssshortResolver  implements IEventResolver {
    
    /**
     * The session is created with the resolver instance and reused by each AlgoX run of it;
     * outputs added to it can be read only after commit.
     */
    JobSession session = AlgoX.createSession("ASSCreateProjectAssshortResolver");


    
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        
        // The environment must be an ASS environment; any other provider fails this cast.
        KDCloudASSEnv assCtx = (KDCloudASSEnv) ctx;
        DynamicObject lognumber = assCtx.getASSRunLog();
        String entityname = "mrp_materialdetail_before";
        // For a recalculated run, the after-detail entity is read and the source run log replaces
        // the current one. Its id is then used for the cache key, the runlog filter and the
        // flognumber column.
        if (lognumber.getBoolean("isrecalc")) {
            entityname = "mrp_materialdetail_after";
            lognumber = assCtx.getSrcRunLog();
        }
        // Material ids arrive as a JSON list of Longs and are turned into strings so they can
        // serve as field keys of the cached hash.
        String materialStr = (String) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID);
        List<Long> materialList = SerializationUtils.fromJsonStringToList(materialStr,Long.class);//多个物料
        String []materialIds=new String[materialList.size()];
    	int i =0;
        for (Long id:materialList) {
        	materialIds[i]=String.valueOf(id);
        	i++;
		}
        
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        
        // Reads, for each material id, the nested map cached under "ASSCreateProjectAssshortStep"
        // plus the run log id. The reduce functions receive it as is, except that a null map is
        // replaced by an empty one.
        Map<String, Map<String,List<Map<String,Object>>>> creqsourcebillnoMap =dStore.mapMGet(
            "ASSCreateProjectAssshortStep" + lognumber.getLong("id"),materialIds);
         
        
        //只取独立需求
        Boolean isAlgoX = (Boolean) ctx.getCfgValue(EnvCfgItem.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_ALGOX);
        // Only sub entries that belong to this run log, are flagged as independent requirements
        // and have a material in the batch are read.
        List<QFilter> qfilterList = new ArrayList<>();
        qfilterList.add(new QFilter("runlog", "=", lognumber.getLong("id")));
        qfilterList.add(new QFilter("entryentity.independrequire", "=", true));
        qfilterList.add(new QFilter("entryentity.subentryentity.cmaterial", "in", materialList));
        
        // On the after-detail entity, only rows marked as recalculated are kept.
        if ("mrp_materialdetail_after".equals(entityname)) {
            qfilterList.add(new QFilter("isrecalc", "=", true));
        }
        
        
        DataSetX subEntryASSDataAlogx=null;
        DataSet subEntryASSData=null;
        // Common usage is keyed by organization, top material and material; only the local path
        // passes it to the reduce function.
        Map<String,BigDecimal> bomCommonUsedMap = new HashMap<String,BigDecimal>(8);
        bomCommonUsedMap.putAll(getBomCommonUsedMap(materialList));
        if(isAlgoX) {
        	subEntryASSDataAlogx=ProjectQueryUtil.querySubEntryASSDateAlgox(session, qfilterList.toArray(new QFilter[0]), entityname);
        }else {
        	subEntryASSData=ProjectQueryUtil.querySubEntryASSDate(qfilterList.toArray(new QFilter[0]), entityname);
        }
        
        // The plan date of the run log sets which date columns are shown and is written as
        // fcreatetime of every inserted row.
        Date date = lognumber.getDate("plandate");
        Map<String, Object> showDateColumnMap = ProjectQueryUtil.getAllShowDateColumns(date);
        String type = "A,B,C,D,E";
        //汇总类型
        String sumtype = (String)event.getParam(MultiThreadCacheKey.KEY_SUM_TYPE);
        if(isAlgoX) {
        	
        	 // Maps each output id to its sum type so the committed results are written with the
        	 // right fsumtype; only one output is registered here.
        	 Map<String,Map<String,String>> outputIdMap=new HashMap<>(6);
             DataSetX datasSetX = getDatasAlgoX(subEntryASSDataAlogx, sumtype, entityname, type, showDateColumnMap, date,ctx.getMRPContextId(),creqsourcebillnoMap);
             DataSetOutput output = new DataSetOutput(datasSetX.getRowMeta());
             String outputId = output.getId();
             datasSetX.output(output);
             Map<String,String> data=new HashMap<>(2);
             data.put("sumtype", sumtype);
             outputIdMap.put(outputId, data);
             // Waits up to 200 minutes for the job and rethrows any failure unchanged, so nothing
             // is inserted when the job fails.
             try{
            	 session.commit(200,TimeUnit.MINUTES);
             }catch(Exception e){
                throw e;
             }
             for (Map.Entry<String, Map<String,String>> outputEntry : outputIdMap.entrySet()) {
            	 String outputEntryId = outputEntry.getKey();
                 // The output can be read only after the commit above.
                 DataSet dataSet=session.readDataSet(outputEntryId);
                 executeSQL(dataSet, lognumber.getLong("id"), outputEntry.getValue().get("sumtype"), entityname, date);
             }
        }else {
        	// On the local path, a copy of the queried data set is grouped and the result is
        	// inserted directly.
        	DataSet dataSet = getDatas(subEntryASSData.copy(), sumtype, entityname, type, showDateColumnMap, date,ctx.getMRPContextId(),creqsourcebillnoMap,bomCommonUsedMap);
        	executeSQL(dataSet, lognumber.getLong("id"), sumtype, entityname, date);
        }
      

    }
    
    /**
     * Loads the common usage of the batch materials from dji_materialtop; when a key repeats, the
     * last row read wins.
     */
    private Map<String, BigDecimal> getBomCommonUsedMap(List<Long> materialList) {
		Map<String, BigDecimal> map = new HashMap< String, BigDecimal> (200);
		List<QFilter> qfilterListMaterialTop = new ArrayList<>(2);
		qfilterListMaterialTop.add( new QFilter("dji_material", "in", materialList));
		 DataSet  dataSet = ProjectQueryUtil.queryMaterialTop(qfilterListMaterialTop.toArray(new QFilter[0]),"dji_materialtop");
    	 for(Row row:dataSet) {
    		 // The empty string after the first getLong makes this string concatenation rather
    		 // than long addition. For example, org 1, top material 23 and material 4 give the key
    		 // "1234".
    		 String key = row.getLong("org")+""+row.getLong("dji_topmaterial")+row.getLong("dji_material");
    	     map.put(key, row.getBigDecimal("dji_commonused"));
    	 }
    	 dataSet.close();
		return map;
	}

	/**
	 * Groups the sub entries and reduces each group into one row with month and week quantities.
	 * Sum type B adds product line, and C adds product line and requiring material, to project,
	 * requiring organization and material; any other sum type, such as A, keeps the three base
	 * keys.
	 */
	private DataSet getDatas(DataSet subEntryASSData, String fsumtype, String entityname, String type,
    		Map<String, Object> showDateColumnMap, Date date, String mrpContextId,Map<String, Map<String,List<Map<String,Object>>>> cmaterialCreqsourcebillnoMap, Map<String, BigDecimal> bomCommonUsedMap) {
    	
    	List<String> groupBys = new ArrayList<>(5);
    	groupBys.add("project");
    	groupBys.add("requireorg");
    	groupBys.add("cmaterial");
    	if("B".equals(fsumtype)) {
    		groupBys.add("productline");
    	}else if ("C".equals(fsumtype)) {
    		groupBys.add("productline");
    		groupBys.add("requirematerial");
    	}
    	if(cmaterialCreqsourcebillnoMap==null) {
    		cmaterialCreqsourcebillnoMap = new HashMap<String, Map<String,List<Map<String,Object>>>>(1);
    	}
     	DataSet dataSet=subEntryASSData.groupBy(groupBys.toArray(new String[0]))
        .reduceGroup(new ProjectAssShortDateReduceGroupFunction(fsumtype,type,showDateColumnMap,date,mrpContextId,cmaterialCreqsourcebillnoMap, bomCommonUsedMap));
     	return dataSet;
    	
    }
    
    /**
     * Uses the same grouping as getDatas, but on an AlgoX data set and without the common usage
     * map.
     */
    private DataSetX getDatasAlgoX(DataSetX subEntryDataSet, String fsumtype, String entityname, String type,
    		Map<String, Object> showDateColumnMap, Date date, String mrpContextId,Map<String, Map<String,List<Map<String,Object>>>> cmaterialCreqsourcebillnoMap) {
    	
    	List<String> groupBys = new ArrayList<>(5);
    	groupBys.add("project");
    	groupBys.add("requireorg");
    	groupBys.add("cmaterial");
    	if("B".equals(fsumtype)) {
    		groupBys.add("productline");
    	}else if ("C".equals(fsumtype)) {
    		groupBys.add("productline");
    		groupBys.add("requirematerial");
    	}
    	if(cmaterialCreqsourcebillnoMap==null) {
    		cmaterialCreqsourcebillnoMap = new HashMap<String, Map<String,List<Map<String,Object>>>>(1);
    	}
        DataSetX dataSetX=subEntryDataSet.groupBy(groupBys.toArray(new String[0]))
        .reduceGroup(new ProjectAssShortDateReduceGroupXFunction(fsumtype,type,showDateColumnMap,date,mrpContextId,cmaterialCreqsourcebillnoMap));
      
		return dataSetX;
    	
    }
    

    /**
     * Writes each reduced row as one insert with 17 parameters and returns the number of rows
     * read. Slot 0 is filled with a generated id just before each batch is sent.
     */
    private int executeSQL(DataSet dataSet,Long logid ,String sumtype,String entityname, Date date) {
        StringBuilder insertsql = new StringBuilder();
        insertsql.append("insert into t_mrp_projectassshortn (");
        insertsql.append("fid,flognumber,frequireorg,fproject,fproductline,");
        insertsql.append("frequirematerial,fsumtype,fentityname,ftype,fbillstatus,fcreatetime,fproducthierarchy,fstockmaterial,fshowdata,fmonthqtys,fweekqtys,fbomused");

        insertsql.append(") values (");
        insertsql.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        List<Object[]> list = new ArrayList<>(16);
        // Inserts go to the scm route, and ids are generated against the mrp_projectassshorttpl
        // entity type.
        DBRoute route = DBRoute.of("scm");
        int size = 17;
        IDataEntityType dt = ORM.create().newDynamicObject("mrp_projectassshorttpl").getDataEntityType();
        
        // Month values are read by position from row columns 10 to 18 and week values from 19 to
        // 68, so the reduce functions must emit them in that order.
        int rowFiledSize = 10;//月度数据起始列，其后9列为月、50列为周
        int count = 0;
        int sum = 0; 
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] object = new Object[size];
            object[1] = logid;
            object[2] = row.getLong("requireorg");
            object[3] = row.getLong("project");
            object[4] = row.getLong("productline");
            object[5] = row.getLong("requirematerial");
            object[6] = sumtype;
            object[7] = entityname;
            object[8] = row.getString("type");
            // fbillstatus is always "C", and fcreatetime receives the plan date passed in.
            object[9] = "C";
            object[10] = date;
            
            object[11] = row.getLong("producthierarchy");
            object[12] = row.getLong("stockmaterial");
            object[13] = row.getString("showdata");
            
            List<Object> monthlist = new ArrayList<>(9);	
            // Empty cells become a single space. Other values drop trailing zeros in plain
            // notation, so 1.500 gives "1.5" and 100.00 gives "100" rather than "1E+2". The nine
            // values are stored as a JSON array.
            for (int i = 0;i<9;i++) { 
            	if(row.get(rowFiledSize+i)==null) {
            		monthlist.add(" ");
            	}else {
            		BigDecimal monthB = (BigDecimal)row.get(rowFiledSize+i);
                	monthlist.add(monthB.stripTrailingZeros().toPlainString());//去1.00这种0  BigDecimal.stripTrailingZeros()
            	}
            }
            object[14] = SerializationUtils.toJsonString(monthlist);
            List<Object> weeklist = new ArrayList<>(50);	
            // The 50 week values get the same formatting and are stored in fweekqtys.
            for (int i = 0;i<50;i++) { 
            	if(row.get(rowFiledSize+9+i)==null) {
            		weeklist.add(" ");
            	}else {
                	BigDecimal weekB = (BigDecimal) row.get(rowFiledSize+9+i);
                	weeklist.add(weekB.stripTrailingZeros().toPlainString());//去1.00这种0  BigDecimal.stripTrailingZeros()
            	}
            }
            object[15] = SerializationUtils.toJsonString(weeklist);
            object[16] = row.getBigDecimal("bomused");
            
            sum ++;
            
            list.add(object);
            // count is checked before it is incremented, so the first batch holds 5001 rows and
            // later batches 5000. The ids for a whole batch are generated in one call.
            if (count == 5000) {
                long[] ids = getIds(dt,list.size());
                for (int i = 0; i < list.size(); i++) {
                		Object[] data = list.get(i);
                		data[0] = ids[i];
                	}
                DB.executeBatch(route, insertsql.toString(), list);
                list.clear();
                count = 0;
            }
            count ++;

        }

        // Sends the remaining rows, after which the data set is closed.
        if ( ! list.isEmpty()) {
        	long[] ids = getIds(dt,list.size());
        	for (int i = 0; i < list.size(); i++) {
        		Object[] data = list.get(i);
        		data[0] = ids[i];
        	}
            DB.executeBatch(route, insertsql.toString(), list);
            list.clear();
        }
        dataSet.close();
        return sum;

    }
    
    private Object  getdatetext(BigDecimal value) {
    	
    	if(value == null) return " ";
    	if(value == BigDecimal.ZERO ) return " ";
    	
    	return value.stripTrailingZeros().toPlainString();//去1.00这种0  BigDecimal.stripTrailingZeros()
    }
    
    
	/**
	 * Asks the ORM for size new long ids of the given entity type, one for each row of a batch.
	 */
	private long[] getIds(IDataEntityType dt, int size) {
		return ORM.create().genLongIds(dt,size);
	}
}
