/*
 * Builds the material shortage report rows for one batch of component materials and writes them to
 * t_mrp_materialassshorttpl. execute picks the before- or after-recalculation detail entity from
 * the run log. It then loads source-bill data for the materials from the run's Redis store and
 * queries the independent-requirement sub-entries for those materials. getDatas groups the rows by
 * the summary level named in the event and hands each group to
 * MaterialAssShortDateReduceGroupFunction, which lays out 18 month and 90 week quantity columns.
 * executeSQL then streams the result into batched inserts whose ids come from ORM.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.mmc.mrp.report.project.MaterialAssShortDateReduceGroupFunction;
import kd.mmc.mrp.report.project.ProjectQueryUtil;

public class ASSMaterialAssshortResolver implements IEventResolver {

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        KDCloudASSEnv assCtx = (KDCloudASSEnv) ctx;
        DynamicObject lognumber = assCtx.getASSRunLog();
        //前后重算
        String entityname = "mrp_materialdetail_before";
        // On a recalculation run the after-entity is read and the source run log replaces the
        // current one, so the Redis key, the runlog filter, the plan date and flognumber all come
        // from the source run.
        if (lognumber.getBoolean("isrecalc")) {
            entityname = "mrp_materialdetail_after";
            lognumber = assCtx.getSrcRunLog();
        }

        String materialStr = (String) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID);

        // The event parameter is a JSON array of material ids; the same list drives the "in"
        // filter below and, converted to strings, names the Redis fields.
        List<Long> materialList = SerializationUtils.fromJsonStringToList(materialStr, Long.class);

        String[] materialIds = new String[materialList.size()];
        int i = 0;
        for (Long id : materialList) {
            materialIds[i] = String.valueOf(id);
            i++;
        }

        // The Redis hash key is the step name plus the log id, and each requested field is one
        // material id, giving a map from material to its source-bill entries.
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());

        //需求来源单据信息(以物料作为key进行分组)
        Map<String, Map<String, List<Map<String, Object>>>> creqsourcebillnoMap =
                dStore.mapMGet("ASSCreateProjectAssshortStep" + lognumber.getLong("id"), materialIds);

        List<QFilter> qfilterList = new ArrayList<>();
        qfilterList.add(new QFilter("runlog", "=", lognumber.getLong("id")));
        qfilterList.add(new QFilter("entryentity.independrequire", "=", true));
        qfilterList.add(new QFilter("entryentity.subentryentity.cmaterial", "in", materialList));
        // Only the after-entity holds recalculated rows, so the query is narrowed to isrecalc =
        // true.
        if ("mrp_materialdetail_after".equals(entityname)) {
            qfilterList.add(new QFilter("isrecalc", "=", true));
        }
        DataSet subEntryASSData = ProjectQueryUtil.querySubEntryASSMaterialData(qfilterList.toArray(new QFilter[0]), entityname);

        Date date = lognumber.getDate("plandate");
        // The window arguments 18 and 90 must match the fixed month and week column counts read
        // back in executeSQL.
        Map<String, Object> showDateColumnMap = ProjectQueryUtil.getAllShowDateColumns(date, ProjectQueryUtil.KDMONTHCOUNT, ProjectQueryUtil.KDWEEKCOUNT);

        String type = "A,B,C,D,E";
        String sumtype = (String) event.getParam(MultiThreadCacheKey.KEY_SUM_TYPE);
        //根据汇总项进行分组，注意求和字段需进行数据类型的转换
        DataSet dataSet = getDatas(subEntryASSData, sumtype, entityname, type, showDateColumnMap, date, ctx.getMRPContextId(),
                creqsourcebillnoMap);
        // Writes under the id of the log chosen above, so recalculation output is stored against
        // the source run.
        executeSQL(dataSet, lognumber.getLong("id"), sumtype, entityname, date);
    }

    //按照下拉的指定类型对dataset重排
    private DataSet getDatas(DataSet subEntryASSData, String sumtype, String entityname, String type, Map<String, Object> showDateColumnMap,
                                 Date date, String mrpContextId, Map<String, Map<String, List<Map<String, Object>>>> cmaterialCreqsourcebillnoMap) {
        // Grouping keys are cumulative down the product hierarchy: requireorg first, then the
        // levels up to the chosen summary type, and cmaterial always last. For example "C" gives
        // requireorg, productline, productfamily, productseries, cmaterial, while an unrecognized
        // or null sumtype groups by requireorg and cmaterial only.
        List<String> groupBys = new ArrayList<>(5);
        groupBys.add("requireorg");
        // "A" is tested in its own if, outside the else-if chain; because the codes differ, at
        // most one branch adds keys.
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
        groupBys.add("cmaterial");
        // Missing Redis data becomes an empty map so the reduce function always receives a
        // non-null map.
        if(cmaterialCreqsourcebillnoMap == null){
            cmaterialCreqsourcebillnoMap = new HashMap<>(1);
        }
        DataSet dataSet = subEntryASSData.groupBy(groupBys.toArray(new String[0]))
                .reduceGroup(new MaterialAssShortDateReduceGroupFunction(sumtype, type, showDateColumnMap, date, mrpContextId, cmaterialCreqsourcebillnoMap));
        return dataSet;
    }

    /**
     * Builds one 17-parameter insert per grouped row and leaves slot 0 for the id, then flushes in
     * batches and returns the number of rows written. The plan date goes to fcreatetime,
     * requirematerial to fmaterial and stockmaterial to fstockmaterial.
     */
    private int executeSQL(DataSet dataSet, Long logid, String sumtype, String entityname, Date date) {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into t_mrp_materialassshorttpl (");
        sql.append("fid,flognumber,frequireorg,fproductline,fproductfamily,fproductseries,fproductmodel,");
        sql.append("fmaterial,fsumtype,fentityname,ftype,fbillstatus,fcreatetime,fstockmaterial,fshowdata,fmonthqtys,fweekqtys) values (");
        sql.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        List<Object[]> list = new ArrayList<>(16);
        DBRoute route = DBRoute.of("scm");
        int size = 17;
        IDataEntityType dt = ORM.create().newDynamicObject("mrp_materialassshorttpl").getDataEntityType();

        // Row positions from 10 on hold the date columns: 10–27 are the 18 month values and 28–117
        // the 90 week values, so this offset must match the column order the reduce function
        // outputs.
        int rowFiledSize = 10;
        int count = 0;
        int sum = 0;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] object = new Object[size];
            object[1] = logid;
            object[2] = row.getLong("requireorg");
            object[3] = row.getLong("productline");
            object[4] = row.getLong("productfamily");
            object[5] = row.getLong("productseries");
            object[6] = row.getLong("productmodel");
            object[7] = row.getLong("requirematerial");
            object[8] = sumtype;
            object[9] = entityname;
            object[10] = row.getString("type");
            object[11] = "C";
            object[12] = date;
            object[13] = row.getLong("stockmaterial");
            object[14] = row.getString("showdata");
            /***
             * 未规避long类型精度问题一律使用string转bigdecimal
             * 此处固定18月90天，后续需要拿函数方法
             */
            List<Object> monthlist = new ArrayList<>(18);
            for (int i = 0; i < 18; i++) {
                // Empty slots become a single space so the JSON arrays always keep 18 and 90
                // entries, each position lining up with its date column.
                if (row.get(rowFiledSize + i) == null) {
                    monthlist.add(" ");
                } else {
                    BigDecimal monthB = (BigDecimal) row.get(rowFiledSize + i);
                    // Quantities are stored as plain strings without trailing zeros, e.g. 12.500
                    // becomes "12.5" and 1.0E+2 becomes "100", so no scientific notation reaches
                    // the JSON.
                    monthlist.add(monthB.stripTrailingZeros().toPlainString());
                }
            }
            object[15] = SerializationUtils.toJsonString(monthlist);
            List<Object> weeklist = new ArrayList<>(90);
            for (int i = 0; i < 90; i++) {
                if (row.get(rowFiledSize + 18 + i) == null) {
                    weeklist.add(" ");
                } else {
                    BigDecimal weekB = (BigDecimal) row.get(rowFiledSize + 18 + i);
                    weeklist.add(weekB.stripTrailingZeros().toPlainString());
                }
            }
            object[16] = SerializationUtils.toJsonString(weeklist);
            sum++;
            list.add(object);
            // count is checked before it is incremented, so the first flush happens with 5001 rows
            // in the list and each later one with 5000.
            if (count == 5000) {
                // Ids are drawn only at flush time, one per buffered row, and written into slot 0
                // just before the batch runs.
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
        // Inserts the remainder; with no input rows nothing is inserted and 0 is returned.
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
        return sum;
    }

    /**
     * Asks ORM for size new long ids for the given entity type; the callers index the result once
     * per buffered row, so exactly size values are needed.
     */
    private long[] getIds(IDataEntityType dt, int size) {
        return ORM.create().genLongIds(dt, size);
    }
}
