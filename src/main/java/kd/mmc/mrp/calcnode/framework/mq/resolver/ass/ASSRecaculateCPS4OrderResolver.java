/*
 * Recomputes supply-priority results for selected entries of one material-detail head and writes
 * them back to the entry and subentry tables. execute reads the head id and a JSON list of entry
 * ids from the event and loads entry rows and subentry rows with the same filter pair. caculateCPS
 * turns each entry and its subentries into JSON and builds one ASSSortByLLCObject per entry that
 * has subentries, then allocates quantities from the entry's requireArray. updateDatas writes the
 * results in batches under a sharding hint for the head. ASSRecaculateCPSResolver also calls
 * updateDatas.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.integrate.entity.ASSSortByLLCObject;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.ASSCreateMaterialDetailUtil;
import kd.mmc.mrp.utils.ASSSubEntrySortUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 按订单分录重新计算供需明细的供给优先级, 并回写分录和子分录
 */
public class ASSRecaculateCPS4OrderResolver implements IEventResolver{

    /**
     * The event must carry both KEY_MATERIAL_ID, a JSON array of entry ids, and KEY_PO_HEAD_ID, a
     * long head id as text. Long.parseLong throws on a malformed head id before any query runs.
     */
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        String entryIdStr = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
        List<Long> entryIdList = SerializationUtils.fromJsonStringToList(entryIdStr, Long.class);

        String headIdStr = event.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID).toString();
        long headId = Long.parseLong(headIdStr);

        QFilter[] filters = new QFilter[] {
            new QFilter("id", "=", headId),
            new QFilter("entryentity.id", "in", entryIdList)
        };
        // Both queries use the same filters, so entry rows and subentry rows cover the same head
        // and entry set and can be matched later by entryid.
        try (DataSet entryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_materialdetail_after", getEntrySql(), filters, null);
            DataSet subEntryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_materialdetail_after", getSubEntrySql(), filters, null);
            // Rows whose subentryid is null or 0 are dropped, so each child built later stands for a
            // real subentry row that the update can target.
            DataSet filteredDataSet = subEntryDataSet.filter("subentryid != null and subentryid != 0")) {
            List<ASSSortByLLCObject> datas = caculateCPS(ctx, entryDataSet, filteredDataSet);
            updateDatas(datas, headId);
        }
    }

    /**
     * Each entry and subentry row is copied into a JSONObject keyed by the query aliases.
     * Subentries are grouped by entryid, and each entry is paired with its group. The result holds
     * only entries that have at least one subentry, in entry-dataset order.
     */
    private List<ASSSortByLLCObject> caculateCPS(IMRPEnvProvider ctx, DataSet entryDataSet, DataSet subEntryDataSet) {
        Field[] fields = entryDataSet.getRowMeta().getFields();
        List<JSONObject> list = new ArrayList<>(16);
        for (Row row: entryDataSet) {
            JSONObject json = new JSONObject();
            for (Field f: fields) {
                // supplydetail_tag is left out of the copy because it is parsed into requireArray
                // below rather than kept as a raw string.
                if (!"supplydetail_tag".equals(f.getName()))
                    json.put(f.getName(), row.get(f.getName()));
            }
            // requireArray defaults to an empty array, so allocationQty always gets an array.
            // cparentbomid is set to the empty string, which becomes topBomId below.
            json.put("requireArray", new JSONArray());
            json.put("cparentbomid", "");
            if (StringUtils.isNotEmpty(row.getString("supplydetail_tag")))
                json.put("requireArray", JSONArray.parseArray(row.getString("supplydetail_tag")));
            list.add(json);
        }

        //按分录ID归集子分录
        Map<String, List<JSONObject>> map = new HashMap<>(16);
        // The subentry dataset has its own columns, so the field list is read again before the
        // copy loop.
        fields = subEntryDataSet.getRowMeta().getFields();

        for (Row row: subEntryDataSet) {
            JSONObject json = new JSONObject();
            for (Field f: fields)
                json.put(f.getName(), row.get(f.getName()));
            // 新建计划订单、新建协同计划单或无供给类型时 isshortage 置为 "A", 其余置空
            String supplyType = json.getString("csupplytype");
            // The labels come from ResManager, so a match needs csupplytype to hold the same text
            // as the loaded resource. Any other non-blank type gets a null isshortage.
            if (ResManager.loadKDString("新建计划订单", "ASSRecaculateCPS4OrderResolver_0",
                    "mmc-mrp-mservice-calcnode", new Object[0]).equals(supplyType)
                    || ResManager.loadKDString("新建协同计划单", "ASSRecaculateCPS4OrderResolver_1",
                    "mmc-mrp-mservice-calcnode", new Object[0]).equals(supplyType)
                    || StringUtils.isBlank(supplyType)) {
                json.put("isshortage", "A");
            }else {
                json.put("isshortage", null);
            }
            // Any cisshortage value read from the database is discarded, so the recalculation
            // starts without it.
            json.put("cisshortage", null);
            String entryId = row.getString("entryid");
            // The key is entryid as a string, which must match order.getString("entryid") in the
            // lookup below.
            map.computeIfAbsent(entryId, k -> new ArrayList<>()).add(json);
        }

        List<ASSSortByLLCObject> datas = new ArrayList<>(16);
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        KDCloudASSEnv assCtx = (KDCloudASSEnv) ctx;
        boolean isKeyPart = assCtx.isKeyPart();
        for (JSONObject order: list) {
            // An entry with no subentry group gets no object and is therefore never updated.
            List<JSONObject> childList = map.get(order.getString("entryid"));
            if (childList == null)
                continue;
            String topBomId = MRPUtil.convert(order.getString("cparentbomid"), "");
            ASSSortByLLCObject assSortByLLCObject = new ASSSortByLLCObject(
                    dStore,
                    order,
                    topBomId,
                    new JSONArray(),
                    order.getBigDecimal("crequireqty"),
                    childList,
                    true,
                    isKeyPart,
                    false);

            //按 requireArray 分配数量
            ASSCreateMaterialDetailUtil.allocationQty(dStore, order.getJSONArray("requireArray"), assSortByLLCObject.getEntry());
            // Allocation runs on the object's entry before the object is collected, so
            // updateDatasImpl reads the allocated values from getEntry.
            datas.add(assSortByLLCObject);
        }

        return datas;
    }

    /**
     * Package-private and static so that both resolvers share one write path. All entries in datas
     * are expected to belong to headId, because the hint routes by that fid.
     */
    static void updateDatas(List<ASSSortByLLCObject> datas, long headId) {

        // try-with-resources limits the fid = headId hint on t_mrp_materialdetailaf to the writes
        // in updateDatasImpl and closes it even when a batch throws.
        try (ShardingHintContext hintCtx = ShardingHintContext.createAndSet("t_mrp_materialdetailaf",
                new HintCondition[] {
                        new HintCondition("fid", FilterType.eq, headId)
                })) {
            updateDatasImpl(datas);
        }
    }

    /** 分批回写分录和子分录的供给优先级结果。
     *
     * @param datas 待回写的数据
     */
    private static void updateDatasImpl(List<ASSSortByLLCObject> datas) {
        // The placeholder order must match entryObject indexes 0–7. fentryid comes last as the
        // WHERE key. The subentry SQL likewise ends with fdetailid at index 8.
        String entrySql = "update t_mrp_materialdetailafe " +
            "set freinvcpsqty = ?, freonwaycpsqty = ?,frecpsqty = ?,frecpsdate = ?," +
            "finvcpsqty2 = ?,fonwaycpsqty2 = ?,ftotalcpsqty2 = ? where fentryid = ?";
        String subEntrySql = "update t_mrp_materialdetailafse " +
            "set fcrecpsdate = ?, fcrecpsqty = ?, fcreshortageqty = ?, fcrerequirecpsqty = ?, fpcpsdate = ?," +
            " fpcpscalc = ?, fseq = ?, fclevel = ? where fdetailid = ?";

        List<Object[]> updateEntryList = new ArrayList<>(16);
        List<Object[]> updateSubEntryList = new ArrayList<>(16);
        DBRoute route = DBRoute.of("scm");

        // 分批次进行更新
        // 批次大小
        int batchSize = 5000;
        int entryCount = 0;
        int subEntryCount = 0;
        for (ASSSortByLLCObject data: datas) {

            Object[] entryObject = new Object[8];

            JSONObject entry = data.getEntry();
            entryObject[0] = MRPUtil.convert(entry.getBigDecimal("invcpsqty"), BigDecimal.ZERO);
            entryObject[1] = MRPUtil.convert(entry.getBigDecimal("onwaycpsqty"), BigDecimal.ZERO);
            entryObject[2] = MRPUtil.convert(entry.getBigDecimal("totalcpsqty"), BigDecimal.ZERO);
            // A null date stays null and writes NULL. A non-null date is converted to a Timestamp
            // for JDBC. Missing quantities are written as zero.
            entryObject[3] = entry.getDate("cpsdate") == null ? null : new Timestamp(entry.getDate("cpsdate").getTime());
            entryObject[4] = MRPUtil.convert(entry.getBigDecimal("invcpsqty1"), BigDecimal.ZERO);
            entryObject[5] = MRPUtil.convert(entry.getBigDecimal("onwaycpsqty1"), BigDecimal.ZERO);
            entryObject[6] = MRPUtil.convert(entry.getBigDecimal("totalcpsqty1"), BigDecimal.ZERO);
            entryObject[7] = MRPUtil.convert(entry.getBigDecimal("entryid"), 0L); // 更新的Where条件
            updateEntryList.add(entryObject);
            entryCount++;
            // When the counter reaches 5000, the batch is executed and cleared, and the counter
            // resets. For 12,000 entries this gives two batches of 5000 in the loop and 2000 in
            // the final flush.
            if (entryCount == batchSize) {
                DB.executeBatch(route, entrySql, updateEntryList);
                updateEntryList.clear();
                entryCount = 0;
            }
            List<JSONObject> subEntryList = data.getSubEntrys();

            // 排序
            ASSSubEntrySortUtil.sort(subEntryList);

            Object[] subEntryObject;
            for (int i = 0; i < subEntryList.size(); i++) {
                JSONObject subEntry = subEntryList.get(i);
                subEntryObject = new Object[9];
                subEntryObject[0] = subEntry.getDate("ccpsdate") == null ? null : new Timestamp(subEntry.getDate("ccpsdate").getTime());
                subEntryObject[1] = MRPUtil.convert(subEntry.getBigDecimal("ccpsqty"), BigDecimal.ZERO);
                subEntryObject[2] = MRPUtil.convert(subEntry.getBigDecimal("cshortageqty"), BigDecimal.ZERO);
                subEntryObject[3] = MRPUtil.convert(subEntry.getBigDecimal("crequirecpsqty"), BigDecimal.ZERO);
                subEntryObject[4] = subEntry.getDate("pcpsdate") == null ? null : new Timestamp(subEntry.getDate("pcpsdate").getTime());
                subEntryObject[5] = MRPUtil.convert(subEntry.getBoolean("pcpscalc"), false);
                // fseq restarts at 0 for every entry, so subentries of different entries can share
                // the same sequence numbers.
                subEntryObject[6] = i; // fseq 取排序后的顺序
                subEntryObject[7] = MRPUtil.convert(subEntry.getString("clevel"), "");
                subEntryObject[8] = MRPUtil.convert(subEntry.getBigDecimal("subentryid"), 0L); //更新的Where条件
                updateSubEntryList.add(subEntryObject);
                subEntryCount++;
                // The subentry counter runs across all entries, so one batch may mix subentries
                // from several entries.
                if (subEntryCount == batchSize) {
                    DB.executeBatch(route, subEntrySql, updateSubEntryList);
                    updateSubEntryList.clear();
                    subEntryCount = 0;
                }
            }
        }

        // These flushes write the leftovers below 5000. They are skipped when a list is empty, for
        // example when the count was an exact multiple of the batch size.
        if (!updateEntryList.isEmpty()) {
            DB.executeBatch(route, entrySql, updateEntryList);
            updateEntryList.clear();
        }

        if (!updateSubEntryList.isEmpty()) {
            DB.executeBatch(route, subEntrySql, updateSubEntryList);
            updateSubEntryList.clear();
        }
    }

    /**
     * The aliases become the JSON keys in caculateCPS. entryid joins entries to subentry groups,
     * and supplydetail_tag feeds requireArray.
     */
    private String getEntrySql() {
        StringBuilder sql = new StringBuilder();
        sql.append("entryentity.id entryid,entryentity.llc cllc,");
        sql.append("entryentity.requirematerial cmaterial,entryentity.requireqty crequireqty,");
        sql.append("entryentity.requiredate crequiredate,entryentity.billid billid,");
        sql.append("entryentity.billentryid billentryid,entryentity.supplydetail_tag supplydetail_tag,");
        sql.append("entryentity.leadtime cleadtime");
        return sql.toString();
    }

    /**
     * Returns one row per subentry. entryid is used for grouping, subentryid for the filter and
     * the update key, and csupplytype for the isshortage rule.
     */
    private String getSubEntrySql() {
        StringBuilder sql = new StringBuilder();
        sql.append("entryentity.id entryid,entryentity.subentryentity.id subentryid,");
        sql.append("entryentity.subentryentity.cllc cllc,entryentity.subentryentity.crequiredate crequiredate,");
        sql.append("entryentity.subentryentity.crequireqty crequireqty,entryentity.subentryentity.csupplydate csupplydate,");
        sql.append("entryentity.subentryentity.csupplyqty csupplyqty,entryentity.subentryentity.csupplytypef7 csupplytypef7,");
        sql.append("entryentity.subentryentity.creplacedata creplacedata,entryentity.subentryentity.cbomid cbomid,");
        sql.append("entryentity.subentryentity.cparentbomid cparentbomid,entryentity.subentryentity.cusage cusage,");

        sql.append("entryentity.subentryentity.cbillid billid,entryentity.subentryentity.cbillentryid billentryid,");
        sql.append("entryentity.subentryentity.csupplybillid supplybillid,entryentity.subentryentity.csupplybillentryid supplybillentryid,");
        sql.append("entryentity.subentryentity.cmaterial cmaterial,entryentity.reqsourcebillno reqsourcebillno,");
        sql.append("entryentity.subentryentity.cisshortage cisshortage,entryentity.subentryentity.cleadtime cleadtime,");
        sql.append("entryentity.subentryentity.csupplytype csupplytype, entryentity.subentryentity.ciskeypart ciskeypart,");
        sql.append("entryentity.subentryentity.ptodependsourceno ptodependsourceno, entryentity.subentryentity.dependsourceno dependsourceno,");
        sql.append("entryentity.subentryentity.creplacepriority creplacepriority, entryentity.subentryentity.crequirebilltypef7 demandbillf7");

        return sql.toString();
    }
}
