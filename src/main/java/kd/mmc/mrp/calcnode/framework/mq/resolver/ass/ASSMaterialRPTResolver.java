/*
 * Builds the material kitting report rows for one batch of product-hierarchy values and writes
 * them to t_mrp_materialkitting. execute picks the before- or after-recalculation detail entity
 * and queries the independent-requirement sub-entries whose hierarchy level, chosen by the summary
 * type, is in the event's id list. It collects the distinct component materials found in those
 * rows. It fetches their source-bill data from Redis in chunks of 100, keeping only bill numbers
 * that occur in the queried rows. getMaterialDetailDataSet groups by the hierarchy through
 * MaterialKittingMaterialDetailDataReduceGroupFunction, and executeSQLNew inserts the result in
 * batches with ORM-generated ids.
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
import kd.mmc.mrp.report.project.MaterialKittingMaterialDetailDataReduceGroupFunction;
import kd.mmc.mrp.report.project.ProjectQueryUtil;

public class ASSMaterialRPTResolver implements IEventResolver {

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        KDCloudASSEnv assCtx = (KDCloudASSEnv) ctx;
        DynamicObject lognumber = assCtx.getASSRunLog();
        //前后重算
        String entityname = "mrp_materialdetail_before";
        // On recalculation the source run log replaces the current one, so the Redis key, the
        // runlog filter, the plan date and the stored log id all refer to the source run.
        if (lognumber.getBoolean("isrecalc")) {
            entityname = "mrp_materialdetail_after";
            lognumber = assCtx.getSrcRunLog();
        }

        //多线程缓存
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());

        // Although read under KEY_MATERIAL_ID, these ids are matched against the hierarchy field
        // picked by sumtype below, e.g. product line ids for "A" and requirement material ids for
        // "E".
        String materialStr = (String) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID);

        List<Long> materialList = SerializationUtils.fromJsonStringToList(materialStr, Long.class);

        String sumtype = (String) event.getParam(MultiThreadCacheKey.KEY_SUM_TYPE);

        List<QFilter> qfilterList = new ArrayList<>(5);
        qfilterList.add(new QFilter("runlog", "=", lognumber.getLong("id")));
        qfilterList.add(new QFilter("entryentity.independrequire", "=", true));
        // With an unrecognized or null sumtype no hierarchy filter is added, so every
        // independent-requirement row of the run is read.
        if ("A".equals(sumtype)) {
            qfilterList.add(new QFilter("entryentity.productline", "in", materialList));
        } else if ("B".equals(sumtype)) {
            qfilterList.add(new QFilter("entryentity.productfamily", "in", materialList));
        } else if ("C".equals(sumtype)) {
            qfilterList.add(new QFilter("entryentity.productseries", "in", materialList));
        } else if ("D".equals(sumtype)) {
            qfilterList.add(new QFilter("entryentity.productmodel", "in", materialList));
        } else if ("E".equals(sumtype)) {
            qfilterList.add(new QFilter("entryentity.requirematerial", "in", materialList));
        }
        if ("mrp_materialdetail_after".equals(entityname)) {
            qfilterList.add(new QFilter("isrecalc", "=", true));
        }
        DataSet subEntryDataSet = ProjectQueryUtil.querySubEntryDate(qfilterList.toArray(new QFilter[0]), entityname);

        //收集子项物料
        Set<Long> cmaterialSet = new HashSet<>();

        // The scan reads a copy so subEntryDataSet stays available for the later grouping;
        // repeated materials collapse in the set.
        DataSet cmaterialDataSet = subEntryDataSet.copy();
        for (Row row : cmaterialDataSet) {
            cmaterialSet.add(row.getLong("cmaterial"));
        }
        cmaterialDataSet.close();

        // Set iteration order is arbitrary, which only changes which materials fall into which
        // chunk.
        String[] materialIds = new String[cmaterialSet.size()];
        int materialIdLen = 0;
        for (Long id : cmaterialSet) {
            materialIds[materialIdLen] = String.valueOf(id);
            materialIdLen++;
        }

        //redis分片的分片标准
        int chunkSize = 100;
        // Ceiling division: 250 materials give (250 + 99) / 100 = 3 chunks covering 0–99, 100–199
        // and 200–249; no materials give 0 chunks and an empty map.
        int totalChunks = (materialIds.length + chunkSize - 1) / chunkSize;
        //需求来源单据信息(以物料作为key进行分组)
        Map<String, Map<String, List<Map<String, Object>>>> creqsourcebillnoMap = new HashMap<>(200);

        for (int i = 0; i < totalChunks; i++) {
            int start = i * chunkSize;
            int end = Math.min(materialIds.length, start + chunkSize);
            String[] chunk = Arrays.copyOfRange(materialIds, start, end);

            Map<String, Map<String, List<Map<String, Object>>>> creqsourcebillnoMapTemp =
                    dStore.mapMGet("ASSCreateProjectAssshortStep" + lognumber.getLong("id"), chunk);
            //来源单据编码都不存在的值需要过滤掉
            Set<String> creqsourceBillNoSet = new HashSet<>();
            // Each pass rebuilds the set of source bill numbers from a fresh copy of the queried
            // rows, skipping null and empty values.
            DataSet creqsourceBillNoDataSet = subEntryDataSet.copy();
            for (Row row : creqsourceBillNoDataSet) {
                if(row.getString("creqsourcebillno") == null || row.getString("creqsourcebillno").length() <= 0){
                    continue;
                }
                creqsourceBillNoSet.add(row.getString("creqsourcebillno"));
            }
            creqsourceBillNoDataSet.close();

            // Each material's inner map is keyed by source bill number; entries whose key does not
            // occur in the queried rows are deleted through iterator.remove so the walk stays
            // valid, while null material maps are left as they are.
            for(Map.Entry<String, Map<String, List<Map<String, Object>>>> row: creqsourcebillnoMapTemp.entrySet()){
                Map<String, List<Map<String, Object>>> map = row.getValue();
                if(map != null){
                    Iterator<Map.Entry<String, List<Map<String, Object>>>> iterator = map.entrySet().iterator();
                    while(iterator.hasNext()) {
                        Map.Entry<String, List<Map<String, Object>>> next = iterator.next();
                        if(next ==  null || creqsourceBillNoSet.contains(next.getKey())){
                            continue;
                        }
                        iterator.remove();
                    }
                }
            }

            // Merges this chunk's filtered result into the map covering all materials.
            creqsourcebillnoMap.putAll(creqsourcebillnoMapTemp);
        }

        Date date = lognumber.getDate("plandate");
        // The window arguments 18 and 90 must match the fixed month and week column loops in
        // executeSQLNew.
        Map<String, Object> showDateColumnMap = ProjectQueryUtil.getAllShowDateColumns(date, ProjectQueryUtil.KDMONTHCOUNT, ProjectQueryUtil.KDWEEKCOUNT);

        //type要传,用来过滤
        String type = "A,B,C,D,E,F,G";
        //根据汇总项进行字段重排
        DataSet materialDetailSubEntryDataset = getMaterialDetailDataSet(subEntryDataSet,
                sumtype,
                entityname,
                type,
                showDateColumnMap,
                date,
                creqsourcebillnoMap);
        executeSQLNew(
                materialDetailSubEntryDataset,
                lognumber.getLong("id"),
                sumtype,
                entityname,
                date);
        // The original dataset is closed only after the grouped result has been written.
        subEntryDataSet.close();
    }

    private DataSet getMaterialDetailDataSet(DataSet dataset, String sumtype, String entityname, String type, Map<String, Object> showDateColumnMap,
                                             Date date, Map<String, Map<String, List<Map<String, Object>>>> creqsourcebillnoMap) {
        // Keys are cumulative down the hierarchy from requireorg to the level of sumtype, e.g. "B"
        // gives requireorg, productline, productfamily. No cmaterial key is added, so one group
        // covers all components of a hierarchy combination. An unknown sumtype groups by
        // requireorg alone.
        List<String> groupBys = new ArrayList<>(5);
        groupBys.add("requireorg");
        // "A" sits in its own if, outside the else-if chain; because the codes differ, only one
        // branch ever adds keys.
        if ("A".equals(sumtype)) {
            groupBys.add("productline");
        }
        if ("B".equals(sumtype)) {
            groupBys.add("productline");
            groupBys.add("productfamily");
        } else if ("C".equals(sumtype)) {
            groupBys.add("productline");
            groupBys.add("productfamily");
            groupBys.add("productseries");
        } else if ("D".equals(sumtype)) {
            groupBys.add("productline");
            groupBys.add("productfamily");
            groupBys.add("productseries");
            groupBys.add("productmodel");
        } else if ("E".equals(sumtype)) {
            groupBys.add("productline");
            groupBys.add("productfamily");
            groupBys.add("productseries");
            groupBys.add("productmodel");
            groupBys.add("requirematerial");
        }
        // creqsourcebillnoMap is always built in execute, so it reaches the reduce function
        // non-null without a check here.
        dataset = dataset.groupBy(groupBys.toArray(new String[0]))
                .reduceGroup(new MaterialKittingMaterialDetailDataReduceGroupFunction(
                        entityname,
                        sumtype,
                        type,
                        showDateColumnMap,
                        date,
                        creqsourcebillnoMap));
        return dataset;
    }

    /**
     * Slot 12 (fmaterial) takes requirematerial, finventory defaults to zero and
     * fshortagematerial_tag to a single space when absent. The plan date goes to fcreatetime, and
     * slot 0 receives an id only at flush time.
     */
    private void executeSQLNew(DataSet dataSet, Long logid, String sumtype, String entityname, Date date) {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into t_mrp_materialkitting (");
        sql.append("fid,flognumber,frequireorg,fproductline,fproductfamily,");
        sql.append("fproductseries,fproductmodel,fsumtype,fentityname,ftype,fbillstatus,fcreatetime,");
        sql.append("fmaterial,finventory,fshortagematerial_tag,fmonthqtys,fweekqtys) values (");
        sql.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        List<Object[]> list = new ArrayList<>(16);
        DBRoute route = DBRoute.of("scm");
        int size = 17;
        IDataEntityType dt = ORM.create().newDynamicObject("mrp_materialkittingrpt").getDataEntityType();

        // Positions 10–27 are the 18 month values and 28–117 the 90 week values; this offset must
        // match the reduce function's output columns.
        int rowFiledSize = 10;
        int count = 0;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] object = new Object[size];
            object[1] = logid;
            object[2] = row.getLong("requireorg");
            object[3] = row.getLong("productline");
            object[4] = row.getLong("productfamily");
            object[5] = row.getLong("productseries");
            object[6] = row.getLong("productmodel");
            object[7] = sumtype;
            object[8] = entityname;
            object[9] = row.getString("type");
            object[10] = "C";
            object[11] = date;
            object[12] = row.getLong("requirematerial");
            object[13] = row.getBigDecimal("inventory") == null ? BigDecimal.ZERO : row.getBigDecimal("inventory");
            object[14] = row.getString("shortagematerial") == null ? " " : row.getString("shortagematerial");
            /***
             * 此处固定18月90天，后续需要拿函数方法
             */
            List<Object> monthlist = new ArrayList<>(18);
            for (int i = 0; i < 18; i++) {
                // Values are serialized exactly as the row returns them, with no
                // BigDecimal-to-string step; nulls become a space so each array keeps its fixed
                // length.
                monthlist.add(row.get(rowFiledSize + i) == null ? " " : row.get(rowFiledSize + i));
            }
            object[15] = SerializationUtils.toJsonString(monthlist);
            List<Object> weeklist = new ArrayList<>(90);
            for (int i = 0; i < 90; i++) {
                weeklist.add(row.get(rowFiledSize + 18 + i) == null ? " " : row.get(rowFiledSize + 18 + i));
            }
            object[16] = SerializationUtils.toJsonString(weeklist);
            list.add(object);
            // The check comes before count++, so the first batch flushes at 5001 rows and every
            // later batch at 5000.
            if (count == 5000) {
                long[] ids = getIds(dt, list.size());
                for (int i = 0; i < list.size(); i++) {
                    Object[] data = list.get(i);
                    data[0] = ids[i];
                }
                DB.executeBatch(route, sql.toString(), list);
                list.clear();
                count = 0;
            }
            count++;
        }
        // Inserts any remaining rows; an empty result inserts nothing.
        if (!list.isEmpty()) {
            long[] ids = getIds(dt, list.size());
            for (int i = 0; i < list.size(); i++) {
                Object[] data = list.get(i);
                data[0] = ids[i];
            }
            DB.executeBatch(route, sql.toString(), list);
            list.clear();
        }
        dataSet.close();
    }

    /**
     * Returns size long ids from ORM for the mrp_materialkittingrpt entity type, one for each
     * buffered row.
     */
    private long[] getIds(IDataEntityType dt, int size) {
        return ORM.create().genLongIds(dt, size);
    }
}
