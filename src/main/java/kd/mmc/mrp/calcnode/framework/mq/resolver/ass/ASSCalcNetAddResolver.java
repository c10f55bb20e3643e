package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * ASS计算净增量解析器
 *
 */
public class ASSCalcNetAddResolver implements IEventResolver {

    private static final Log logger = LogFactory.getLog(ASSCalcNetAddResolver.class);

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {

        //获取明细单据头id
        String detailHeadIdStr = (String) event.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID);
        long detailHeadId = Long.parseLong(detailHeadIdStr);

        //获取需求组织ID
        String requireOrgIdStr = (String) event.getParam(MultiThreadCacheKey.KEY_DEMAND_GROUP);
        long requireOrgId = Long.parseLong(requireOrgIdStr);

        //获取物料ID
        String materialIdStr = (String) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID);
        List<Long> materialIdList = SerializationUtils.fromJsonStringToList(materialIdStr, Long.class);

        //获取运算日志ID
        String mrpRunLogIdStr = (String) event.getParam(MultiThreadCacheKey.KEY_CALC_DETAIL_ID);
        long mrpRunLogId = Long.parseLong(mrpRunLogIdStr);

        //加载ASS明细数据
        Map<String, Map<Long, JSONObject>> assDetailMap = loadAssDetailFromRedis(ctx, requireOrgId, materialIdList);

        //加载MRP需求数量
        Map<String, Map<Long, BigDecimal>> mrpDemandQtyMap = loadMrpDemandQty(requireOrgId, materialIdList, mrpRunLogId);

        //合并数据
        List<JSONObject> mergeDataList = mergeData(assDetailMap, mrpDemandQtyMap, mrpRunLogId);

        //保存数据
        saveData(event, mergeDataList, detailHeadId);

    }

    /**
     * 保存数据
     *
     * @param event         MRPEvent
     * @param mergeDataList List<JSONObject>
     * @param detailHeadId  long
     */
    private void saveData(MRPEvent event, List<JSONObject> mergeDataList, long detailHeadId) {

        StringBuilder sql = new StringBuilder();
        sql.append("insert into t_mrp_assnetadddetail_e (");
        sql.append("fid, fentryid, fseq, fdemandgroup, frequireorg,");
        sql.append("fmaterial, fmaterialattr, fdemanddate, fassdemandqty, fmrpdemandqty,");
        sql.append("fnetaddqty, fweekstart, fmonthstart");
        sql.append(") values (");
        sql.append("?, ?, ?, ?, ?,");
        sql.append("?, ?, ?, ?, ?,");
        sql.append("?, ?, ?");
        sql.append(");");

        long[] ids = ID.genLongIds(mergeDataList.size());
        List<Object[]> paramsList = new ArrayList<>(mergeDataList.size());
        for (int i = 0; i < mergeDataList.size(); i++) {
            JSONObject json = mergeDataList.get(i);
            Object[] params = new Object[13];
            params[0] = detailHeadId;
            params[1] = ids[i];
            params[2] = i + 1;
            params[3] = MRPUtil.convert(json.get("demandgroup"), 0L);
            params[4] = MRPUtil.convert(json.get("requireorg"), 0L);
            params[5] = MRPUtil.convert(json.get("material"), 0L);
            params[6] = MRPUtil.convert(json.get("materialattr"), "");
            params[7] = new Timestamp(json.getLong("demanddate"));
            params[8] = MRPUtil.convert(json.get("assdemandqty"), BigDecimal.ZERO);
            params[9] = MRPUtil.convert(json.get("mrpdemandqty"), BigDecimal.ZERO);
            params[10] = MRPUtil.convert(json.get("netaddqty"), BigDecimal.ZERO);
            params[11] = getWeekStart(json.getLong("demanddate"));
            params[12] = getMonthStart(json.getLong("demanddate"));
            paramsList.add(params);
        }
        if (!paramsList.isEmpty()) {
            DB.executeBatch(DBRoute.of("scm"), sql.toString(), paramsList);

            event.setParam(MultiThreadCacheKey.KEY_DETAILS, JSON.toJSONString(new int[]{0, 0, paramsList.size(), 0}, SerializerFeature.DisableCircularReferenceDetect));
        }

    }

    private Timestamp getWeekStart(long demandDate) {
        Calendar calendar = getISOCalendar(demandDate);
        calendar.set(Calendar.DAY_OF_WEEK, 2);
        return new Timestamp(calendar.getTimeInMillis());
    }

    private Timestamp getMonthStart(long demandDate) {
        Calendar calendar = getISOCalendar(demandDate);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return new Timestamp(calendar.getTimeInMillis());
    }


    private Calendar getISOCalendar(long demandDate) {
        //ISO8601周历设置：第一天为星期1，首周最少4天
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(2);
        calendar.setMinimalDaysInFirstWeek(4);
        calendar.setTimeInMillis(demandDate);
        return calendar;
    }

    private List<JSONObject> mergeData(Map<String, Map<Long, JSONObject>> assDetailMap, Map<String, Map<Long, BigDecimal>> mrpDemandQtyMap, long mrpRunLogId) {

        //合并结果
        List<JSONObject> mergeDataList = new ArrayList<>(assDetailMap.size());

        //仅在MRP中有需求的物料也参与合并
        for (String mapKey : mrpDemandQtyMap.keySet()) {
            assDetailMap.putIfAbsent(mapKey, new HashMap<>(0));
        }

        for (Iterator<Map.Entry<String, Map<Long, JSONObject>>> assDetailIterator = assDetailMap.entrySet().iterator(); assDetailIterator.hasNext(); ) {
            Map.Entry<String, Map<Long, JSONObject>> assDetailEntry = assDetailIterator.next();

            //获取map key
            String mapKey = assDetailEntry.getKey();

            //获取mrp需求日期对应需求map
            Map<Long, BigDecimal> mrpQtyMap = mrpDemandQtyMap.get(mapKey);
            if (mrpQtyMap == null) {
                mrpQtyMap = new HashMap<>(0);
            }

            JSONObject tempJson = null;

            Map<Long, JSONObject> jsonMap = assDetailEntry.getValue();
            for (Iterator<Map.Entry<Long, JSONObject>> jsonIterator = jsonMap.entrySet().iterator(); jsonIterator.hasNext(); ) {
                Map.Entry<Long, JSONObject> jsonEntry = jsonIterator.next();

                //获取需求日期时间戳
                Long demandDate = jsonEntry.getKey();

                //获取需求详情
                JSONObject json = jsonEntry.getValue();

                if (tempJson == null) {
                    tempJson = json;
                }

                //从MRP需求日期数据中获取对应需求日期下的需求数量
                BigDecimal mrpQty = mrpQtyMap.remove(demandDate);
                mrpQty = mrpQty == null ? BigDecimal.ZERO : mrpQty;
                json.put("mrpdemandqty", mrpQty);

                //ASS需求数量 - MRP需求数量 = 净增量
                BigDecimal assDemandQty = MRPUtil.convert(json.getBigDecimal("assdemandqty"), BigDecimal.ZERO);
                json.put("netaddqty", assDemandQty.subtract(mrpQty));

                mergeDataList.add(json);

            }

            //ASS中没有明细时，需求组织和物料取自map key
            if (tempJson == null) {
                String[] orgAndMaterial = mapKey.split("\u0001");
                tempJson = new JSONObject();
                tempJson.put("requireorg", Long.valueOf(orgAndMaterial[0]));
                tempJson.put("material", Long.valueOf(orgAndMaterial[1]));
            }

            //装载从MRP中新增的数据
            if (!mrpQtyMap.isEmpty()) {
                for (Iterator<Map.Entry<Long, BigDecimal>> mrpEntry = mrpQtyMap.entrySet().iterator(); mrpEntry.hasNext(); ) {
                    Map.Entry<Long, BigDecimal> entry = mrpEntry.next();
                    Long demandDate = entry.getKey();
                    BigDecimal mrpQty = entry.getValue();

                    JSONObject json = new JSONObject();
                    json.put("demandgroup", MRPUtil.convert(tempJson.get("demandgroup"), 0L));
                    json.put("requireorg", MRPUtil.convert(tempJson.get("requireorg"), 0L));
                    json.put("material", MRPUtil.convert(tempJson.get("material"), 0L));
                    json.put("materialattr", MRPUtil.convert(tempJson.get("materialattr"), ""));
                    json.put("demanddate", demandDate);
                    json.put("assdemandqty", BigDecimal.ZERO);
                    json.put("mrpdemandqty", mrpQty);
                    json.put("netaddqty", mrpQty.negate());

                    mergeDataList.add(json);
                }
            }

        }
        return mergeDataList;
    }

    private Map<String, Map<Long, BigDecimal>> loadMrpDemandQty(long requireOrgId, List<Long> materialIdList, long mrpRunLogId) {
        Map<String, Map<Long, BigDecimal>> mrpDemandQtyMap = new HashMap<>(materialIdList.size());

        //根据id获取单据编号
        DynamicObject mrpRunLog = BusinessDataServiceHelper.loadSingleFromCache(mrpRunLogId, "mrp_caculate_log", "number");
        if (mrpRunLog == null) {
            logger.error("根据mrp运算日志id[{}]未找到对应的日志数据", mrpRunLogId);
            return mrpDemandQtyMap;
        }

        String mrpRunLogNumber = mrpRunLog.getString("number");
        QFilter[] filters = new QFilter[]{
                new QFilter("caculatelog", "=", mrpRunLogNumber),
                new QFilter("entryentity.requireorg", "=", requireOrgId),
                new QFilter("entryentity.material", "in", materialIdList),
                new QFilter("entryentity.supplyorg", ">", 0L)
        };

        String selectFields = "entryentity.requireorg requireorg, entryentity.material material, entryentity.demanddate demanddate, entryentity.demandqty demandqty, entryentity.supplybillf7 supplybillf7, entryentity.supplysourceentity supplysourceentity";
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_calcdetail", selectFields, filters, null);

        for (Row row : dataSet) {
            //过滤协同台运算源的数据
            String supplySourceEntity = MRPUtil.convert(row.getString("supplysourceentity"), "");
            String supplyBillF7 = MRPUtil.convert(row.getString("supplybillf7"), "");
            String supplyType = getSupplyType(supplySourceEntity, supplyBillF7);
            if ("mrp_collaborativeorder".equals(supplyType)) {
                continue;
            }

            //过滤需求日期为空的数据
            Date demandDate = row.getDate("demanddate");
            if (demandDate == null) {
                continue;
            }

            Long requireOrg = MRPUtil.convert(row.get("requireorg"), 0L);
            Long material = MRPUtil.convert(row.get("material"), 0L);
            BigDecimal demandQty = MRPUtil.convert(row.get("demandqty"), BigDecimal.ZERO);
            String mapKey = buildMapKey(requireOrg, material);
            Map<Long, BigDecimal> qtyMap = mrpDemandQtyMap.computeIfAbsent(mapKey, v -> new HashMap<>(16));
            qtyMap.merge(demandDate.getTime(), demandQty, BigDecimal::add);
        }
        dataSet.close();
        return mrpDemandQtyMap;
    }

    private Map<String, Map<Long, JSONObject>> loadAssDetailFromRedis(IMRPEnvProvider ctx, long requireOrgId, List<Long> materialIdList) {
        Map<String, Map<Long, JSONObject>> assDetailMap = new HashMap<>(materialIdList.size());
        //从redis缓存中获取数据
        MRPCacheManager manager = MRPCacheManager.getInst();
        for (Long materialId : materialIdList) {
            Iterator<Map<String, Object>> materialDetails = manager.getMaterialDetails2(ctx, materialId.toString());
            while (materialDetails.hasNext()) {
                Map<String, Object> next = materialDetails.next();

                //过滤协同台运算源的数据
                String supplySourceEntity = MRPUtil.convert(next.get("supplysourceentity"), "");
                String supplyBillF7 = MRPUtil.convert(next.get("supplybillf7"), "");
                String supplyType = getSupplyType(supplySourceEntity, supplyBillF7);
                if ("mrp_collaborativeorder".equals(supplyType)) {
                    continue;
                }

                //过滤需求组织
                Long requireOrg = MRPUtil.convert(next.get("requireorg"), 0L);
                if (requireOrg != 0 && requireOrg == requireOrgId) {
                    //过滤供应组织
                    Long supplyOrg = MRPUtil.convert(next.get("supplyorg"), 0L);
                    if (supplyOrg == 0L) {
                        continue;
                    }

                    //过滤需求日期
                    Long demandDate = MRPUtil.convert(next.get("demanddate"), 0L);
                    if (demandDate == 0L) {
                        continue;
                    }
                    //需求分组
                    Long demandGroup = MRPUtil.convert(next.get("demandgroup"), 0L);
                    //物料属性
                    String materialAttr = MRPUtil.convert(next.get("materialattr"), "");
                    //需求数量
                    BigDecimal demandQty = MRPUtil.convert(next.get("demandqty"), BigDecimal.ZERO);

                    //按需求组织和物料分组，同一需求日期累加需求数量
                    String mapKey = buildMapKey(requireOrgId, materialId);
                    Map<Long, JSONObject> jsonMap = assDetailMap.computeIfAbsent(mapKey, v -> new HashMap<>(16));
                    JSONObject json = jsonMap.get(demandDate);
                    if (json == null) {
                        json = new JSONObject();
                        json.put("demandgroup", demandGroup);
                        json.put("requireorg", requireOrgId);
                        json.put("material", materialId);
                        json.put("materialattr", materialAttr);
                        json.put("demanddate", demandDate);
                        json.put("assdemandqty", demandQty);
                        jsonMap.put(demandDate, json);
                    } else {
                        json.put("assdemandqty", json.getBigDecimal("assdemandqty").add(demandQty));
                    }

                }
            }
        }

        return assDetailMap;
    }

    private String buildMapKey(long requireOrgId, long materialId) {
        return requireOrgId + "\u0001" + materialId;
    }

    /**
     * 获取运算源单据标识
     *
     * @param supplySourceEntity 运算源单据实体
     * @param supplyBillF7       运算源单据
     * @return 单据标识
     */
    private String getSupplyType(String supplySourceEntity, String supplyBillF7) {
        if (StringUtils.isNotBlank(supplySourceEntity)) {
            return supplySourceEntity;
        } else {
            return supplyBillF7;
        }
    }
}
