/*
 * Builds project kitting report rows for one ASS run log and one slice of projects, product lines
 * or materials named in the event. It queries the run's independent demand records and its
 * material-detail sub-entries. It then pulls shortage details cached per material in the shared
 * store and keeps only those tied to source bill numbers found in the sub-entries. The grouped
 * sub-entries become a keyed lookup that the demand grouping consults, and the grouped demand rows
 * are written to t_mrp_projectkittingn in batches with freshly generated ids. Each DataSet opened
 * here is closed once its rows are used.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.report.project.ProjectKittingDemandDataReduceGroupFunction;
import kd.mmc.mrp.report.project.ProjectKittingMaterialDetailDataReduceGroupFunction;
import kd.mmc.mrp.report.project.ProjectQueryUtil;

public class ASSCreateProjectRPTResolver implements IEventResolver {

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        // The cast requires the environment to be a KDCloudASSEnv; any other provider fails here
        // with a ClassCastException.
        KDCloudASSEnv assCtx = (KDCloudASSEnv) ctx;
        DynamicObject lognumber = assCtx.getASSRunLog();

        String entityname = "mrp_materialdetail_before";
        // On a recalculation run, rows are read from the after-recalc detail entity and every
        // filter uses the source run log's id instead of the ASS run log's.
        if(lognumber.getBoolean("isrecalc")){
            entityname = "mrp_materialdetail_after";
            lognumber = assCtx.getSrcRunLog();
        }

        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        String projectStr = (String) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID);
        // The event parameter is a JSON list of ids whose meaning depends on sumtype: project ids
        // for A, product line ids for B and material ids for C.
        List<Long> projectlList = SerializationUtils.fromJsonStringToList(projectStr, Long.class);
        String sumtype = (String) event.getParam(MultiThreadCacheKey.KEY_SUM_TYPE);

        // Product line to hierarchy mapping read from the shared store of this MRP context under a
        // fixed key; it is only handed on to the demand reduce function.
        String productlineHierarchyJson = (String) dStore.get("ASSCreateProjectAssshortStep_productlineHierarchy");
        Map<Long,Long> productlineHierarchyMap = SerializationUtils.fromJsonString(productlineHierarchyJson, Map.class);

        //获取需求数据
        DataSet demandbillDataSet = null;
        //生产需求单的所有数据
        List<QFilter> qfilterListDemandbill = new ArrayList<>(2);
        qfilterListDemandbill.add(new QFilter("runlog", "=",lognumber.getLong("id")));
        qfilterListDemandbill.add(new QFilter("isdependent", "=",false));
        // Any sumtype other than A, B or C ends the handler before any query or insert, which is
        // why the later filter block needs no else branch.
        if("A".equals(sumtype)){
            qfilterListDemandbill.add(new QFilter("projectnumber", "in",projectlList));
        }else if("B".equals(sumtype)){
            qfilterListDemandbill.add(new QFilter("dji_productline", "in",projectlList));
        }else if("C".equals(sumtype)){
            qfilterListDemandbill.add(new QFilter("material", "in",projectlList));
        }else {
            return;
        }
        demandbillDataSet = ProjectQueryUtil.queryDemandbillData(qfilterListDemandbill.toArray(new QFilter[0]),"mrp_demandbill_record");

        List<QFilter> qfilterList = new ArrayList<>(5);
        qfilterList.add(new QFilter("runlog", "=", lognumber.getLong("id")));
        // Only independent-requirement entries are read, matching the isdependent = false filter
        // on the demand records.
        qfilterList.add(new QFilter("entryentity.independrequire", "=", true));
        if("A".equals(sumtype)){
            qfilterList.add(new QFilter("entryentity.dji_demandproject", "in", projectlList));
        }else if("B".equals(sumtype)){
            qfilterList.add(new QFilter("entryentity.dji_productline", "in", projectlList));
        }else if("C".equals(sumtype)){
            qfilterList.add(new QFilter("entryentity.requirematerial", "in", projectlList));
        }
        // Recalculated detail rows share the source run log with the original rows, so the
        // isrecalc flag keeps the two sets apart.
        if("mrp_materialdetail_after".equals(entityname)){
            qfilterList.add(new QFilter("isrecalc", "=", true));
        }
        DataSet subEntryDataSet = ProjectQueryUtil.queryDJSubEntryDate(qfilterList.toArray(new QFilter[0]), entityname);

        //取出缺料信息
        Set<Long> cmaterialSet = new HashSet<>();
        // The sub-entry DataSet is read several times, so each pass works on a copy and closes it,
        // leaving the original for the grouping step.
        DataSet cmaterialDataSet = subEntryDataSet.copy();
        for(Row row : cmaterialDataSet){
            cmaterialSet.add(row.getLong("cmaterial"));
        }
        cmaterialDataSet.close();

        // Material ids become strings because they are used as the field names of the cached hash.
        String[] materialIds = new String[cmaterialSet.size()];
        int materialIdLen = 0;
        for(Long id : cmaterialSet){
            materialIds[materialIdLen] = String.valueOf(id);
            materialIdLen++;
        }
        int chunkSize = 100;
        // Ceiling division: 250 distinct materials give 3 chunks of 100, 100 and 50 ids, each
        // fetched with one multi-get.
        int totalChunks = (materialIds.length + chunkSize - 1) / chunkSize;
        Map<String, Map<String, List<Map<String, Object>>>> creqsourcebillnoMap = new HashMap<>(200);
        for (int i = 0; i < totalChunks; i++) {
            int start = i * chunkSize;
            int end = Math.min(materialIds.length, start + chunkSize);
            String[] chunk = Arrays.copyOfRange(materialIds, start, end);

            // Maps each material id to a map keyed by source bill number, each holding a list of
            // shortage records.
            Map<String, Map<String, List<Map<String, Object>>>> creqsourcebillnoMapTemp = dStore.mapMGet("ASSCreateProjectAssshortStep" + lognumber.getLong("id"),chunk);
            //只保留单子里面的缺料信息
            Set<String> creqsourceBillNoSet = new HashSet<>();
            // Collects the non-empty source bill numbers in the sub-entries; a cached entry whose
            // bill number is absent from this set is dropped below.
            DataSet creqsourceBillNoDataSet = subEntryDataSet.copy();
            for(Row row : creqsourceBillNoDataSet){
                if(row.getString("creqsourcebillno") != null && row.getString("creqsourcebillno").length() > 0){
                    creqsourceBillNoSet.add(row.getString("creqsourcebillno"));
                }
            }
            creqsourceBillNoDataSet.close();
            for(Map.Entry<String, Map<String, List<Map<String, Object>>>> row : creqsourcebillnoMapTemp.entrySet()){
                Map<String, List<Map<String, Object>>> map = row.getValue();
                if(map != null){
                    Iterator<Map.Entry<String, List<Map<String, Object>>>> iterator = map.entrySet().iterator();
                    while(iterator.hasNext()){
                        // Removal goes through the iterator so the inner map can be pruned while
                        // it is walked; null entries are left in place.
                        Map.Entry<String, List<Map<String, Object>>> next = iterator.next();
                        if(next != null){
                            if(!creqsourceBillNoSet.contains(next.getKey())){
                                iterator.remove();
                            }
                        }
                    }
                }
            }
            // Chunks never share a material id because they come from one set, so putAll only adds
            // keys and never replaces earlier ones.
            creqsourcebillnoMap.putAll(creqsourcebillnoMapTemp);
        }

        // The run log's plan date anchors the date columns and is later stored as each inserted
        // row's creation time.
        Date date = lognumber.getDate("plandate");
        Map<String,Object> showDateColumnMap = ProjectQueryUtil.getAllShowDateColumns(date);

        // All seven type codes are passed to both reduce functions.
        String type = "A,B,C,D,E,F,G";
        // This consumes the original sub-entry DataSet, so the copies above must be taken before
        // this call.
        DataSet materialDetailSubEntryDataset = getMaterialDetailDataSet(subEntryDataSet, sumtype, entityname, type, showDateColumnMap, date,creqsourcebillnoMap);

        // Flattens the grouped detail rows into a keyed lookup that the demand reduce function
        // receives.
        Map<String,Object[]> materialDetailDatas = getMaterialDetailDatas(materialDetailSubEntryDataset,sumtype);

        DataSet dataset = getDatas(demandbillDataSet, sumtype, entityname, type, showDateColumnMap, date,materialDetailDatas, productlineHierarchyMap);

        //执行插入前置需求表
        executeSQLNew(dataset,lognumber.getLong("id"),sumtype, entityname, date);

        subEntryDataSet.close();
        demandbillDataSet.close();
    }

    private Map<String,Object[]> getMaterialDetailDatas(DataSet dataSet,String sumtype){
        Map<String,Object[]> datas = new HashMap(5000);
        int size = dataSet.getRowMeta().getFieldCount();
        int rowFiledSize = 9;
        while(dataSet.hasNext()) {
            Row row = dataSet.next();

            StringBuilder key = new StringBuilder();
            key.append(sumtype);
            key.append(row.getString("type"));
            key.append(row.getLong("requireorg"));
            key.append(row.getLong("project"));
            if("B".equals(sumtype)){
                key.append(row.getLong("productline"));
            }else if("C".equals(sumtype)){
                key.append(row.getLong("productline"));
                key.append(row.getLong("requirematerial"));
            }

            Object[] object = new Object[size];
            // Slot 0 is fixed at 0L; null inventory, shortage tag and hierarchy become zero, a
            // single space and 0L.
            object[0] = 0L;
            object[1] = row.getString("type");
            object[2] = row.getBigDecimal("inventory") == null ? BigDecimal.ZERO : row.getBigDecimal("inventory");
            object[3] = row.getString("shortagematerial") == null ? " " : row.getString("shortagematerial");
            object[4] = row.getLong("requireorg");
            object[5] = row.getLong("producthierarchy") == null ? 0L : row.getLong("producthierarchy");
            object[6] = row.getLong("project");
            object[7] = row.getLong("productline");
            object[8] = row.getLong("requirematerial");

            int objectsize = 9;
            for(int i = 0 ; i < 9 ; i++){
                object[objectsize] = row.get(rowFiledSize+i);
                objectsize++;
            }
            for(int i = 0 ; i < 50 ; i++){
                object[objectsize] = row.get(rowFiledSize+9+i);
                objectsize++;
            }

            datas.put(key.toString(),object);
        }
        dataSet.close();
        return datas;
    }


    /**
     * Groups sub-entries by project and requireorg, adding productline for B, and productline plus
     * requirematerial for C. These are the dimensions that getMaterialDetailDatas later builds its
     * keys from. Each group is reduced by ProjectKittingMaterialDetailDataReduceGroupFunction
     * together with the pruned shortage map.
     */
    private DataSet getMaterialDetailDataSet(DataSet dataset, String sumtype, String entityname, String type, Map<String,Object> showDateColumnMap, Date date,Map<String, Map<String, List<Map<String, Object>>>> creqsourceBillNoMap){
        //获取汇总维度
        List<String> groupBys = new ArrayList<>(5);
        groupBys.add("project"); // 项目
        groupBys.add("requireorg"); // 需求组织
        if("B".equals(sumtype)){
            groupBys.add("productline"); // 生产线
        }else if("C".equals(sumtype)){
            groupBys.add("productline"); // 生产线
            groupBys.add("requirematerial"); // 物料
        }

        dataset = dataset.groupBy(groupBys.toArray(new String[0]))
                .reduceGroup(new ProjectKittingMaterialDetailDataReduceGroupFunction(entityname,sumtype,type,showDateColumnMap,date,creqsourceBillNoMap));
        return dataset;
    }

    //生成
    private void executeSQLNew(DataSet dataSet,  Long logid, String sumtype, String entityname,Date date) {

        //拼接SQL
        StringBuilder sql = new StringBuilder();
        // Inserts each grouped row with 17 bound parameters in column order. Every row gets logid,
        // sumtype, entityname, bill status C and the plan date as its creation time. Month and
        // week values are stored as two JSON lists, with null cells written as a single space. Ids
        // are generated per batch just before each executeBatch, and the DataSet is closed once
        // drained.
        sql.append("insert into t_mrp_projectkittingn (");
        sql.append("fid,flognumber,frequireorg,fproject,fproductline,");
        sql.append("frequirematerial,fsumtype,fentityname,ftype,fbillstatus,fcreatetime,fproducthierarchy,finventory,fshortagematerial_tag,fincrementtype,fmonthqtys,fweekqtys) values (");
        sql.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        List<Object[]> list = new ArrayList<>(16);
        DBRoute route = DBRoute.of("scm");
        int size = 17;
        IDataEntityType dt = ORM.create().newDynamicObject("mrp_projectkittingtpl").getDataEntityType();
        // Monthly values start at row column 10 and weekly values follow at column 19, so each
        // grouped row must have at least 69 fields.
        int rowFiledSize = 10; //从第10列开始取数
        int count = 0 ; //标记循环次数
        while(dataSet.hasNext()){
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
            object[9] = "C";
            object[10] = date;
            object[11] = row.getLong("producthierarchy") == null ? 0L : row.getLong("producthierarchy");
            object[12] = row.getBigDecimal("inventory") == null ? BigDecimal.ZERO : row.getBigDecimal("inventory");
            object[13] = row.getString("shortagematerial") == null ? " " : row.getString("shortagematerial");
            object[14] = row.getString("dji_incrementtype") == null ? " " : row.getString("dji_incrementtype");

            List<Object> monthlist = new ArrayList<>(9);
            for(int i = 0 ; i < 9 ; i++){
                monthlist.add(row.get(rowFiledSize+i) == null ? " " : row.get(rowFiledSize+i));
            }
            object[15] = SerializationUtils.toJsonString(monthlist);

            List<Object> weeklist = new ArrayList<>(50);
            for(int i = 0 ; i < 50 ; i++){
                weeklist.add(row.get(rowFiledSize+9+i) == null ? " " : row.get(rowFiledSize+9+i));
            }
            object[16] = SerializationUtils.toJsonString(weeklist);

            list.add(object);
            // count is checked before it is incremented, so the first flush happens once 5001 rows
            // are buffered and each later flush after 5000 more.
            if(count == 5000){
                // One id per buffered row, drawn for the mrp_projectkittingtpl entity type, fills
                // slot 0 just before the batch runs.
                long [] ids = getIds(dt,list.size());
                //给id赋值
                for(int i = 0 ; i < list.size() ; i++){
                    Object[] data = list.get(i);
                    data[0] = ids[i];
                }
                DB.executeBatch(route, sql.toString(), list);
                list.clear();
                count = 0;
            }
            count++;
        }

        // Rows left after the last full batch are flushed here; an empty DataSet inserts nothing
        // and requests no ids.
        if(!list.isEmpty()){
            long [] ids = getIds(dt,list.size());
            //给id赋值
            for(int i = 0 ; i < list.size() ; i++){
                Object[] data = list.get(i);
                data[0] = ids[i];
            }
            DB.executeBatch(route, sql.toString(), list);
            list.clear();
        }
        dataSet.close();
    }

    //生产缺料数据
    private DataSet getDatas(DataSet dataset,String fsumtype,String entityname,String type,Map<String,Object> showDateColumnMap, Date date,Map<String,Object[]> materialDetailDatas, Map<Long,Long> productlineHierarchyMap){
        //获取汇总维度
        List<String> groupBys = new ArrayList<>(5);
        // Groups demand records by projectnumber and productionorgunit, adding mrp_productline for
        // B, and mrp_productline plus material for C. Each group is reduced with
        // ProjectKittingDemandDataReduceGroupFunction, which also receives the detail lookup and
        // the product line hierarchy map. The result is what executeSQLNew writes.
        groupBys.add("projectnumber"); // 项目
        groupBys.add("productionorgunit"); // 生产组织
        if("B".equals(fsumtype)){
            groupBys.add("mrp_productline"); // 生产线
        }else if("C".equals(fsumtype)){
            groupBys.add("mrp_productline"); // 生产线
            groupBys.add("material"); // 物料
        }

        dataset = dataset.groupBy(groupBys.toArray(new String[0]))
                .reduceGroup(new ProjectKittingDemandDataReduceGroupFunction(entityname,fsumtype,type,showDateColumnMap,date,materialDetailDatas,productlineHierarchyMap));
        return dataset;
    }


    //生成
    private int executeSQL(DataSet dataSet,  Long logid, String sumtype, String entityname,Date date) {

        //拼接SQL
        StringBuilder sql = new StringBuilder();
        sql.append("insert into t_mrp_projectkitting (");
        sql.append("fid,flognumber,frequireorg,fproject,fproductline,");
        sql.append("frequirematerial,fsumtype,fentityname,ftype,fbillstatus,fcreatetime,fproducthierarchy,finventory,fshortagematerial_tag");
        for(int i = 0; i < 9; i++){
            sql.append(",fmonth" + (i+1));
        }
        for(int i = 0; i < 50; i++){
            sql.append(",fweek" + (i+1));
        }
        sql.append(") values (");
        sql.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?");
        for(int i = 0; i < 9; i++){
            sql.append(",?");
        }
        for(int i = 0; i < 50; i++){
            sql.append(",?");
        }
        sql.append(")");

        List<Object[]> list = new ArrayList<>(16);
        DBRoute route = DBRoute.of("scm");
        int size = 73;
        IDataEntityType dt = ORM.create().newDynamicObject("mrp_projectkittingtpl").getDataEntityType();
        int filedSize = 14; //从第14列开始取数
        int rowFiledSize = 9; //从第9列开始取数
        int count = 0 ; //标记循环次数
        int sum = 0 ;
        while(dataSet.hasNext()){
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
            object[9] = "C"; //确认状态
            object[10] = date; //日期
            object[11] = row.getLong("producthierarchy") == null ? 0L : row.getLong("producthierarchy");
            object[12] = row.getBigDecimal("inventory") == null ? BigDecimal.ZERO : row.getBigDecimal("inventory");
            object[13] = row.getString("shortagematerial") == null ? " " : row.getString("shortagematerial");

            for(int i = 0 ; i < 9 ; i++){
                object[filedSize+i] = row.get(rowFiledSize+i) == null ? " " : row.get(rowFiledSize+i);
            }

            for(int i = 0 ; i < 50 ; i++){
                object[filedSize+9+i] = row.get(rowFiledSize+9+i) == null ? " " : row.get(rowFiledSize+9+i);
            }
            sum += 1;
            list.add(object);
            if(count == 5000){
                long [] ids = getIds(dt,list.size());
                //给id赋值
                for(int i = 0 ; i < list.size() ; i++){
                    Object[] data = list.get(i);
                    data[0] = ids[i];
                }
                DB.executeBatch(route, sql.toString(), list);
                list.clear();
                count = 0;
            }
            count++;
        }

        if(!list.isEmpty()){
            long [] ids = getIds(dt,list.size());
            //给id赋值
            for(int i = 0 ; i < list.size() ; i++){
                Object[] data = list.get(i);
                data[0] = ids[i];
            }
            DB.executeBatch(route, sql.toString(), list);
            list.clear();
        }
        dataSet.close();
        return sum;
    }

    private long[] getIds(IDataEntityType dt, int size) {
        // Asks the ORM for size new long ids of the given entity type; executeSQLNew calls it once
        // per batch with that batch's row count.
        return ORM.create().genLongIds(dt, size);
    }
}
