/*
 * Recomputes supply-priority results per entry from subentry rows alone and writes them through
 * ASSRecaculateCPS4OrderResolver.updateDatas. execute loads all subentry rows for the given head
 * and entry ids, drops rows without a subentry id and splits the rest by entryid. For each group,
 * reCalcCps normalizes the rows, takes the rows at the lowest LLC as the top level and sums their
 * quantity. It resolves a top record through findTopJson and builds an ASSSortByLLCObject. A group
 * whose top record cannot be found is logged and skipped.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.util.Tuple;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.integrate.entity.ASSSortByLLCObject;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.ASSCreateMaterialDetailUtil;

/**
 * 从供需明细中提取数据, 按分录重新计算供给优先级
 */
public class ASSRecaculateCPSResolver implements IEventResolver {
    private static final Log logger = LogFactory.getLog(ASSRecaculateCPSResolver.class);

    /**
     * The event needs the same two parameters as the order resolver: a JSON list of entry ids and
     * a numeric head id.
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
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_materialdetail_after", getEntrySql(), filters, null);
        // Rows without a real subentry, with a null or 0 subentryid, are removed before grouping,
        // so an entry with none produces no group.
        DataSet filteredSet = dataSet.filter("subentryid != null and subentryid != 0");
        // Each resulting dataset holds the rows of one entry and is recalculated independently.
        DataSet[] dataSetArr = filteredSet.splitByGroup(new String[] {"entryid"});
        List<ASSSortByLLCObject> dataList = new ArrayList<>(dataSetArr.length);
        try {
            for (DataSet cDataSet: dataSetArr) {
                ASSSortByLLCObject data = reCalcCps(ctx, cDataSet);
                // A null result means no top record was found. That entry is left out of the update.
                if (data != null)
                    dataList.add(data);
            }
        } finally {
            for (DataSet cDataSet: dataSetArr)
                cDataSet.close();
            filteredSet.close();
            dataSet.close();
        }
        ASSRecaculateCPS4OrderResolver.updateDatas(dataList, headId);
    }

    /**
     * Copies the rows to JSON, fills in a missing LLC and sets isshortage, then picks the minimum
     * LLC. Rows at that LLC become topList and all others become children.
     */
    private ASSSortByLLCObject reCalcCps(IMRPEnvProvider ctx, DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        List<JSONObject> list = new ArrayList<>(16);
        for (Row row: dataSet) {
            JSONObject json = new JSONObject();
            for (Field f: fields)
                json.put(f.getName(), row.get(f.getName()));
            // A blank LLC becomes "9999", so Integer.parseInt below gets a number and such rows
            // rank as the deepest level.
            if (StringUtils.isBlank(json.get("cllc")))
                json.put("cllc", "9999");
            String supplyType = json.getString("csupplytype");
            if (ResManager.loadKDString("新建计划订单", "ASSRecaculateCPSResolver_0",
                    "mmc-mrp-mservice-calcnode", new Object[0]).equals(supplyType)
                    || ResManager.loadKDString("新建协同计划单", "ASSRecaculateCPSResolver_1",
                    "mmc-mrp-mservice-calcnode", new Object[0]).equals(supplyType)
                    || StringUtils.isBlank(supplyType)) {
                json.put("isshortage", "A");
            }else {
                json.put("isshortage", null);
            }
            json.put("cisshortage", null);
            list.add(json);
        }
        // The minimum LLC is found by numeric comparison. For cllc values "2", "0" and "9999" it
        // ends as "0".
        String minLlc = null;
        for (JSONObject data: list) {
            String llc = data.getString("cllc");
            if (minLlc == null)
                minLlc = llc;
            else if (StringUtils.isBlank(llc)) {
                minLlc = llc;
                break;
            } else if (Integer.parseInt(minLlc) > Integer.parseInt(llc))
                minLlc = llc;
        }
        BigDecimal topQty = BigDecimal.ZERO;
        JSONArray topList = new JSONArray();
        List<JSONObject> childrenList = new ArrayList<>(8);

        // 按最小 LLC 拆分顶层记录与下层记录
        for (JSONObject data: list) {
            // Rows are matched by string equality with minLlc, so "0" and "00" would count as
            // different levels.
            String llc = data.getString("cllc") == null ? "" : data.getString("cllc");
            if (llc.equals(minLlc)) {
                topList.add(data);
                // 非协同计划订单且 isshortage 不为空时累计需求数量
                String supplyTypeF7 = data.getString("csupplytypef7");
                if (!"mrp_collaborativeorder".equals(supplyTypeF7)
                        && data.get("isshortage") != null) {
                    // Example: top rows with quantities 10 (isshortage "A", ordinary type), 5
                    // (mrp_collaborativeorder) and 3 (isshortage null) give a topQty of 10.
                    topQty = topQty.add(data.getBigDecimal("crequireqty"));
                }
            } else
                childrenList.add(data);
        }
        // findTopJson picks from topList. Its two items go to the constructor below as the top
        // record and the second argument.
        Tuple<JSONObject, String> topJsonInfo = ASSCreateMaterialDetailUtil.findTopJson(topList);
        // Logs the run number, entry id and topList size, then returns null so execute skips the
        // entry instead of failing the whole head.
        if (topJsonInfo == null) {
            String entryId = list.isEmpty() ? "" : list.get(0).getString("entryid");
            logger.error("{}-{}-recalc-未找到topJson，topList.size:{}",
                    ctx.getRunLogNumber(), entryId, topList.size());
            return null;
        }

        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        KDCloudASSEnv assCtx = (KDCloudASSEnv) ctx;

        // Unlike the order resolver, this passes the top list, the summed topQty and false for the
        // seventh argument, and it does not call allocationQty.
        return new ASSSortByLLCObject(
                dStore,
                topJsonInfo.item1,
                topJsonInfo.item2,
                topList,
                topQty,
                childrenList,
                false,
                assCtx.isKeyPart(),
                false);
    }



    /**
     * Selects one row per subentry, with entryid for the split and subentryid for the filter and
     * the update key.
     */
    private String getEntrySql() {
        StringBuilder sql = new StringBuilder();
        sql.append("entryentity.subentryentity.cmaterial cmaterial,entryentity.subentryentity.cleadtime cleadtime,");
        sql.append("entryentity.subentryentity.crequiredate crequiredate,entryentity.subentryentity.crequireqty crequireqty,");
        sql.append("entryentity.subentryentity.csupplydate csupplydate,entryentity.subentryentity.csupplyqty csupplyqty,");
        sql.append("entryentity.subentryentity.csupplytype csupplytype,entryentity.subentryentity.csupplytypef7 csupplytypef7,");

        sql.append("entryentity.subentryentity.cbillid billid,entryentity.subentryentity.cbillentryid billentryid,");
        sql.append("entryentity.subentryentity.csupplybillid supplybillid,entryentity.subentryentity.csupplybillentryid supplybillentryid,");
        sql.append("entryentity.subentryentity.creplacedata creplacedata,entryentity.subentryentity.cllc cllc,");
        sql.append("entryentity.subentryentity.cbomid cbomid,entryentity.subentryentity.cparentbomid cparentbomid,");
        sql.append("entryentity.reqsourcebillno reqsourcebillno,entryentity.subentryentity.cusage cusage,");
        sql.append("entryentity.subentryentity.cisshortage cisshortage, entryentity.subentryentity.crequirebilltypef7 demandbillf7,");
        sql.append("entryentity.subentryentity.ptodependsourceno ptodependsourceno, entryentity.subentryentity.dependsourceno dependsourceno,");
        sql.append("entryentity.subentryentity.creplacepriority creplacepriority, entryentity.subentryentity.ciskeypart ciskeypart,");
        sql.append("entryentity.id entryid,entryentity.subentryentity.id subentryid");
        return sql.toString();
    }
}
