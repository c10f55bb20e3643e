/*
 * Writes one material's MRP calculation results from the MRP cache into business tables, choosing
 * the action from the event's model-id parameter. The actions are: inserting plan order headers
 * with their entry rows through ORM; batch-inserting calculation detail rows by raw SQL, split per
 * table group; moving dependent reservations onto existing orders; and deleting generated bills
 * with retries. Each action reads the material id (or id list) from the event and its data through
 * MRPCacheManager. Most actions write an affected count back onto the event as the reply save
 * count. All of them report timing labels through IntellExceBizMetricsHelper.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.mmc.mrp.business.helper.IntellExceBizMetricsHelper;
import kd.mmc.mrp.business.info.IntellExceBizMetricsRecord;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;

/**
 * 运算任务事件处理 [保存运算结果]
 */
public class MRPDataSaveResolver implements IEventResolver {

    /**
     * Shared logger. Most messages are written only when the RECORD_DETAIL_LOG setting is "1", but
     * delete failures in clearBills are always logged.
     */
    private static Log logger = LogFactory.getLog(MRPDataSaveResolver.class);

    /**
     * Runs exactly one save action per event. Only the first branch whose string matches the
     * model-id parameter runs.
     */
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        // The handle runs the whole action under a not-supported transaction scope, so its batches
        // do not join a caller's transaction. Closing the handle at the end of the try ends that
        // scope.
        try (TXHandle h = TX.notSupported("MRPDataSaveResolver.execute")) {
            // A missing parameter becomes the text "null" here, which matches none of the named
            // branches, so nothing is saved.
            String method = String.valueOf((Object) event.getParam(MultiThreadCacheKey.KEY_MODEL_ID));
            RequireDataModel require = ctx.getService(RequireDataModel.class);
            // The two output entity keys are what the "po-clear" and "colPlanBill-clear" branches
            // delete from; savePO reads the first one again itself.
            String outputType = require.getOutputType();
            String outputCollaborativeorder = require.getOutputCollaborativeorder();
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn("mrprunner-MRPDataSaveResolver: " + method);
            }
            if ("".equals(method)) {
                savePO(event, ctx);
            } else if ("detail".equals(method)) {
                // A detail event writes two things in order: the calculation detail into
                // mrp_calcdetail, then the replacement-optimum rows. Both read the same material
                // id from the event.
                saveDetail(event, ctx);
                saveReplaceOptDetail(event, ctx);
            } else if ("simulate".equals(method)) {
                // Simulation runs reuse the detail writer and only change the target entity.
                saveDetail(event, ctx, "mrp_simulationdetail");
            } else if ("po-clear".equals(method)) {
                // 清除计划订单
                clearBills(ctx, event, outputType);
            } else if ("colPlanBill-clear".equals(method)) {
                // Uses the same delete path as "po-clear", pointed at the collaborative order
                // entity instead of the plan order entity.
                clearBills(ctx, event, outputCollaborativeorder);
            } else if ("invdetail".equals(method)) {
                // Inventory level detail is also written by the generic detail writer, under its
                // own entity key.
                saveDetail(event, ctx, "msplan_invlevel_detail");
            } else if ("reserve".equals(method)) {
                //以已有订单进行预留
                saveReserve(event, ctx);
            } else if ("".equals(method) || "".equals(method)) {
                // 明细实体即为事件参数
                saveDetail(event, ctx, method);
            } else if ("".equals(method)) {
                //占用预留明细
                saveDetail(event, ctx, "mrp_assdetail");
            }
        }
    }

    /***
     * 以已有订单进行预留
     * @param event
     * @param ctx
     */
    private void saveReserve(MRPEvent event, IMRPEnvProvider ctx) {
        // Start time and metrics record are taken first, so the reported total time covers cache
        // reads, queries and all updates.
        long totalStart = System.currentTimeMillis();
        Date execStartDate = new Date();
        IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        metricsRecord.setNumber(runLogModel.getNumber() + "_save_reserve");
        metricsRecord.recordStartTime();
        String materialId = String.valueOf((Object) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        metricsRecord.setEntity("msplan_net_change_record");
        // Cached reservation rows for this material. When the list is empty the method returns
        // before setting a reply count or reporting metrics.
        List<Map<String, Object>> allList = MRPCacheManager.getInst().getReserveCache(ctx, materialId);
        if(allList.isEmpty()) {
            return;
        }
        // 不在当前运算结果内的，需要保存
        Set<String> removePlanOrders = new HashSet<>(16);
        // Plan orders to be removed arrive as JSON string arrays under several sub-keys. All of
        // them are merged into one set for ReserveUtil; a null map leaves the set empty.
        Map<String, String> jsonMap = MRPCacheManager.getInst().getSubDataMap(ctx, "reserve_record_po_removee");
        if (jsonMap != null) {
            for (Map.Entry<String, String> entry : jsonMap.entrySet()) {
                removePlanOrders.addAll(JSON.parseArray(entry.getValue(), String.class));
            }
        }
        // Dependent reservations are grouped by a key built from the source bill object, bill,
        // entry and sales org. Each group is then matched against that bill's existing change
        // records.
        Map<String, List<Map<String, Object>>> removeListMap = new HashMap<>(16);
        Iterator<Map<String, Object>> its = allList.listIterator();
        while (its.hasNext()) {
            Map<String, Object> record = its.next();
            String isDependReqReserve = String.valueOf(record.get("isDependReqReserve"));
            // 依赖的先过滤
            if("1".equalsIgnoreCase(isDependReqReserve)) {
                String key = String.format("", record.get("ori_bill_obj"),
                        record.get(""), record.get("ori_billentry_id"),
                        record.get("r_sale_org"));
                List<Map<String, Object>> removeList = removeListMap.computeIfAbsent(key, k -> new ArrayList<>(16));
                removeList.add(record);
                // Removing dependent rows from allList means createReserveRecord below only sees
                // the non-dependent rows.
                its.remove();
            }
        }
        // actSize is the number ReserveUtil reports. It becomes the reply count, independent of
        // how many dependent records are moved later.
        int actSize = ReserveUtil.createReserveRecord(ctx, allList, removePlanOrders);
        EntityType entityType = MetadataServiceHelper.getDataEntityType("msplan_net_change_record");
        EntityType reserveEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserve_record");
        EntityType mrpEntityType = MetadataServiceHelper.getDataEntityType("mrp_net_change_detail");
        // Moves a net change record onto the new bill and quantity and clears its depend flag. The
        // parameter order is bill object, number, bill id, entry id, entry seq, base qty, qty,
        // fid.
        String updateSql = String.format("update %s set f_bill_obj_id = ?,f_bill_no = ?,f_bill_id = ?,f_billentry_id = ?,f_billentry_seq = ?,f_base_qty = ?,f_qty = ?," +
                        "fisdepend = '0' where fid = ?",
                entityType.getAlias());
        // The reserve record update takes the same parameter rows, so each reserve record is
        // addressed by the same id as its change record. The exists check on msmod_reserve_record
        // relies on this shared id.
        String updateReserveSql = String.format("update %s set f_bill_obj_id = ?,f_bill_no = ?,f_bill_id = ?,f_billentry_id = ?,f_billentry_seq = ?,f_base_qty = ?,f_qty = ? where fid = ?",
                reserveEntityType.getAlias());
        // For matched MRP net change details, the first parameter (the detail's current base qty)
        // goes into f_ori_qty, base qty is zeroed and the type is set to '0'.
        String updateMRPSql = String.format("update %s set f_ori_qty = ?,f_base_qty = 0,ftype = '0' where fid = ?",
                mrpEntityType.getAlias());
        QFilter qFilterMaterial = new QFilter("s_materiel", "=", Long.parseLong(materialId));
        List<Object[]> params = new ArrayList<>(removeListMap.size());
        List<Object[]> mrpParams = new ArrayList<>(removeListMap.size());
        List<DynamicObject> mrpSaves = new ArrayList<>(removeListMap.size());
        // Collects every change record id already moved in this call. That way two dependent rows
        // never take quantity from the same record.
        Set<Long> handledRecord = new HashSet<>(4);
        QFilter qFilterRemove = new QFilter("", "not in", handledRecord);
        // 对依赖需求的预留，取消其预留
        for (Map.Entry<String, List<Map<String, Object>>> entry : removeListMap.entrySet()) {
            List<Map<String, Object>> removeList = entry.getValue();
            // Keys that do not split back into exactly four parts are skipped, leaving their
            // records untouched.
            String[] req = entry.getKey().split("");
            if(req.length != 4) continue;
            // These filters, together with the material filter, limit matches to depend-flagged
            // change records with positive quantity for the same bill, entry and sales org.
            QFilter qFilterBill_obj = new QFilter("bill_obj", "=", req[0]);
            QFilter qFilterBill_id = new QFilter("bill_id", "=", MRPUtil.convert(req[1],0L));
            QFilter qFilterBillentry_id = new QFilter("billentry_id", "=", MRPUtil.convert(req[2],0L));
            QFilter qFilterOrg = new QFilter("r_sale_org", "=", MRPUtil.convert(req[3],0L));
            QFilter qFilterDepend = new QFilter("isdepend", "=", Boolean.TRUE);
            QFilter qFilterQty = new QFilter("base_qty", ">", BigDecimal.ZERO);
            // Each dependent row uses up quantity from the matching change records in query order,
            // until its own base qty is covered.
            for (Map<String, Object> param : removeList) {
                // base_qty is the amount still to be cancelled for this dependent row. It shrinks
                // as records are consumed.
                BigDecimal base_qty = MRPUtil.convert(param.get("base_qty"), BigDecimal.ZERO);
                QFilter qFilterBal_obj = new QFilter("", "=", MRPUtil.convert(param.get(""),""));
                QFilter qFilterBal_id = new QFilter("", "=", MRPUtil.convert(param.get(""),0L));
                QFilter qFilterBal_entryid = new QFilter("bal_entryid", "=", MRPUtil.convert(param.get("bal_entryid"),0L));
                List<Long> redIds = new ArrayList<>(2);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                        "msplan_net_change_record", "id,base_qty", new QFilter[]{qFilterMaterial, qFilterBill_obj, qFilterBill_id, qFilterBillentry_id, qFilterOrg,
                                qFilterDepend, qFilterRemove, qFilterQty, qFilterBal_obj, qFilterBal_id, qFilterBal_entryid}, null)) {
                    List<DynamicObject> saves = new ArrayList<>(4);
                    List<DynamicObject> saveReserves = new ArrayList<>(4);
                    for (Row row : dataSet) {
                        // Once the row's quantity is covered, the remaining query rows are left
                        // alone.
                        if(base_qty.compareTo(BigDecimal.ZERO) <= 0) break;
                        Long record_id = row.getLong("");
                        BigDecimal qty = row.getBigDecimal("base_qty");
                        base_qty = base_qty.subtract(qty);
                        // 如果该记录只需部分取消预留，需要拆成两份
                        // 创建新的变更记录和预留记录
                        if(base_qty.compareTo(BigDecimal.ZERO) < 0) {
                            BigDecimal surplus = base_qty.abs();
                            // 实际取消预留的数量
                            qty = qty.subtract(surplus);
                            // The clone gets a fresh global id so it is saved as a new record, not
                            // as an overwrite of the original.
                            DynamicObject data = BusinessDataServiceHelper.loadSingle(record_id, entityType);
                            data = (DynamicObject)OrmUtils.clone(data, entityType, true, true);
                            long newId = ReserveUtil.getGlobeLongId();
                            data.set("", newId);
                            data.set("base_qty", surplus);
                            data.set("qty", surplus);
                            data.set("", surplus);
                            saves.add(data);
                            // The reserve record is split the same way only when one exists under
                            // the same id as the change record.
                            if(QueryServiceHelper.exists("msmod_reserve_record", record_id)) {
                                DynamicObject reserveData = BusinessDataServiceHelper.loadSingle(record_id, reserveEntityType);
                                reserveData = (DynamicObject)OrmUtils.clone(reserveData, reserveEntityType, true, true);
                                reserveData.set("", newId);
                                reserveData.set("base_qty", surplus);
                                reserveData.set("qty", surplus);
                                saveReserves.add(reserveData);
                            }
                        }
                        // One parameter row per consumed record. It feeds both raw update
                        // statements, which run only after every group has been processed.
                        Object[] p = new Object[8];
                        p[0] = param.get("bill_obj");
                        p[1] = param.get("bill_no");
                        p[2] = param.get("bill_id");
                        p[3] = param.get("billentry_id");
                        p[4] = param.get("billentry_seq");
                        p[5] = qty;
                        p[6] = qty;
                        p[7] = record_id;
                        params.add(p);
                        handledRecord.add(record_id);
                        redIds.add(record_id);
                    }
                    // Split-off clones are saved per dependent row, before the raw updates, so the
                    // surplus records exist by the time the originals are moved.
                    if(!saves.isEmpty()) {
                        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
                    }
                    if(!saveReserves.isEmpty()) {
                        SaveServiceHelper.save(saveReserves.toArray(new DynamicObject[0]));
                    }
                }
                // 同步更新运算的净变更明细
                QFilter qFilterType = new QFilter("type", "=", "1");
                qFilterType.and(new QFilter("record_id", "", redIds));
                List<Long> pkIds = new ArrayList<>(redIds.size());
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                        "mrp_net_change_detail", "id,base_qty", new QFilter[]{qFilterType}, null)) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        Object[] p = new Object[2];
                        // The first parameter carries the detail's own base qty, which
                        // updateMRPSql moves into f_ori_qty while zeroing base qty.
                        p[0] = row.getBigDecimal("base_qty");
                        Long pkId = row.getLong("");
                        p[1] = pkId;
                        mrpParams.add(p);
                        pkIds.add(pkId);
                    }
                }
                // The same details are loaded and cloned, then pointed at this dependent row's
                // bill. They are saved after the raw update at the end of the method.
                if(!pkIds.isEmpty()) {
                    DynamicObject[] mrpCacheDatas = BusinessDataServiceHelper.load(pkIds.toArray(), mrpEntityType);
                    for(DynamicObject mrpCacheData : mrpCacheDatas) {
                        mrpCacheData = (DynamicObject) OrmUtils.clone(mrpCacheData, mrpEntityType, true, true);
                        // bill_obj is a reference field, so the bill object value is wrapped in a
                        // new bos_billmainentity object rather than set as a plain value.
                        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_billmainentity");
                        obj.set("", param.get("bill_obj"));
                        mrpCacheData.set("bill_obj", obj);
                        mrpCacheData.set("bill_no", param.get("bill_no"));
                        mrpCacheData.set("bill_id", param.get("bill_id"));
                        mrpCacheData.set("billentry_id", param.get("billentry_id"));
                        mrpCacheData.set("billentry_seq", param.get("billentry_seq"));
                        mrpSaves.add(mrpCacheData);
                    }
                }
            }
        }
        // All collected updates run as batches on the change record's route. The same rows are
        // applied to both the change record and reserve record tables.
        if (!params.isEmpty()) {
            DB.executeBatch(new DBRoute(entityType.getDBRouteKey()), updateSql, params);
            DB.executeBatch(new DBRoute(entityType.getDBRouteKey()), updateReserveSql, params);
        }
        // The MRP detail update runs before the cloned details are saved. Both happen only when
        // some detail was matched.
        if (!mrpParams.isEmpty()) {
            DB.executeBatch(new DBRoute(mrpEntityType.getDBRouteKey()), updateMRPSql, mrpParams);
            SaveServiceHelper.save(mrpSaves.toArray(new DynamicObject[0]));
        }
        // Reply count and metrics use actSize from createReserveRecord.
        event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, actSize);
        metricsRecord.calQueryTime();
        metricsRecord.setIdcount(String.valueOf(actSize));
        Map<String, String> labels = metricsRecord.getLabels();
        labels.put("materialid", materialId);
        labels.put("totaltime", String.valueOf(System.currentTimeMillis() - totalStart));
        IntellExceBizMetricsHelper.bizMetrics("mrp_mrpcalculate", execStartDate, labels);
    }

    /**
     * 保存计划订单(主/子单据).
     * <p>
     * 创建计划订单(主/子单据)
     * 创建新加面板部分
     * @param event
     */
    private void savePO(MRPEvent event, IMRPEnvProvider ctx) {
        // Timing starts before any cache read, so the reported total covers the whole insert.
        long totalStart = System.currentTimeMillis();
        Date execStartDate = new Date();
        IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        RequireDataModel require = ctx.getService(RequireDataModel.class);
        String outputType = require.getOutputType();
        require.getOutputCollaborativeorder();//协同计划申请单
        metricsRecord.setNumber(runLogModel.getNumber() + "_save_po");
        String materialId = String.valueOf((Object) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        metricsRecord.setEntity(outputType);
        metricsRecord.recordStartTime();
        ORM orm = ORM.create();
        // Working copy of the context's plan tags, used below to decide which cached orders are
        // saved.
        List<Long> check = new ArrayList<>(ctx.getAllPlanTags());
        // 无计划标签或包含该标签时，也保存未打标签(0)的订单
        if(check.isEmpty() || check.contains(2233563073183013888L)) {
            check.add(0L);
        }
        int actSize = 0;
        // Orders are inserted in batches of this configured size. The value is cast to int, so the
        // setting must hold an integer.
        int batchSize = (int)ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
        Iterator<Map<String, Object>> allListIter = MRPCacheManager.getInst().getPlanOrders(ctx, materialId);
        // With no cached orders the method returns early, so no reply count is set and no metrics
        // are reported.
        if(!allListIter.hasNext()) {
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("mrprunner-saveplanorders-find-empty, mid: %s", materialId));
            }
            return;
        }
        // Both lists are reused for every batch and cleared at the start of each loop pass.
        List<Map<String, Object>> batchPOList = new ArrayList<>(batchSize);
        List<DynamicObject> batchInsertObjectList = new ArrayList<>(batchSize);
        //替代计划订单分录处理
        Map<String, String> subDataMap = MRPCacheManager.getInst().getSubDataMap(ctx,
                MRPRuntimeConsts.getReplacePlanOrderKey(materialId));
        Map<String, String> map = new HashMap<>(subDataMap.size());
        for(String subValue : subDataMap.values()) {
            Map<String, String> cacheMap = JSON.parseObject(subValue, new TypeReference<Map<String, String>>(){});
            map.putAll(cacheMap);
        }
        while (allListIter.hasNext()) {
            batchPOList.clear();
            batchInsertObjectList.clear();
            // Takes up to batchSize orders from the iterator. The last batch may be shorter.
            for(int j = 0; j < batchSize && allListIter.hasNext(); j++) batchPOList.add(allListIter.next());
            for (Map<String, Object> po : batchPOList) {
                // A missing or blank plantags value counts as tag "0". Any other value must parse
                // as a long, or Long.valueOf throws.
                String tag = String.valueOf(po.get("plantags"));
                if("null".equals(tag) || StringUtils.isBlank(tag)) {
                    tag = "0";
                }
                if(!check.contains(Long.valueOf(tag))) {
                    continue;
                }
                // The header is added to the batch before its fields are set. The whole batch is
                // inserted only after every order in it is filled.
                DynamicObject poHeader = orm.newDynamicObject(outputType);
                batchInsertObjectList.add(poHeader);
                // The replace key is removed from the order map so the field loop below never
                // copies it onto the header.
                Object replaceKey = po.remove(DefaultField.RequireField.__PARENT_REPLACE_KEY__.getName());
                boolean isReplaceOrder = map != null && !map.isEmpty() && replaceKey != null;
                Iterator<Map.Entry<String, Object>> its = po.entrySet().iterator();
                boolean isPlanOrder = require.isPlanOrderExtendEntity();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(outputType);
                while (its.hasNext()) {
                    Map.Entry<String, Object> entry = its.next();
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Decimals are truncated to 10 places before setting, e.g. 1.123456789019
                    // becomes 1.1234567890.
                    if(value instanceof BigDecimal) {
                        value = ((BigDecimal)value).setScale(10, RoundingMode.DOWN);
                    }
                    // Entry collections are built separately below, empty strings are skipped, and
                    // keys the entity does not define are ignored.
                    if ("entryentity".equals(key) || "copentry".equals(key)) {
                    } else if ((value instanceof String) && StringUtils.isEmpty(value.toString())) {
                    } else if(dataEntityType.findProperty(key) != null) {
                        poHeader.set(key, value);
                    }
                }
                // auxproperty is always copied from the map when the entity has it, even if the
                // value is null.
                if(dataEntityType.findProperty("auxproperty") != null) {
                    poHeader.set("auxproperty", po.get("auxproperty"));
                }
                // Entry rows are built only when the requirement model says the output is a plan
                // order extension entity. Otherwise only headers are inserted.
                if(isPlanOrder) {
                    List<Map<String, Object>> entrys = (List<Map<String, Object>>) po.get("entryentity");
                    if (entrys != null) {
                        // 创建新加面板部分
                        if(isReplaceOrder) {
                            //创建替代计划订单重复行
                            List<RequireRowData> result = new ArrayList<>(16);
                            // Makes sure each replacement group key expands its cached rows only
                            // once per order, even if several entries share it.
                            Set<String> use = new HashSet<>(map.size());//使用标记
                            Iterator<Map<String, Object>> it = entrys.iterator();
                            while (it.hasNext()) {
                                Map<String, Object> poEntry = it.next();
                                // Entries are matched by the group key of the parent replace key
                                // plus their entryreplaceplan value.
                                String poEntryKey = MRPRuntimeConsts.getGroupKey(new String[]{replaceKey.toString(),
                                        String.valueOf(poEntry.get("entryreplaceplan"))});
                                String cacheValue = map.get(poEntryKey);
                                if(cacheValue != null) {
                                    if(use.add(poEntryKey)) {
                                        List<Object[]> values = JSON.parseArray(cacheValue, Object[].class);
                                        List<RequireRowData> requireValues = new ArrayList<>(values.size());
                                        for (Object[] v : values) {
                                            requireValues.add(new RequireRowData(ctx.requireDatas().getSrcDatas(), -1,
                                                    ctx.requireDatas().getColIdx(), v));
                                        }
                                        result.addAll(requireValues);
                                    }
                                    // Matched entries are removed from the list; what goes back is
                                    // decided by the mapping saver from the collected rows.
                                    it.remove();
                                }
                            }
                            // Hands the order, its remaining entries and the expanded cached rows
                            // to the context's mapping saver before entries are built.
                            ctx.createMappingSaver().createFabPOEntry(ctx, po, entrys, result);
                        }
                        // Builds whatever is in the entry list after the replacement step.
                        createPoEntry(entrys, orm, "entryentity", poHeader, outputType, dataEntityType);
                    }
                    entrys = (List<Map<String, Object>>) po.get("copentry");
                    if(entrys != null) {
                        createPoEntry(entrys, orm, "copentry", poHeader, outputType, dataEntityType);
                    }
                }
            }
            // actSize counts inserted headers, not entries. A batch whose orders were all filtered
            // out by tag is skipped.
            if(!batchInsertObjectList.isEmpty()) {
                actSize = actSize + batchInsertObjectList.size();
                orm.insert(batchInsertObjectList);
            }
        }
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-savePO, mid: %s, resolves: %s", ctx.getMRPContextId(), materialId, actSize));
        }
        event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, actSize);
        metricsRecord.calQueryTime();
        metricsRecord.setIdcount(String.valueOf(actSize));
        Map<String, String> labels = metricsRecord.getLabels();
        labels.put("materialid", materialId);
        labels.put("totaltime", String.valueOf(System.currentTimeMillis() - totalStart));
        IntellExceBizMetricsHelper.bizMetrics("mrp_mrpcalculate", execStartDate, labels);
    }

    /**
     * 创建单据分录数据
     * @param entrys
     * @param orm
     * @param entryKey
     * @param poHeader
     * @param outputType
     * @param dataEntityType
     */
    private void createPoEntry(List<?> entrys, ORM orm, String entryKey, DynamicObject poHeader, String outputType, MainEntityType dataEntityType) {
        // Each entry map becomes one new row of the given entry collection on the header, in list
        // order.
        for(int j = 0; j < entrys.size(); j++) {
            DynamicObject poEntry = newDynamicObject(orm, outputType + '.' + entryKey);
            Map<?, ?> entry = (Map<?, ?>) entrys.get(j);
            Iterator<?> entryits = entry.entrySet().iterator();
            while (entryits.hasNext()) {
                Map.Entry<?, ?> it = (Map.Entry<?, ?>) entryits.next();
                Object key = it.getKey();
                Object value = it.getValue();
                // Same 10-place truncation as the header fields.
                if(value instanceof BigDecimal) {
                    value = ((BigDecimal)value).setScale(10, RoundingMode.DOWN);
                }
                // Empty strings are skipped, and a key is set only if the main entity type finds a
                // property with that name.
                if ((value instanceof String) && StringUtils.isEmpty(value.toString())) {
                } else if(dataEntityType.findProperty(String.valueOf(key)) != null) {
                    poEntry.set(String.valueOf(key), value);
                }
            }
            // Both auxiliary property fields are copied only when present in the map and defined
            // on the entity.
            if(entry.get("entryauxproperty") != null && dataEntityType.findProperty("entryauxproperty") != null) {
                poEntry.set("entryauxproperty", entry.get("entryauxproperty"));
            }
            if(entry.get("copentryauxproperty") != null && dataEntityType.findProperty("copentryauxproperty") != null) {
                poEntry.set("copentryauxproperty", entry.get("copentryauxproperty"));
            }
            poHeader.getDynamicObjectCollection(entryKey).add(poEntry);
        }
    }

    /**
     * Creates an empty entity object by its key; entry objects use keys of the form
     * "outputType.entryKey".
     */
    private DynamicObject newDynamicObject(ORM orm, String entityKey) {
        return orm.newDynamicObject(entityKey);
    }

    /**
     * 保存运算明细。<br><br>
     *
     * 包含：缺料信息、业务预留明细、库存预留明细、下阶预留明细
     *
     * @param event
     */
    private void saveDetail(MRPEvent event, IMRPEnvProvider ctx) {
        // 默认方式：明细计算结果均保存到同一张表格上
        saveDetail(event, ctx, "mrp_calcdetail");
    }

    /**
     * 保存运算明细。<br><br>
     * <p>
     * 包括：缺料信息、业务预留明细、库存预留明细、下阶预留明细
     *
     * @param mrpEvent
     */
    private void saveDetail(MRPEvent mrpEvent, IMRPEnvProvider ctx, String detailEntityKey) {
        // Timing and metrics cover the whole detail write, including the request-record
        // maintenance at the end.
        long totalStart = System.currentTimeMillis();
        Date execStartDate = new Date();
        IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        metricsRecord.setNumber(runLogModel.getNumber() + "_save_detail");
        metricsRecord.setEntity(detailEntityKey);
        metricsRecord.recordStartTime();
        int detailSize = 0;
        String materialId = String.valueOf((Object) mrpEvent.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        // The head id becomes fid on every inserted row. A missing parameter turns into "null",
        // and Long.valueOf then throws.
        Long headId = Long.valueOf(String.valueOf((Object) mrpEvent.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID)));

        // 引用数据包
        Iterator<Map<String, Object>> datas = MRPCacheManager.getInst().getMaterialDetails2(ctx, materialId);

        // 总的明细条数
        String count = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), materialId));
        // Rows are written only when cached data exists and the split count is cached. Otherwise
        // the method only logs and sets no reply count.
        if (datas.hasNext() && count != null) {
            AppParam appParam = new AppParam("", ctx.getPlanOrgId());
            Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            // Request run records are kept only for mrp_calcdetail, and only when the plan org's
            // app parameter isgenreqcalcrecord is true.
            boolean isGenRequireRunRecord = "mrp_calcdetail".equals(detailEntityKey) && (boolean) MRPUtil.convert(mrpParam.get("isgenreqcalcrecord"), Boolean.FALSE);
            //需求运算记录
            // Map< bill_id-billentry_id, {} > 需要运算记录的数据合集
            Map<String, Map<String,Object>> reqcalc_records = new HashMap<>(16);
            // 获取所有的单据分录
            Set<Long> billEntryIds = new HashSet<>(16);
            Set<Long> billIds = new HashSet<>(16);
            // Refreshes the last run log number and time of an existing request record.
            String updateSql = "update t_mrp_reqcalc_record set flast_runlogno = ? " + ", flast_runtime = ? where fid = ?";
            Date nowDate = new Date();
            DBRoute scmRoute = DBRoute.of("");
            ORM orm = ORM.create();
            // Column metadata comes from the detail entity's entryentity; saveDetailEntry maps
            // cached field names against it.
            IDataEntityType dt = orm.newDynamicObject(detailEntityKey + '.' + "entryentity").getDataEntityType();
            // These three maps are buffers shared with saveDetailEntry: per-row SQL text, per-row
            // values, and batched argument rows keyed by SQL text.
            HashMap<String, StringBuilder> sqls = new HashMap<>();
            HashMap<String, List<Object[]>> args = new HashMap<>();
            HashMap<String, List<Object>> oneRow = new HashMap<>(); // 缓存临时数据包
            // 生成明细分录Id
            long[] genLongIds = orm.genLongIds(dt, Integer.parseInt(count));
            int x = 0;
            while (datas.hasNext()) {
                Map<String, Object> m = datas.next();
                if(isGenRequireRunRecord){
                    Object billId = m.get("billid");
                    Object billEntryId = m.get("billentryid");
                    Object billNo = m.get("billno");
                    Object billObj = m.get("demandbillf7");
                    Object entrySeq = m.get("billentryseq");
                    String key = String.format("",
                            billId, billEntryId==null?0L:billEntryId);
                    //只保存最底层需求单
                    Object parentbomid = m.get("bomid");
                    // Only rows without a bomid and with a bill id lead to a record, and only the
                    // first row for each bill and entry key.
                    if( (parentbomid == null || "".equals(parentbomid.toString()) )&& billId!=null && !reqcalc_records.containsKey(key)) {
                        Map<String,Object> value = new HashMap<>(4);
                        value.put("bill_obj", billObj);
                        value.put("bill_no", billNo);
                        value.put("billentry_seq", entrySeq);
                        reqcalc_records.put(key,value);
                        billEntryIds.add(MRPUtil.convert(billEntryId, 0L));
                        billIds.add(MRPUtil.convert(billId, 0L));
                    }
                }
                Long entryId = genLongIds[x++];
                saveDetailEntry(ctx, m, dt, sqls, oneRow, args, scmRoute, headId, entryId);
                detailSize++;
            }
            // Flushes every statement still buffered after the per-row loop, one batch per
            // distinct SQL text.
            for (int i = 0; i < args.size(); i++) {
                DB.executeBatch(scmRoute, args.keySet().toArray(new String[0])[i], args.get(args.keySet().toArray(new String[0])[i]));
            }
            // Clearing drops the batches that were just flushed.
            args.clear();
            //[mrp_reqcalc_record] 需求运算生成缺料计算记录
            if (!billEntryIds.isEmpty()) {
                List<DynamicObject> saves = new ArrayList<>(16);
                EntityType mrpEntityType = MetadataServiceHelper.getDataEntityType("mrp_reqcalc_record");
                List<Object[]> updateParams = new ArrayList<>(16);
                QFilter qFilter = new QFilter("billentry_id", "", billEntryIds);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                        "mrp_reqcalc_record", "id,bill_id,billentry_id,last_runlogno",
                        new QFilter[]{qFilter}, null)) {
                    for (Row row : dataSet) {
                        Long id = row.getLong("");
                        Long bill_id = row.getLong("bill_id");
                        Long billentry_id = row.getLong("billentry_id");
                        String last_runlogno = row.getString("last_runlogno");
                        // 判断记录是否存在，有不需要新增
                        if(billIds.contains(bill_id)) {
                            //更新运算记录
                            if (!ctx.getRunLogNumber().equals(last_runlogno)) {//更新运行记录
                                Object[] p =new Object[] {ctx.getRunLogNumber(), nowDate, id};
                                updateParams.add(p);
                            }
                            reqcalc_records.remove(String.format("", bill_id, billentry_id));
                        }
                    }
                }
                if (!updateParams.isEmpty()) {
                    DB.executeBatch(scmRoute, updateSql, updateParams);
                }
                // Keys still in the map had no existing record, so a new mrp_reqcalc_record is
                // built from the saved bill object, number and entry seq.
                for (Map.Entry<String, Map<String, Object>> recordentry : reqcalc_records.entrySet()) {
                    Map<String, Object> param = recordentry.getValue();
                    String[] str = recordentry.getKey().split("-");
                    //如果 reqcalc_records 中的数据执行到这一步 还未被删除，则代表不存在该单据，需要新增
                    if (param != null) {
                        DynamicObject bill = (DynamicObject) mrpEntityType.createInstance();
                        for (Map.Entry<String, Object> entry : param.entrySet()) {
                            // Values go through ReserveUtil so each is set according to the
                            // entity's property type.
                            ReserveUtil.setDynamicObjValue(bill, mrpEntityType, entry.getKey(), entry.getValue());
                        }
                        bill.set("bill_id", Long.parseLong(str[0]));
                        bill.set("billentry_id", Long.parseLong(str[1]));
                        // New records are stamped with the current run number and one shared
                        // timestamp taken before the loop.
                        bill.set("last_runlogno", ctx.getRunLogNumber());
                        bill.set("last_runtime", nowDate);
                        saves.add(bill);
                    }
                }
                if(!saves.isEmpty()) {
                    SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
                }
            }
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner-saveDetail, mid: %s, resolves: %s", ctx.getMRPContextId(), materialId, detailSize));
            }
            // detailSize counts cached rows processed, whatever number of tables each row was
            // split across.
            mrpEvent.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, detailSize);
            metricsRecord.calQueryTime();
            metricsRecord.setIdcount(String.valueOf(detailSize));
            Map<String, String> labels = metricsRecord.getLabels();
            labels.put("materialid", materialId);
            labels.put("totaltime", String.valueOf(System.currentTimeMillis() - totalStart));
            IntellExceBizMetricsHelper.bizMetrics("mrp_mrpcalculate", execStartDate, labels);
        } else if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mrprunner-savedetails-find-empty, mid: %s", materialId));
        }
    }

    // 保存缺料计算明细(分录)
    private void saveDetailEntry(IMRPEnvProvider ctx, Map<String, Object> m, IDataEntityType dt, HashMap<String, StringBuilder> sqls, HashMap<String, List<Object>> oneRow, HashMap<String, List<Object[]>> args, DBRoute scmRoute, Long headId, Long entryId) {
        // size starts as the number of distinct insert statements already buffered. The flush
        // below fires only when that number plus one equals 5000.
        int size = args.size();

        // Both buffers are cleared per row, so each row builds its own column list. Rows with the
        // same columns produce the same SQL text and share one batch in args.
        sqls.clear();
        oneRow.clear();

        DataEntityPropertyCollection c = dt.getProperties();
        for (Map.Entry<String, Object> stringObjectEntry : m.entrySet()) {
            Object key = stringObjectEntry.getKey();
            Object value = stringObjectEntry.getValue();
            if (value instanceof BigDecimal) { value = MRPUtil.toBigDecimal(value); }
            // Cached fields with no matching property are skipped, with a log line when detail
            // logging is on.
            IDataEntityProperty prop = c.get(String.valueOf(key));
            if (prop == null) {
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn("mrprunner-savecalcdetail-unknown-column: " + key);
                }
                continue;
            }
            String tblName;
            // Properties with a table group go to a side table named alias_group. One cached row
            // can therefore insert into several tables, each with its own fid and fentryid.
            if (StringUtils.isEmpty(prop.getTableGroup())) {
                tblName = dt.getAlias();
            } else {
                tblName = dt.getAlias() + '_' + prop.getTableGroup();
            }
            StringBuilder sql = sqls.get(tblName);
            if (sql == null) {
                sql = new StringBuilder(256);
                sql.append("insert into ").append(tblName).append(" (").append(prop.getAlias());
                sqls.put(tblName, sql);
            } else {
                sql.append(", ").append(prop.getAlias());
            }
            List<Object> row = oneRow.computeIfAbsent(tblName, k -> new ArrayList<>());
            // Dates become Timestamps before conversion. Other values are converted to the
            // property's type, and a Date produced by that conversion is turned into a Timestamp
            // as well.
            if (value instanceof Date) {
                value = new Timestamp(((Date) value).getTime());
            } else {
                value = MRPUtil.convert(value, prop);
            }
            if (value instanceof Date) {
                value = new Timestamp(((Date) value).getTime());
            } else if ((value instanceof String) && "null".equals(value)) {
                value = "";
            }
            row.add(value);
        }
        for (Map.Entry<String, StringBuilder> entry : sqls.entrySet()) {
            StringBuilder sql = entry.getValue();
            // Placeholders are the column count plus two for fid and fentryid; e.g. three columns
            // give "?, ?, ?, ?, ?)".
            sql.append(", fid, fentryid) values (");
            List<Object> params = oneRow.get(entry.getKey());
            for (int i = 0; i < params.size(); i++) {
                sql.append("?, ");
            }
            sql.append("?, ?)");
        }
        for (Map.Entry<String, List<Object>> entry : oneRow.entrySet()) {
            String k = sqls.get(entry.getKey()).toString();
            List<Object[]> rows = args.computeIfAbsent(k, k1 -> new ArrayList<>());
            List<Object> v = entry.getValue();
            // fid and fentryid are appended last, in the same order as the two trailing columns in
            // the SQL.
            v.add(headId);
            v.add(entryId);
            rows.add(v.toArray());
            // The value list is copied by toArray before it is cleared, so the batch row keeps its
            // values.
            v.clear(); // 不重复创建
        }
        if (++size == 5000) {
            // Flushes and clears all buffered statements at once, so the final flush in the caller
            // only sends what remains.
            for (Map.Entry<String, List<Object[]>> entry : args.entrySet()) {
                DB.executeBatch(scmRoute, entry.getKey(), entry.getValue());
            }
            args.clear();
        }
    }

    /**
     * 保存运算替代最优下挂数据.<br><br>
     *
     * @param event
     */
    private void saveReplaceOptDetail(MRPEvent event, IMRPEnvProvider ctx) {
        // Timing and metrics are reported even when no head id is given and nothing is written.
        long totalStart = System.currentTimeMillis();
        Date execStartDate = new Date();
        IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        metricsRecord.setNumber(runLogModel.getNumber() + "_save_replace_opt_detail");
        metricsRecord.recordStartTime();

        String materialId = String.valueOf((Object) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        metricsRecord.setEntity("mrp_repalce_globaloptimum");
        Object temp = event.getParam(MultiThreadCacheKey.KEY_REPLACE_OBP_HEAD_ID);
        Long headId = MRPUtil.convert(temp, 0L);
        // Replacement optimum rows are written only when the event carries a positive head id;
        // that id becomes fid on every row.
        if(headId > 0L) {
            // 引用数据包
            Iterator<Map<String, Object>> datas = MRPCacheManager.getInst().getReplaceOptimumDetails2(ctx, materialId);
            // 总的明细条数
            String count = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getReplaceOptimumSplitKey(ctx.getMRPContextId(), materialId));
            // Same flow as saveDetail, but into the replacement optimum entity. It sets no reply
            // count on the event.
            if (datas.hasNext() && count != null) {
                DBRoute scmRoute = DBRoute.of("");
                ORM orm = ORM.create();
                IDataEntityType dt = orm.newDynamicObject("mrp_repalce_globaloptimum.entryentity").getDataEntityType();
                HashMap<String, StringBuilder> sqls = new HashMap<>();
                HashMap<String, List<Object[]>> args = new HashMap<>();
                HashMap<String, List<Object>> oneRow = new HashMap<>(); // 缓存临时数据包
                // 生成明细分录Id
                long[] genLongIds = orm.genLongIds(dt, Integer.parseInt(count));
                int x = 0;
                while (datas.hasNext()) {
                    Map<String, Object> m = datas.next();
                    Long entryId = genLongIds[x++];
                    saveDetailEntry(ctx, m, dt, sqls, oneRow, args, scmRoute, headId, entryId);
                }
                // Final flush of all statements still buffered after the row loop.
                for (Map.Entry<String, List<Object[]>> entry : args.entrySet()) {
                    DB.executeBatch(scmRoute, entry.getKey(), entry.getValue());
                }
                args.clear();
                // The reported id count is the cached count string, not a count of rows actually
                // iterated.
                metricsRecord.setIdcount(count);
            } else {
                metricsRecord.setIdcount("0");
            }
        }
        metricsRecord.calQueryTime();
        Map<String, String> labels = metricsRecord.getLabels();
        labels.put("materialid", materialId);
        labels.put("totaltime", String.valueOf(System.currentTimeMillis() - totalStart));
        IntellExceBizMetricsHelper.bizMetrics("mrp_mrpcalculate", execStartDate, labels);
    }

    private void clearBills(IMRPEnvProvider ctx, MRPEvent event, String bill) {
        // Timing starts before parsing the id list, so it includes every retry and wait.
        long totalStart = System.currentTimeMillis();
        Date execStartDate = new Date();
        IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        metricsRecord.setNumber(runLogModel.getNumber() + "_clear_bills");
        metricsRecord.setEntity(bill); // 目标单据
        metricsRecord.recordStartTime();
        // The ids arrive as a JSON array of longs and are deleted in a single call.
        String ids = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS).toString();

        ShardingHintContext dbCtx;
        // The sharding hint is bound to the entity's table alias.
        Object tableName = EntityMetadataCache.getDataEntityType(bill).getAlias();
        List<Long> all = JSON.parseArray(ids, Long.class);

        // The retry setting is the total number of delete attempts. Zero or less means no delete
        // is tried at all.
        int globalReTryCnt = (int) ctx.getCfgValue(EnvCfgItem.RETRY_CNT_BY_CLEAR_FAILURE);
        int reTryCnt = globalReTryCnt;
        while (reTryCnt-- > 0) {
            try {
                // 构建单据上下文
                dbCtx = ShardingHintContext.createAndSet(tableName.toString(),
                        new HintCondition[]{new HintCondition("", FilterType.in_range, all)});
                try {
                    IDataEntityType dt = EntityMetadataCache.getDataEntityType(bill);
                    DeleteServiceHelper.delete(dt, all.toArray());
                } finally {
                    // The hint context is closed in finally, whether the delete succeeds or
                    // throws.
                    if (dbCtx != null) dbCtx.close();
                }
                // 删除成功，不再重试
                break;
            } catch (Throwable e) {
                // Failures are logged with the bill key, the attempts left and the id list. After
                // the last attempt the method carries on without rethrowing.
                logger.warn(String.format("mrprunner-delete-bills: %s, %s, %s", bill, reTryCnt, ids), e);
                // 重试前等待，等待时间逐次递增
                try { Thread.sleep((globalReTryCnt - reTryCnt) * 100); } catch (InterruptedException e1) {
                    logger.warn(String.format("mrprunner-delete-bills-yield: %s, %s, %s", bill, reTryCnt, ids), e1);
                }
            }
        }

        metricsRecord.calQueryTime();
        // The id count reports how many ids were requested, whether or not the delete succeeded.
        metricsRecord.setIdcount(String.valueOf(all.size()));
        Map<String, String> labels = metricsRecord.getLabels();
        labels.put("totaltime", String.valueOf(System.currentTimeMillis() - totalStart));
        // Delete metrics are labelled with the event id rather than a material id.
        labels.put("eventid", event.getEventId());
        IntellExceBizMetricsHelper.bizMetrics("mrp_mrpcalculate", execStartDate, labels);
    }
}
