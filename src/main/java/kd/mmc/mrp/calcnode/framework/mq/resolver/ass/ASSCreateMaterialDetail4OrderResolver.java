/*
 * Builds allocation detail for distribution orders in one MRP event, for a batch of supply IDs. It
 * loads stocking detail rows and order rows from the run's calculation detail entity and groups
 * the detail rows. Each order is linked to the group that shares its key, then turned into one
 * allocation object, and the whole batch is saved through the shared utility. Orders with no
 * linked rows are dropped, and their requirement quantities and dates go to the per-context Redis
 * store. execute must set ctx and extPlugin first, because every private method reads them.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.integrate.entity.ASSSortByLLCObject;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.mservice.algorithm.IASSCreateMaterialDetailExt;
import kd.mmc.mrp.utils.ASSCreateMaterialDetailUtil;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class ASSCreateMaterialDetail4OrderResolver implements IEventResolver {

    /**
     * Set at the start of each execute call; supplies the run log number, the MRP context ID and
     * the config values that every query and cache access below depends on.
     */
    private IMRPEnvProvider ctx;
    /**
     * Extension proxy looked up on every execute call; it is passed to the utility calls and asked
     * for extra query columns in both field lists.
     */
    private IASSCreateMaterialDetailExt extPlugin;

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        this.ctx = ctx;
        // Resolved before any query because getStockFields and getOrderFields pass it to
        // extQueryMrpDetailFields.
        extPlugin = ExtPluginUtil.getProxyPlugin(null,
                IASSCreateMaterialDetailExt.class, "MRP_ASS_CREATE_MATERAIL_DETAIL_EXT", null);
        // The raw JSON string is kept as well as the parsed list because it later becomes the
        // field key of the childReqSrcNo Redis map.
        String supplyIdStr = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
        List<String> supplyIdList = SerializationUtils.fromJsonStringToList(supplyIdStr, String.class);
        // Head ID that saveDetail receives together with the calculated rows.
        Long pk = Long.valueOf(event.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID).toString());

        // 获取明细还是下达明细
        String entity = "mrp_calcdetail";
        // Defaults for a plain MRP environment; a KDCloudASSEnv replaces the entity, key-part flag
        // and material group standard with its own settings.
        boolean isKeyPart = false;
        long materialGroupStandard = 730148448254487552L;
        if (ctx instanceof KDCloudASSEnv) {
            KDCloudASSEnv env = (KDCloudASSEnv) ctx;
            entity = "mrp_assdetail";
            isKeyPart = env.isKeyPart();
            materialGroupStandard = env.getMaterialGroup();
        }
        // 获取分销待补货明细数据
        Set<String> stockChildReqSrcNos = new HashSet<>(16);
        // Returns detail rows grouped by a key of inner supply ID plus adjust source bill number,
        // and fills stockChildReqSrcNos as a side effect.
        Map<String, JSONArray> stockData = getStockData(entity, supplyIdList, stockChildReqSrcNos);
        List<JSONObject> stockList = new ArrayList<>();
        // The grouped arrays are flattened so the top info and material group fillers can run over
        // every detail row once.
        stockData.values().forEach(v -> stockList.addAll(v.toJavaList(JSONObject.class)));
        ASSCreateMaterialDetailUtil.fillTopInfo(stockList, ctx, extPlugin);
        ASSCreateMaterialDetailUtil.fillMaterialGroup(stockList, materialGroupStandard);
        // 获取待计算分销订单
        Map<String, JSONObject> orderData = getOrderData(supplyIdList, entity);
        // Must run before buildOrderJson and calculateOrderData: it attaches entrydatas and
        // removes every order left without detail rows, so only linked orders are calculated.
        buildOrderAndStockRelation(orderData, stockData);
        List<JSONObject> datas = new ArrayList<>(orderData.size());
        // buildOrderJson changes the order objects in place and returns the same collection.
        datas.addAll(buildOrderJson(orderData.values()));

        List<ASSSortByLLCObject> dataList = new ArrayList<>(16);
        // Every order reaching here carries entrydatas, because buildOrderAndStockRelation removed
        // the others; calculateOrderData relies on that when it reads the array.
        dataList.addAll(calculateOrderData(datas, isKeyPart));
        ASSCreateMaterialDetailUtil.saveDetail(ctx, dataList, pk, extPlugin);

        // 缓存无内部供应ID的明细的需求来源单号
        if (!stockChildReqSrcNos.isEmpty()) {
            MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
            dStore.mapSet("childReqSrcNo", supplyIdStr, stockChildReqSrcNos);
        }
    }

    // 返回的是分销独立分配数据
    private List<ASSSortByLLCObject> calculateOrderData(List<JSONObject> list, boolean isKeyPart) {
        // Produces one ASSSortByLLCObject per order; all of them share the context's Redis store
        // and the same key-part settings.
        List<ASSSortByLLCObject> returnDatas = new ArrayList<>(16);
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());

        // The config value is cast and unboxed, so this item has to be configured as a Boolean.
        boolean outputKeyPartOnly = ((Boolean) ctx.getCfgValue(EnvCfgItem.KEY_COMPONENTS_OUT_PUT));
        for (JSONObject order : list) {
            JSONArray stockArray = order.getJSONArray("entrydatas");
            // The detail rows are taken off the order and handed to the constructor as a separate
            // list, so the order JSON passed alongside no longer carries them.
            order.remove("entrydatas");
            JSONArray topList = order.getJSONArray("topList");
            List<JSONObject> javaList = stockArray.toJavaList(JSONObject.class);
            String topBomId = MRPUtil.convert(order.getString("cparentbomid"), "");
            ASSSortByLLCObject assSortByLLCObject = new ASSSortByLLCObject(dStore, order, topBomId, topList,
                    order.getBigDecimal("crequireqty"), javaList, true, isKeyPart, outputKeyPartOnly);
            // Spreads quantity against the requirement rows that getOrderData gathered for this
            // order.
            ASSCreateMaterialDetailUtil.allocationQty(dStore, order.getJSONArray("requireArray"),
                    assSortByLLCObject.getEntry());
            // 分销订单做上标记
            assSortByLLCObject.getEntry().put("isspecial", Boolean.TRUE);
            returnDatas.add(assSortByLLCObject);
        }
        return returnDatas;
    }

    // 构造需求数据
    private Collection<JSONObject> buildOrderJson(Collection<JSONObject> collection) {
        // Each order starts with an empty topList, and its topQty equals its total required
        // quantity; for example, rows of 30 and 20 merged in getOrderData give crequireqty 50 and
        // topQty 50.
        for (JSONObject order : collection) {
            order.put("topList", new ArrayList<>(0));
            order.put("topQty", order.getBigDecimal("crequireqty"));
        }
        return collection;
    }

    // 将分销明细与分销订单信息关联，未关联上的订单从结果中移除
    private void buildOrderAndStockRelation(Map<String, JSONObject> orderDatas,
                                            Map<String, JSONArray> stockDatas) {
        // First pass: each detail group whose key matches an order key is attached to that order
        // as entrydatas. Every row in the group takes the order's reqsourcebillno, and the group
        // is removed from stockDatas, so only unmatched groups remain there.
        Iterator<Map.Entry<String, JSONArray>> iterator = stockDatas.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JSONArray> entry = iterator.next();
            if (orderDatas.get(entry.getKey()) != null) {
                JSONObject json = orderDatas.get(entry.getKey());
                String reqSourceBillNo = json.getString("reqsourcebillno");
                JSONArray stockArr = entry.getValue();
                for (int i = 0; i < stockArr.size(); i++) {
                    JSONObject stockJson = stockArr.getJSONObject(i);
                    stockJson.put("reqsourcebillno", reqSourceBillNo);
                }
                // The order holds the same JSONArray as the group, so the reqsourcebillno values
                // written above are the ones it carries.
                json.put("entrydatas", stockArr);
                iterator.remove();
            }
        }

        // 缓存未关联明细的订单所对应需求的数量与日期
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        Map<String, Object[]> qtyMap = new HashMap<>(orderDatas.size());
        // Second pass: orders that received no detail group are recorded for the cache and
        // removed.
        Iterator<Map.Entry<String, JSONObject>> iterator2 = orderDatas.entrySet().iterator();
        while (iterator2.hasNext()) {
            Map.Entry<String, JSONObject> next = iterator2.next();
            JSONObject json = next.getValue();
            if (json.getJSONArray("entrydatas") == null) {
                String materialId = json.getString("cmaterial");
                String supplyId = json.getString("billid");
                String supplyEntryId = json.getString("billentryid");
                // Every order has a requireArray, since getOrderData creates it, though it may be
                // empty and then adds nothing.
                JSONArray requireArray = json.getJSONArray("requireArray");
                for (int i = 0; i < requireArray.size(); i++) {
                    JSONObject stockJson = requireArray.getJSONObject(i);
                    String requireId = stockJson.getString("billid");
                    String requireEntryId = stockJson.getString("billentryid");
                    BigDecimal demandQty = stockJson.getBigDecimal("demandqty");
                    Date demandDate = stockJson.getDate("demanddate");
                    Date cRequireDate = json.getDate("crequiredate");
                    // The compensating quantity stays zero unless both dates exist and the demand
                    // date is on or after the order's required date. Example: demand on the 10th
                    // against a required date of the 8th keeps the full demand quantity; demand on
                    // the 5th gives zero.
                    BigDecimal requireCpsQty = BigDecimal.ZERO;
                    if (demandDate != null && cRequireDate != null && !demandDate.before(cRequireDate)) {
                        requireCpsQty = demandQty;
                    }
                    String key = String.format("", materialId, supplyId, supplyEntryId, requireId,
                            requireEntryId);
                    // Each cached value holds the demand quantity, the order's required date and
                    // the compensating quantity, one entry per requirement row.
                    Object[] arr = new Object[]{demandQty, cRequireDate, requireCpsQty};
                    qtyMap.put(key, arr);
                }
                // Removing the order here keeps it out of buildOrderJson and calculateOrderData in
                // execute.
                iterator2.remove();
            }
        }
        // All entries are written in one mapMSet call, which is skipped when no order was
        // unlinked.
        if (!qtyMap.isEmpty()) {
            dStore.mapMSet("order_cps_qty", qtyMap);
        }
    }

    // 获取分销待补货明细
    private Map<String, JSONArray> getStockData(String entity, List<String> supplyIdList,
                                                Set<String> stockChildReqSrcNos) {
        // Works in two queries. The first finds the requirement source bill numbers of the run's
        // rows whose inner supply ID is in the batch and whose orgs are both set. The second loads
        // full rows for all of those bill numbers, so it also picks up rows of the same source
        // bill with a different or blank inner supply ID.
        Map<String, JSONArray> map = new HashMap<>(16);
        QFilter qf1 = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
        QFilter qf2 = new QFilter("entryentity.innersupplyid", "", supplyIdList);
        QFilter qf3 = new QFilter("entryentity.requireorg", "!=", 0L);
        QFilter qf4 = new QFilter("entryentity.supplyorg", "!=", 0L);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                "entryentity.reqsourcebillno reqsourcebillno",
                new QFilter[]{qf1, qf2, qf3, qf4}, null);
        Set<String> reqSourceBillNoSet = new HashSet<>(16);
        for (Row row : dataSet) {
            String reqSourceBillNo = row.getString("reqsourcebillno");
            reqSourceBillNoSet.add(reqSourceBillNo);
        }

        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        // Read once from the context store and passed to calcAuxPropertyAffectPlan for every row.
        Set<Long> affectPlanMaterials = (Set<Long>) dStore.get("affect_plan_materials");
        QFilter qf5 = new QFilter("entryentity.reqsourcebillno", "",
                reqSourceBillNoSet);
        // Reuses the run-log and org filters but swaps the supply ID filter for the bill number
        // filter.
        dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, String.join(",", getStockFields()),
                new QFilter[]{qf1, qf3, qf4, qf5}, null);
        // Copying by row metadata puts every selected column into the JSON under its alias,
        // extension columns included.
        Field[] fields = dataSet.getRowMeta().getFields();

        List<JSONObject> jsonList = new ArrayList<>();
        Map<String, JSONObject> collJsonMap = new HashMap<>(16);
        // 用于记录LLC最小的内部供应ID
        Map<String, String> llcMap = new HashMap<>(reqSourceBillNoSet.size());
        Map<String, String[]> innerSupIdAndAdjSrcMap = new HashMap<>(reqSourceBillNoSet.size());
        for (Row row : dataSet) {
            JSONObject json = new JSONObject();
            for (Field field : fields) {
                json.put(field.getName(), row.get(field.getName()));
            }
            // 重新计算独立需求标识
            ASSCreateMaterialDetailUtil.reCalcIndependRequire(json);
            // 调整供应信息
            ASSCreateMaterialDetailUtil.adjustSupply(ctx, json);
            // 调整供应日期
            ASSCreateMaterialDetailUtil.adjustSupplyDate(json);
            ASSCreateMaterialDetailUtil.calcPurShortage(json);
            ASSCreateMaterialDetailUtil.calcAuxPropertyAffectPlan(json, affectPlanMaterials);
            jsonList.add(json);
            // 记录无内部供应ID的明细的需求来源单号
            String innerSupplyId = json.getString("innersupplyid");
            // A blank or zero inner supply ID both count as none; the row's source bill number is
            // then reported back to execute.
            if (StringUtils.isBlank(innerSupplyId) || "0".equals(innerSupplyId)) {
                stockChildReqSrcNos.add(row.getString("reqsourcebillno"));
            }

            // 优先使用供应来源实体，否则取供应单据类型
            String supplySourceEntity = json.getString("csupplysourceentity");
            String supplyTypeF7 = json.getString("csupplytypef7");
            // Rows whose supply is a collaborative order are indexed by supply bill ID, so the
            // demand rows of that order can be regrouped in the second pass.
            String supplyType = StringUtils.isNotBlank(supplySourceEntity) ? supplySourceEntity : supplyTypeF7;
            if ("mrp_collaborativeorder".equals(supplyType)) {
                String supplyBillId = json.getString("supplybillid");
                collJsonMap.put(supplyBillId, json);
            }

            String reqSourceBillNo = json.getString("reqsourcebillno");
            String llc = json.getString("");
            llc = StringUtils.isBlank(llc) ? "9999" : llc;
            String adjustSourceBillNo = json.getString("adjustsourcebillno");
            String mapKey = reqSourceBillNo + "" + adjustSourceBillNo;
            // For each source bill and adjust bill pair, the pair's inner supply ID and adjust
            // bill come from the row with the smallest LLC. On a tie, the stored choice is
            // replaced only when it has no inner supply ID. Example: rows with LLC 2 and ID A,
            // then 1 and blank, then 1 and ID B end on ID B.
            if (!llcMap.containsKey(mapKey)) {
                llcMap.put(mapKey, llc);
                innerSupIdAndAdjSrcMap.put(mapKey, new String[]{innerSupplyId, adjustSourceBillNo});
            } else {
                String minLlc = llcMap.get(mapKey);
                // Integer.parseInt throws NumberFormatException when an LLC value is not numeric.
                if (Integer.parseInt(llc) < Integer.parseInt(minLlc)) {
                    llcMap.put(mapKey, llc);
                    innerSupIdAndAdjSrcMap.put(mapKey, new String[]{innerSupplyId, adjustSourceBillNo});
                } else if (Integer.parseInt(llc) == Integer.parseInt(minLlc)) {
                    String[] arr = innerSupIdAndAdjSrcMap.get(mapKey);
                    if (StringUtils.isBlank(arr[0]) || "0".equals(arr[0])) {
                        llcMap.put(mapKey, llc);
                        innerSupIdAndAdjSrcMap.put(mapKey, new String[]{innerSupplyId, adjustSourceBillNo});
                    }
                }
            }
        }

        // 将数据按关联的内部供应ID分组
        for (JSONObject json : jsonList) {
            String reqSourceBillNo = json.getString("reqsourcebillno");
            String adjustSourceBillNo = json.getString("adjustsourcebillno");
            // 需求来自协同单时，按协同单关联到其供应明细的需求来源单号
            String demandBillF7 = json.getString("demandbillf7");
            // A row demanded by a collaborative order takes the source bill pair of the
            // collaborative supply row whose supply bill ID equals its own bill ID, when such a
            // row was loaded.
            if ("mrp_collaborativeorder".equals(demandBillF7)) {
                String billId = json.getString("billid");
                JSONObject collJson = collJsonMap.get(billId);
                if (collJson != null) {
                    reqSourceBillNo = collJson.getString("reqsourcebillno");
                    adjustSourceBillNo = collJson.getString("adjustsourcebillno");
                }
            }
            String mapKey = reqSourceBillNo + "" + adjustSourceBillNo;
            // The lookup always succeeds, since every pair used here belongs to some row in
            // jsonList and all of them were registered in the first loop.
            String[] arr = innerSupIdAndAdjSrcMap.get(mapKey);
            String key = arr[0] + "" + arr[1];
            // The group key is built the same way as getOrderData's order key, from an ID plus an
            // adjust source bill number, which is what lets buildOrderAndStockRelation match the
            // two.
            map.computeIfAbsent(key, k -> new JSONArray()).add(json);
        }
        return map;
    }

    // 获取待计算分销订单数据
    private Map<String, JSONObject> getOrderData(List<String> supplyIdList, String entity) {
        // Selects run rows whose supply bill ID or supply entry ID is in the batch. The field list
        // aliases supply columns to requirement names, so the supply order itself becomes the
        // demand that gets allocated.
        QFilter qf1 = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
        QFilter qf2 = new QFilter("entryentity.supplybillid", "", supplyIdList);
        qf2.or(new QFilter("entryentity.supplybillentryid", "", supplyIdList));
        QFilter qf3 = new QFilter("entryentity.requireorg", "!=", 0L);
        QFilter qf4 = new QFilter("entryentity.supplyorg", "!=", 0L);

        DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                String.join(",", getOrderFields()), new QFilter[]{qf1, qf2, qf3, qf4}, null);
        Map<String, JSONObject> orderMap = new HashMap<>(16);
        Field[] fields = queryDataSet.getRowMeta().getFields();
        for (Row row : queryDataSet) {
            String supplyBillEntryId = row.getString("billentryid");
            String adjustSourceBillNo = row.getString("adjustsourcebillno");
            String key;
            // The entry ID is preferred as the key and the bill ID is used only when the entry ID
            // is blank, so entry-level supply is not merged across a whole bill.
            if (StringUtils.isBlank(supplyBillEntryId)) {
                key = row.getString("billid") + "" + adjustSourceBillNo;
            } else {
                key = supplyBillEntryId + "" + adjustSourceBillNo;
            }
            // The first row for a key builds the order JSON; later rows with the same key only add
            // their crequireqty to the running total.
            JSONObject json = orderMap.get(key);
            if (json == null) {
                json = new JSONObject();
                for (Field field : fields) {
                    json.put(field.getName(), row.get(field.getName()));
                }
                if (StringUtils.isBlank((Object) json.get(""))) {
                    json.put("", "9999");
                }
                json.put("cparentbomid", "");
                json.put("reqsourcebillno",
                        String.format("", row.getString("crequirebillno"), row.getString("crequireseq"),
                                row.getString("adjustsourcebillno")));
                String materialId = row.getString("cmaterial");
                // The lead time is looked up once per order, from the material and the aliased
                // require org.
                int leadTime = MRPUtil.getLeadTime(ctx, materialId, row.getString("requireorg"));
                json.put("cleadtime", leadTime);
                json.put("requireArray", new JSONArray());
                json.put("independrequire", Boolean.FALSE);
                // Runs after the lead time and the other defaults are set on the new order JSON.
                ASSCreateMaterialDetailUtil.adjustOrderRequireDate(json);
            } else {
                BigDecimal qty = json.getBigDecimal("crequireqty");
                json.put("crequireqty", qty.add(row.getBigDecimal("crequireqty")));
            }
            // Any row that has a requirement bill ID, the first row included, appends one
            // requirement entry; these entries feed allocationQty or, for unlinked orders, the
            // cached quantities.
            if (StringUtils.isNotBlank(row.getString("requirebillid"))) {
                JSONObject requireJson = new JSONObject();
                requireJson.put("billid", row.getString("requirebillid"));
                requireJson.put("billentryid", row.getString("requirebillentryid"));
                requireJson.put("demanddate", row.getDate("requiredemanddate"));
                requireJson.put("demandqty", row.getBigDecimal("requiredemandqty"));
                requireJson.put("reqpriority", row.getString("requirereqpriority"));
                JSONArray array = json.getJSONArray("requireArray");
                array.add(requireJson);
            }
            orderMap.put(key, json);
        }
        return orderMap;
    }

    /**
     * Aliases mostly carry a c prefix, matching the keys that the utility methods and the grouping
     * code read. The set fixes no column order, but every value is read back by name.
     */
    private Set<String> getStockFields() {
        Set<String> fields = new HashSet<>(64);
        fields.add("entryentity.material cmaterial");
        fields.add("entryentity.materialattr cmaterialattr");
        fields.add("entryentity.demanddate crequiredate");
        fields.add("entryentity.demandqty crequireqty");
        fields.add("entryentity.demandbilltype demandbilltype");
        fields.add("entryentity.demandbillf7 demandbillf7");
        fields.add("entryentity.supplydate csupplydate");
        fields.add("entryentity.supplyqty csupplyqty");
        fields.add("entryentity.supplybilltype csupplytype");
        fields.add("entryentity.supplybillf7 csupplytypef7");
        fields.add("entryentity.supplybillno csupplybillno");
        fields.add("entryentity.supplybillentryseq csupplybillseq");
        fields.add("entryentity.supplybillid supplybillid");
        fields.add("entryentity.supplybillentryid supplybillentryid");
        fields.add("entryentity.supplydetail csupplydetail");
        fields.add("entryentity.supplyorg csupplyorg");
        fields.add("entryentity.replaceplan creplacedata");
        fields.add("entryentity.reppriority creplacepriority");
        fields.add("entryentity.llc cllc");
        fields.add("entryentity.iskeypart ciskeypart");
        fields.add("entryentity.parentbomid cparentbomid");
        fields.add("entryentity.bomid cbomid");
        fields.add("entryentity.innersupplyid innersupplyid");
        fields.add("entryentity.adjustsourcebillno adjustsourcebillno");
        fields.add("entryentity.reqsourcebillno reqsourcebillno");
        fields.add("entryentity.reqpriority creqpriority");
        fields.add("entryentity.billno crequirebillno");
        fields.add("entryentity.billentryseq crequireseq");
        fields.add("entryentity.requireorg requireorg");
        fields.add("entryentity.requiretype requiretype");
        fields.add("entryentity.billid billid");
        fields.add("entryentity.billentryid billentryid");
        fields.add("entryentity.supplyadjustsourcebillno supplyadjustsourcebillno");
        fields.add("entryentity.independrequire mrpindependrequire");
        fields.add("entryentity.istoindependrequire istoindependrequire");
        fields.add("entryentity.demandgroup cdemandgroup");
        fields.add("entryentity.adjustdate cadjustdate");
        fields.add("entryentity.supplysourceentity csupplysourceentity");
        fields.add("entryentity.requiresourceentity crequiresourceentity");
        fields.add("entryentity.demandcategory demandcategory");
        fields.add("entryentity.ptodependsourceno ptodependsourceno");
        fields.add("entryentity.dependsourceno dependsourceno");
        fields.add("entryentity.bomqty cbomqty");
        fields.add("entryentity.outputshortage coutputshortage");
        fields.add("entryentity.innerpurchase cinnerpurchase");
        fields.add("entryentity.topreqsourcebillno creqsourcebillno");
        fields.add("entryentity.cisincreq cisincreq");
        // 配置码字段
        fields.add("entryentity.configuredcode cconfiguredcode");
        fields.add("entryentity.demandauxpty cdemandauxpty");
        // 跟踪号字段
        fields.add("entryentity.tracknumber ctracknumber");
        fields.add("entryentity.suptracknumber csuptracknumber");
        // 计算项目
        fields.add("entryentity.demandproject cdemandproject");
        fields.add("entryentity.supplyproject csupplyproject");

        // Extension columns are added last, and any that repeat a built-in entry collapse in the
        // set.
        Set<String> extFields = ASSCreateMaterialDetailUtil.extQueryMrpDetailFields(ctx, extPlugin);
        if (!extFields.isEmpty()) {
            fields.addAll(extFields);
        }
        return fields;
    }

    /**
     * Supply columns are aliased to requirement names, and supplyqty is selected twice, as
     * crequireqty and demandqty. The real requirement columns are read under require-prefixed
     * aliases to fill requireArray.
     */
    private Set<String> getOrderFields() {
        Set<String> fields = new HashSet<>(64);
        fields.add("entryentity.supplyorg requireorg");
        fields.add("entryentity.supplybillno crequirebillno");
        fields.add("entryentity.supplybilltype demandbilltype");
        fields.add("entryentity.supplybillf7 demandbillf7");
        fields.add("entryentity.supplybillentryseq crequireseq");
        fields.add("entryentity.material cmaterial");
        fields.add("entryentity.supplyqty crequireqty");
        fields.add("entryentity.supplydate crequiredate");
        fields.add("entryentity.supplyqty demandqty");
        fields.add("entryentity.supplybillid billid");
        fields.add("entryentity.supplybillentryid billentryid");
        fields.add("entryentity.supplyoperator requireoperator");
        fields.add("entryentity.reqsourcebillno reqsourcebillno");
        fields.add("entryentity.supplyadjustsourcebillno adjustsourcebillno");
        fields.add("entryentity.billid requirebillid");
        fields.add("entryentity.billentryid requirebillentryid");
        fields.add("entryentity.demanddate requiredemanddate");
        fields.add("entryentity.demandqty requiredemandqty");
        fields.add("entryentity.reqpriority requirereqpriority");
        fields.add("entryentity.llc cllc");
        fields.add("entryentity.iskeypart ciskeypart");
        fields.add("entryentity.independrequire mrpindependrequire");
        fields.add("entryentity.istoindependrequire istoindependrequire");
        fields.add("entryentity.requiretype requiretype");
        fields.add("entryentity.demandcategory demandcategory");
        fields.add("entryentity.ptodependsourceno ptodependsourceno");
        fields.add("entryentity.dependsourceno dependsourceno");

        fields.add("entryentity.adjustdate cadjustdate");
        // 产品传递字段
        fields.add("entryentity.productline productline");
        fields.add("entryentity.productfamily productfamily");
        fields.add("entryentity.productseries productseries");
        fields.add("entryentity.productmodel productmodel");

        // 配置码字段
        fields.add("entryentity.configuredcode cconfiguredcode");
        fields.add("entryentity.demandauxpty cdemandauxpty");
        // 跟踪号字段
        fields.add("entryentity.tracknumber ctracknumber");
        // 计算项目
        fields.add("entryentity.demandproject cdemandproject");

        // The same extension columns requested for detail rows are added to the order query.
        Set<String> extFields = ASSCreateMaterialDetailUtil.extQueryMrpDetailFields(ctx, extPlugin);
        if (!extFields.isEmpty()) {
            fields.addAll(extFields);
        }
        return fields;
    }
}
