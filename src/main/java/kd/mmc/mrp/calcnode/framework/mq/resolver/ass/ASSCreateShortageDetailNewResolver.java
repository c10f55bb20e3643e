package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.common.util.DoubleArrayBinarySerializer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.mservice.algorithm.IASSCreateShortageDetailExt;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class ASSCreateShortageDetailNewResolver implements IEventResolver {

    private static final String DATE_MAP = "datemap";
    private static final Log logger = LogFactory.getLog(ASSCreateShortageDetailNewResolver.class);
    private IASSCreateShortageDetailExt extPlugin;
    private static final String cachekey = "ASS_SHORTAGE_FIELDS";

    private Set<String> extQueryDetailFields(IMRPEnvProvider ctx) {
        if (extPlugin != null) {
            Set<String> extQueryDetailFields = extPlugin.getExtQueryDetailFields(ctx);
            if (extQueryDetailFields != null && !extQueryDetailFields.isEmpty()) {
                return extQueryDetailFields;
            }
        }
        return new HashSet<>(0);
    }

    private List<Object[]> extEntryInsertFields(IMRPEnvProvider ctx) {
        if (extPlugin != null) {
            List<Object[]> extDetailInsertFields = extPlugin.getExtDetailInsertFields(ctx);
            if (extDetailInsertFields != null && !extDetailInsertFields.isEmpty()) {
                return extDetailInsertFields;
            }
        }
        return new ArrayList<>(0);
    }

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        KDCloudASSEnv kdCloudASSEnv = (KDCloudASSEnv) ctx;
        extPlugin = ExtPluginUtil.getProxyPlugin(null, IASSCreateShortageDetailExt.class,
                "MRP_ASS_CREATE_SHORTAGE_DETAIL_EXT", null);
        Set<String> maIds = SerializationUtils.fromJsonString(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString(), Set.class);
        Set<Long> materialIds = maIds.stream().map(Long::valueOf).collect(Collectors.toSet());

        // 物料组
        QFilter bagoupfilter = new QFilter("standard", "=", kdCloudASSEnv.getMaterialGroup());
        DynamicObjectCollection macolls = QueryServiceHelper.query("bd_materialgroupdetail", "material,group", bagoupfilter.toArray());
        Map<Long, Long> groupMap = macolls.stream().collect(Collectors.toMap(row -> row.getLong("material"), row -> row.getLong("group"), (v1, v2) -> v1));

        QFilter mafilter = new QFilter("id", "in", materialIds);
        DynamicObjectCollection unitcolls = QueryServiceHelper.query("bd_material", "id,baseunit.precision precision", mafilter.toArray());
        Map<Long, Integer> precisionMap = unitcolls.stream().collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getInt("precision"), (v1, v2) -> v1));

        // 取到之前预先插入的数据
        Long pk = Long.valueOf(event.getParam(MultiThreadCacheKey.KEY_CALC_DETAIL_ID).toString());
        String entity = "mrp_calcdetail";
        if (ctx instanceof KDCloudASSEnv) {
            entity = "mrp_assdetail";
        }
        //查询需求信息
        DynamicObjectCollection query = QueryServiceHelper.query(entity, String.join(",", getSelectFields(ctx)), getQFilter(ctx.getRunLogNumber(), materialIds, kdCloudASSEnv));
        Map<Long, List<DynamicObject>> collect = query.stream().collect(Collectors.groupingBy(row -> row.getLong("material")));
        Map<String, Date> stringDateMap = generateDailyColumnList(ctx);
        if (stringDateMap.isEmpty()) {
            return;
        }
        Date minfdate = stringDateMap.get("begindate");
        Date maxfdate = stringDateMap.get("enddate");

        Map<Long, Set<Long>> demandMap = kdCloudASSEnv.getDemandMap();
        HashMap<Long, Long> dMap = demandMap.entrySet().stream()
                .collect(HashMap::new, (m1, e1) -> {
                    for (Long l : e1.getValue()) {
                        m1.put(l, e1.getKey());
                    }
                }, (m2, m1) -> m2.putAll(m1));

        // 对原始数据进行预处理
        if (extPlugin != null) {
            extPlugin.preProcessDetailData(ctx, materialIds);
        }

        //计算数据
        Map<String, JSONObject> dataMap = new HashMap<>(2);
        collect.entrySet()
                .stream()
                .forEach(c -> dataMap.putAll(cauclateDatas(kdCloudASSEnv, groupMap, precisionMap, c.getValue(), dMap, minfdate, maxfdate)));

        //保存数据
        for (JSONObject json : dataMap.values()) {
            try {
                saveDatas(ctx, pk, json);
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }



    private Date genMondayByDate(Date mindate) {
        LocalDate localDate = mindate.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        LocalDate startOfWeek = localDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        return Date.from(startOfWeek.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }


    private Map<String, Date> generateDailyColumnList(IMRPEnvProvider ctx) {
        Map<String, Date> map = new HashMap<>(2);
        String customParams = ctx.getCustomParams("ASS_SHORTAGE_FIELDS");
        List<JSONObject> dateList = JSONObject.parseArray(customParams, JSONObject.class);
        Map<String, List<String>> showDateColumnMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(dateList)) {
            return map;
        }
        // 获取最后一个日期
        JSONObject lastDateJson = dateList.get(dateList.size() - 1);
        Date lastFieldDate = lastDateJson.getDate("fielddate");
        long lastDateTime = lastFieldDate.getTime();
        PlanModel planModel = ctx.getService(PlanModel.class);
        Date plandate = planModel.getPlanDataByParam("plandate", new Date());
        Date firstDate = DateUtils.getMondayDateOfWeek(plandate);
        List<Date> dailyColumnList = (List<Date>) (List) showDateColumnMap.computeIfAbsent("showDailyColumns",
                v -> new ArrayList<>());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstDate);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        // 报表日期只有 35，但是需要将最后一个日期纳入
        while (dailyColumnList.size() < 35 && calendar.getTimeInMillis() <= lastDateTime) {
            dailyColumnList.add(calendar.getTime());
            calendar.add(Calendar.DATE, 1);
        }
        List<Date> weekColumnList = (List<Date>) (List) showDateColumnMap.computeIfAbsent("showWeekColumns",
                v -> new ArrayList<>());
        Date currentWeekFirstDate = null;
        // 报表日期只有 78，但是需要将最后一个日期纳入
        while (weekColumnList.size() < 78 && calendar.getTimeInMillis() <= lastDateTime) {
            Date firstDateOfWeek = DateUtils.getMondayDateOfWeek(calendar.getTime());
            if (currentWeekFirstDate != null && currentWeekFirstDate.getTime() == firstDateOfWeek.getTime()) {
                calendar.add(Calendar.DATE, 1);
                continue;
            }
            currentWeekFirstDate = firstDateOfWeek;
            weekColumnList.add(firstDateOfWeek);
            calendar.add(Calendar.DATE, 1);
        }
        Date begindate = dailyColumnList.get(0);
        map.put("begindate", begindate);
        Date enddate = weekColumnList.size() == 0 ? dailyColumnList.get(dailyColumnList.size()-1) : weekColumnList.get(weekColumnList.size()-1);
        map.put("enddate", enddate);

        return map;
    }


    private Map<String, JSONObject> cauclateDatas(KDCloudASSEnv ctx,
                                              Map<Long, Long> groupMap,
                                              Map<Long, Integer> precisionMap,
                                              List<DynamicObject> value, HashMap<Long, Long> dMap, Date minfdate, Date maxfdate) {
        String customParams = ctx.getCustomParams("ASS_SHORTAGE_FIELDS");
        List<JSONObject> dateList = JSONObject.parseArray(customParams, JSONObject.class);
        Map<String, JSONObject> map = new HashMap<>(8);
        for (DynamicObject row : value) {
            Long orgId = 0L;
            if (Objects.nonNull(row.get("requireorg")) && row.getLong("requireorg") > 0) {
                orgId = row.getLong("requireorg");
            } else {
                orgId = row.getLong("supplyorg");
            }
            Long demandGroup = dMap.containsKey(orgId) ? dMap.get(orgId) : 0L;
            Long materialId = row.getLong("material");
            boolean cisincreq = row.getBoolean("cisincreq");
            int precision = precisionMap.containsKey(materialId) ? precisionMap.get(materialId) : 4;

            Long materialType = row.getLong("materialtype");
            if (groupMap.containsKey(materialId)) {
                // 使用标准物料组
                materialType = groupMap.get(materialId);
            } else {
                materialType = 0L;
            }

            String key = demandGroup + "\u0001" + materialId;

            String supplybilltype = row.getString("supplybilltype");
            String supplybillf7 = row.getString("supplybillf7");

            String supplySourceEntity = row.getString("supplysourceentity");
            String supplyType = StringUtils.isNotBlank(supplySourceEntity) ? supplySourceEntity : supplybillf7;

            Date demanddate = row.getDate("demanddate");
            Date supplydate = row.getDate("supplydate");

            String requireDateString = "";
            if (demanddate != null) {
                requireDateString = DateUtils.formatDate(demanddate);
            }
            String supplyDateString = DateUtils.formatDate(supplydate);
            BigDecimal demandQty = row.getBigDecimal("demandqty").setScale(precision, RoundingMode.HALF_UP);
            BigDecimal supplyQty = row.getBigDecimal("supplyqty").setScale(precision, RoundingMode.HALF_UP);
            String materialattr = row.getString("materialattr");
            Boolean iskeypart = row.getBoolean("iskeypart");
            JSONObject json = map.get(key);
            if (json == null) {
                Integer leadTime = MRPUtil.getLeadTime(ctx, materialId.toString(), orgId.toString());
                json = new JSONObject();
                json.put("requireorg", orgId);
                json.put("demandgroup", demandGroup);
                json.put("material", materialId);
                json.put("materialtype", materialType);
                json.put("materialattr", materialattr);// 第一次就复制
                json.put("iskeypart", iskeypart);// 第一次就复制
                json.put("leadtime", leadTime);
                json.put("confirmstatus", "A");
                json.put("invqty", BigDecimal.ZERO);
                json.put("requireqty", BigDecimal.ZERO);
                json.put("inrequireqty", BigDecimal.ZERO);
                json.put("onwayqty", BigDecimal.ZERO);
                json.put("confirmqty", BigDecimal.ZERO);
                json.put("shortageqty", BigDecimal.ZERO);
                json.put("suppliercapacity", ctx.getCpMap().containsKey(key) ? ctx.getCpMap().get(key) : BigDecimal.ZERO);
                Map<String, JSONObject> dateMap = new LinkedHashMap<>(dateList.size());
                for (JSONObject dateJson : dateList) {
                    JSONObject obj = new JSONObject();
                    obj.put("fieldname", dateJson.getString("fieldname"));
                    obj.put("fielddate", dateJson.getDate("fielddate"));
                    obj.put("crequireqty", BigDecimal.ZERO);
                    obj.put("cinvqty", BigDecimal.ZERO);
                    obj.put("conwayqty", BigDecimal.ZERO);
                    obj.put("cconfirmqty", BigDecimal.ZERO);
                    obj.put("cshortageqty", BigDecimal.ZERO);
                    obj.put("cinrequireqty", BigDecimal.ZERO);
                    dateMap.put(dateJson.getString("fieldname"), obj);
                }
                json.put(DATE_MAP, dateMap);

                JSONObject requireJson = dateMap.get(requireDateString);
                if (requireJson != null) {
                    json.put("requireqty", demandQty);
                    requireJson.put("crequireqty", demandQty);
                    if (cisincreq) {
                        json.put("inrequireqty", demandQty);
                        requireJson.put("cinrequireqty", demandQty);
                    } else {
                        json.put("inrequireqty", BigDecimal.ZERO);
                        requireJson.put("cinrequireqty", BigDecimal.ZERO);
                    }
                }
                JSONObject supplyJson = dateMap.get(supplyDateString);
                if (supplyJson != null) {
                    if ("im_inv_realbalance".equals(supplyType)) {
                        json.put("invqty", supplyQty);
                    } else if ("mrp_collaborativeorder".equals(supplyType)
                            || ResManager.loadKDString("新建计划订单", "KDCloudDataSaver_0",
                            "mmc-mrp-mservice", new Object[0]).equals(supplybilltype)) {
                        // 判断供应来源是不是协同订单或者指定新建计划订单所产生的
                        json.put("onwayqty", BigDecimal.ZERO);
                        supplyJson.put("conwayqty", BigDecimal.ZERO);
                    } else {
                        json.put("onwayqty", supplyQty);
                        supplyJson.put("conwayqty", supplyQty);
                        json.put("confirmqty", supplyQty);
                        supplyJson.put("cconfirmqty", supplyQty);
                    }
                }
                if (extPlugin != null) {
                    extPlugin.processDetailData(ctx, json, row);
                }
                map.put(key, json);
            } else {
                Integer leadTime = MRPUtil.getLeadTime(ctx, materialId.toString(), orgId.toString());
                if (leadTime > json.getInteger("leadtime")) {
                    json.put("leadtime", leadTime);// 再给Leadtime赋值
                }
                if (row.getBoolean("iskeypart")) {
                    json.put("iskeypart", iskeypart);
                }
                if (materialattr.equals("10040")) {
                    json.put("materialattr", materialattr);
                } else if (materialattr.equals("10050") && !json.get("materialattr").equals("10040")) {
                    json.put("materialattr", materialattr);
                } else if (materialattr.equals("10030") && !json.get("materialattr").equals("10040") && !json.get("materialattr").equals("10050")) {
                    json.put("materialattr", materialattr);
                }

                Map<String, JSONObject> dateMap = (Map<String, JSONObject>) json.get(DATE_MAP);
                JSONObject requireJson = dateMap.get(requireDateString);
                if (requireJson != null) {
                    json.put("requireqty", demandQty.add(json.getBigDecimal("requireqty")));
                    requireJson.put("crequireqty", demandQty.add(requireJson.getBigDecimal("crequireqty")));
                    if (cisincreq) {
                        json.put("inrequireqty", demandQty.add(json.getBigDecimal("inrequireqty")));
                        requireJson.put("cinrequireqty", demandQty.add(requireJson.getBigDecimal("cinrequireqty")));
                    } else {
                        json.put("inrequireqty", BigDecimal.ZERO.add(json.getBigDecimal("inrequireqty")));
                        requireJson.put("cinrequireqty", BigDecimal.ZERO.add(requireJson.getBigDecimal("cinrequireqty")));
                    }
                }
                JSONObject supplyJson = dateMap.get(supplyDateString);
                if (supplyJson != null) {
                    if ("im_inv_realbalance".equals(supplyType)) {
                        json.put("invqty", supplyQty.add(json.getBigDecimal("invqty")));
                    } else if ("mrp_collaborativeorder".equals(supplyType)
                            || ResManager.loadKDString("新建计划订单", "KDCloudDataSaver_0",
                            "mmc-mrp-mservice", new Object[0]).equals(supplybilltype)) {
                        // 判断供应来源是不是协同订单或者指定新建计划订单所产生的
                        json.put("onwayqty", json.getBigDecimal("onwayqty"));
                        supplyJson.put("conwayqty", supplyJson.getBigDecimal("conwayqty"));

                    } else {
                        json.put("onwayqty", supplyQty.add(json.getBigDecimal("onwayqty")));
                        supplyJson.put("conwayqty", supplyQty.add(supplyJson.getBigDecimal("conwayqty")));
                        json.put("confirmqty", supplyQty.add(json.getBigDecimal("confirmqty")));
                        supplyJson.put("cconfirmqty", supplyQty.add(supplyJson.getBigDecimal("cconfirmqty")));
                    }
                }
                if (extPlugin != null) {
                    // 执行后置数据处理
                    extPlugin.processDetailData(ctx, json, row);
                }
            }
        }

        //处理分区之外的数据
        for(Map.Entry<String, JSONObject> entry: map.entrySet()) {
            Map<String, JSONObject> dateMap = (Map<String, JSONObject>) entry.getValue().get(DATE_MAP);
            //处理分区开始前的数据
            List<String> fielddates = dateMap.entrySet().stream().filter(d -> d.getValue().getDate("fielddate").before(minfdate)).map(d -> d.getKey()).collect(Collectors.toList());
            List<JSONObject> objects = dateMap.entrySet().stream().filter(d -> d.getValue().getDate("fielddate").before(minfdate)).map(d -> d.getValue()).collect(Collectors.toList());

            BigDecimal conwayqty = objects.stream().map(o -> o.getBigDecimal("conwayqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal cconfirmqty = objects.stream().map(o -> o.getBigDecimal("cconfirmqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal crequireqty = objects.stream().map(o -> o.getBigDecimal("crequireqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal cinrequireqty = objects.stream().map(o -> o.getBigDecimal("cinrequireqty")).reduce(BigDecimal.ZERO, BigDecimal::add);

            List<JSONObject> curobjects = dateMap.entrySet().stream().filter(d -> d.getValue().getDate("fielddate").compareTo(minfdate) == 0).map(d -> d.getValue()).collect(Collectors.toList());
            if (curobjects.size() > 0) {
                JSONObject jsonObject = curobjects.get(0);
                jsonObject.put("cinvqty", entry.getValue().getBigDecimal("invqty"));
                jsonObject.put("cinrequireqty", cinrequireqty.add(jsonObject.getBigDecimal("cinrequireqty")));
                jsonObject.put("conwayqty", conwayqty.add(jsonObject.getBigDecimal("conwayqty")));
                jsonObject.put("cconfirmqty", cconfirmqty.add(jsonObject.getBigDecimal("cconfirmqty")));
                jsonObject.put("crequireqty", crequireqty.add(jsonObject.getBigDecimal("crequireqty")));
            }


            for (String fielddate : fielddates) {
                dateMap.remove(fielddate);
            }
        }

        //处理分区结束天后的数据
        for(Map.Entry<String, JSONObject> entry: map.entrySet()) {
            Map<String, JSONObject> dateMap = (Map<String, JSONObject>) entry.getValue().get(DATE_MAP);
            //处理分区结束后的数据
            List<String> fielddates = dateMap.entrySet().stream().filter(d -> d.getValue().getDate("fielddate").after(maxfdate)).map(d -> d.getKey()).collect(Collectors.toList());
            List<JSONObject> objects = dateMap.entrySet().stream().filter(d -> d.getValue().getDate("fielddate").after(maxfdate)).map(d -> d.getValue()).collect(Collectors.toList());

            BigDecimal cinvqty = objects.stream().map(o -> o.getBigDecimal("cinvqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal cinrequireqty = objects.stream().map(o -> o.getBigDecimal("cinrequireqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal conwayqty = objects.stream().map(o -> o.getBigDecimal("conwayqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal cconfirmqty = objects.stream().map(o -> o.getBigDecimal("cconfirmqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal crequireqty = objects.stream().map(o -> o.getBigDecimal("crequireqty")).reduce(BigDecimal.ZERO, BigDecimal::add);

            List<JSONObject> curobjects = dateMap.entrySet().stream().filter(d -> d.getValue().getDate("fielddate").compareTo(maxfdate) == 0).map(d -> d.getValue()).collect(Collectors.toList());
            if (curobjects.size() > 0) {
                JSONObject jsonObject = curobjects.get(0);
                jsonObject.put("cinrequireqty", cinrequireqty.add(jsonObject.getBigDecimal("cinrequireqty")));
                jsonObject.put("conwayqty", conwayqty.add(jsonObject.getBigDecimal("conwayqty")));
                jsonObject.put("cconfirmqty", cconfirmqty.add(jsonObject.getBigDecimal("cconfirmqty")));
                jsonObject.put("crequireqty", crequireqty.add(jsonObject.getBigDecimal("crequireqty")));
            }
            for (String fielddate : fielddates) {
                dateMap.remove(fielddate);
            }

        }
        return map;
    }


    /**
     * 保存数据
     */
    private void saveDatas(IMRPEnvProvider ctx, Long pk, JSONObject json) throws IOException {
        List<Object[]> extEntryFields = extEntryInsertFields(ctx);
        int fixedEntryParamSize = 24;

        int entryParamSize = fixedEntryParamSize;
        if (extEntryFields != null && !extEntryFields.isEmpty()) {
            entryParamSize += extEntryFields.size();
        }
        Object[] entryData = new Object[entryParamSize];
        Map<String, JSONObject> dateMap = (Map<String, JSONObject>) json.get(DATE_MAP);

        ORM orm = ORM.create();
        long entryId = orm.genLongId("mrp_materialdetail_before.entryentity");
        entryData[0] = pk;
        entryData[1] = entryId;
        entryData[2] = json.getLong("requireorg");
        entryData[3] = json.getLong("material");
        entryData[4] = json.getString("materialattr");
        entryData[5] = json.getLong("materialtype");
        entryData[6] = json.getBoolean("iskeypart");
        entryData[7] = json.getString("confirmstatus");
        entryData[8] = reducePrecision(json.getBigDecimal("suppliercapacity"), json);
        entryData[9] = reducePrecision(json.getBigDecimal("invqty"), json);
        entryData[10] = reducePrecision(json.getBigDecimal("requireqty"), json);
        entryData[11] = reducePrecision(json.getBigDecimal("inrequireqty"), json);
        entryData[12] = reducePrecision(json.getBigDecimal("onwayqty"), json);
        entryData[13] = reducePrecision(json.getBigDecimal("confirmqty"), json);
        entryData[14] = reducePrecision(json.getBigDecimal("confirmqty").add(json.getBigDecimal("invqty")).subtract(json.getBigDecimal("requireqty")), json);
        entryData[15] = json.getInteger("leadtime");

        double[] crequireqtys = new double[dateMap.size()];
        double[] cinrequireqtys = new double[dateMap.size()];
        double[] cinvqtys = new double[dateMap.size()];
        double[] conwayqtys = new double[dateMap.size()];
        double[] cconfirmqtys = new double[dateMap.size()];
        double[] shortageqtys = new double[dateMap.size()];
        double[] fielddates = new double[dateMap.size()];

        int i = 0;
        BigDecimal shortageQty = BigDecimal.ZERO;
        for (JSONObject subEntry : dateMap.values()) {
            fielddates[i] = subEntry.getDate("fielddate").getTime();
            crequireqtys[i] = reducePrecision(subEntry.getBigDecimal("crequireqty"), subEntry).doubleValue();
            cinrequireqtys[i] = reducePrecision(subEntry.getBigDecimal("cinrequireqty"), subEntry).doubleValue();
            cinvqtys[i] = reducePrecision(subEntry.getBigDecimal("cinvqty"), subEntry).doubleValue();
            conwayqtys[i] = reducePrecision(subEntry.getBigDecimal("conwayqty"), subEntry).doubleValue();
            cconfirmqtys[i] = reducePrecision(subEntry.getBigDecimal("cconfirmqty"), subEntry).doubleValue();
            shortageQty = shortageQty.add(subEntry.getBigDecimal("cconfirmqty"))
                    .add(subEntry.getBigDecimal("cinvqty")).subtract(subEntry.getBigDecimal("crequireqty"));
            shortageqtys[i] = reducePrecision(shortageQty, subEntry).doubleValue();
            i++;
        }

        entryData[16] = DoubleArrayBinarySerializer.serialize(crequireqtys);
        entryData[17] = DoubleArrayBinarySerializer.serialize(cinrequireqtys);
        entryData[18] = DoubleArrayBinarySerializer.serialize(cinvqtys);
        entryData[19] = DoubleArrayBinarySerializer.serialize(conwayqtys);
        entryData[20] = DoubleArrayBinarySerializer.serialize(cconfirmqtys);
        entryData[21] = DoubleArrayBinarySerializer.serialize(shortageqtys);
        entryData[22] = DoubleArrayBinarySerializer.serialize(fielddates);
        entryData[23] = json.getLong("demandgroup");
        // write ext columns
        appendExtParams(ctx, fixedEntryParamSize, entryData, json);

        DBRoute route = DBRoute.of("scm");
        if (entryData.length > 0) {
            DB.execute(route, getEntrySql(ctx), entryData);
        }

    }

    private static BigDecimal reducePrecision(BigDecimal bd,  JSONObject json){
        return bd;
    }


    /**
     * 头插入预留字段
     */
    private String getEntrySql(IMRPEnvProvider ctx) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO T_MRP_ASSSHORTAGEDETAILE (");
        sql.append("FID,FENTRYID,FREQUIREORGID,FMATERIALID,FMATERIALATTR,");
        sql.append("FMATERIALTYPE,FISKEYPART,FCONFIRMSTATUS,FSUPPLIERCAPACITY,FINVQTY,");
        sql.append("FREQUIREQTY,FINREQUIREQTY,FONWAYQTY,FCONFIRMQTY,FSHORTAGEQTY,FLEADTIME,");
        sql.append("FCREQUIREQTYTXT_TAG,FCINCREQTYTXT_TAG,FCINVQTYTXT_TAG,FCONWAYQTYTXT_TAG,FCCONFIRMQTYTXT_TAG,FCSHORTAGEQTYTXT_TAG,FDATETXT_TAG,");
        sql.append("FDEMANDGROUP");
        appendExtFields(ctx, sql);
        sql.append(") VALUES (");
        sql.append("?, ?, ?, ?, ?,");
        sql.append("?, ?, ?, ?, ?,");
        sql.append("?, ?, ?, ?, ?, ?,");
        sql.append("?, ?, ?, ?, ?, ?, ?,");
        sql.append("?");
        appendExtPlaceholders(ctx, sql);
        sql.append(")");
        return sql.toString();
    }

    /**
     * 表体插入预留字段
     */
    private String getSubEntrySql() {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO T_MRP_ASSSHORTAGEDETAILSE (");
        sql.append("FENTRYID,FDETAILID,FSEQ,FFIELDNAME,FFIELDDATE,");
        sql.append("FCREQUIREQTY,FCINVQTY,FCONWAYQTY,FCCONFIRMQTY,FCSHORTAGEQTY");
        sql.append(") VALUES (");
        sql.append("?, ?, ?, ?, ?,");
        sql.append("?, ?, ?, ?, ?");
        sql.append(")");
        return sql.toString();
    }

    /**
     * 获取需要分析的订单
     */
    private  QFilter[] getQFilter(String number, Set<Long> materialIds, KDCloudASSEnv ctx) {
        // 头上只过滤计算日志编号即可，与环境相关内容无需在过滤件中体现，查询出来会根据逻辑做过滤
        QFilter qf1 = new QFilter("caculatelog", "=",number);
        QFilter qf3 = new QFilter("entryentity.supplyorg", "!=", 0L);
        QFilter qf4 = new QFilter("entryentity.material", "in", materialIds);
        QFilter qf5 = new QFilter("entryentity.outputshortage", "=", true);
        PlanModel planModel = ctx.getService(PlanModel.class);
        Boolean iskeypart = planModel.getPlanDataByParam("iskeypart", Boolean.FALSE);
        // 只计算关键件并且参数配置,关键件比较
        Boolean isOnlyKeyparts = (Boolean) ctx.getCfgValue(EnvCfgItem.KEY_COMPONENTS_OUT_PUT);
        if (iskeypart && isOnlyKeyparts) {
            QFilter qf6 = new QFilter("entryentity.iskeypart", "=", true);
            return new QFilter[]{qf1, qf3, qf4, qf5, qf6};
        } else {
            return new QFilter[]{qf1, qf3, qf4, qf5};
        }
    }

    /**
     * 获取需要查询的字段
     */
    private Set<String> getSelectFields(IMRPEnvProvider ctx) {

        Set<String> fields = new HashSet<>(16);

        fields.add("entryentity.requireorg requireorg");
        fields.add("entryentity.supplyorg supplyorg");
        fields.add("entryentity.material material");
        fields.add("entryentity.cisincreq cisincreq");
        fields.add("entryentity.material.group materialtype");
        fields.add("entryentity.materialattr materialattr");
        fields.add("entryentity.iskeypart iskeypart");
        fields.add("entryentity.demandqty demandqty");// 占用数量
        fields.add("entryentity.demanddate demanddate");
        fields.add("entryentity.supplyqty supplyqty");
        fields.add("entryentity.supplydate supplydate");
        fields.add("entryentity.supplybilltype supplybilltype");
        fields.add("entryentity.supplybillf7 supplybillf7");
        fields.add("entryentity.demandgroup demandgroup");
        fields.add("entryentity.supplysourceentity supplysourceentity");
        Set<String> extFields = extQueryDetailFields(ctx);
        if (extFields != null && !extFields.isEmpty()) {
            fields.addAll(extFields);
        }
        return fields;
    }

    private void appendExtFields(IMRPEnvProvider ctx, StringBuilder sql) {
        List<Object[]> extFields = extEntryInsertFields(ctx);
        if (extFields != null && !extFields.isEmpty()) {
            for (Object[] fields : extFields) {
                sql.append(",").append(fields[0]);
            }
        }
    }

    private void appendExtPlaceholders(IMRPEnvProvider ctx, StringBuilder sql) {
        List<Object[]> extFields = extEntryInsertFields(ctx);
        if (extFields != null && !extFields.isEmpty()) {
            for (int i = 0; i < extFields.size(); i++) {
                sql.append(",?");
            }
        }
    }

    /**
     * 允许用户自定义物料明细构造数据 0: 字段名 1: jsonKey 2: paramType
     *
     * @param entryObject 明细数据
     */
    private void appendExtParams(IMRPEnvProvider ctx, int index, Object[] entryObject,
                                 JSONObject json) {
        List<Object[]> extFields = extEntryInsertFields(ctx);
        if (extFields != null && !extFields.isEmpty()) {
            for (Object[] field : extFields) {
                entryObject[index++] = MRPUtil.convert(json.get((String) field[1]), field[2]);
            }
        }
    }

}
