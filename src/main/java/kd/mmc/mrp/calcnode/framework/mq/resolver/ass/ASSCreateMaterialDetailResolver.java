/*
 * Turns the MRP calculation detail rows of one batch of requirement source bill numbers into
 * sorted requirement and supply details and saves them. execute queries the detail entity using
 * the columns getSql lists, copies each row into a JSONObject and runs the
 * ASSCreateMaterialDetailUtil adjustments on it, then fills top and material group info across all
 * rows. Rows are then grouped by reqsourcebillno. In each group, the rows with the lowest
 * low-level code become the top list and the rest become children, and one ASSSortByLLCObject per
 * group is handed to saveDetail. The extension plugin and the distributed store are fetched once
 * and passed to every step that needs them.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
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
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.mservice.algorithm.IASSCreateMaterialDetailExt;
import kd.mmc.mrp.utils.ASSCreateMaterialDetailUtil;
import kd.mmc.mrp.utils.ExtPluginUtil;

/**
 * Event resolver with no instance state; each execute call works only on its event, its
 * environment and the cache store of that environment's context.
 */
public class ASSCreateMaterialDetailResolver implements IEventResolver {
    
    private static final Log logger = LogFactory.getLog(ASSCreateMaterialDetailResolver.class);
    
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        
        // The extension proxy is obtained once per event and shared by field selection, top info
        // filling and saving, so all three see the same extension.
        IASSCreateMaterialDetailExt extPlugin = ExtPluginUtil
            .getProxyPlugin(null, IASSCreateMaterialDetailExt.class, "MRP_ASS_CREATE_MATERAIL_DETAIL_EXT", null);
        
        // The material id parameter carries a JSON array that is read as strings and used as the
        // reqsourcebillno filter.
        String resourceBillNoStr = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
        List<String> reqSourceBillNoList = SerializationUtils.fromJsonStringToList(resourceBillNoStr, String.class);
        
        // The PO head id parameter is parsed as a Long and is used only when the details are
        // saved.
        Long pk = Long.valueOf(event.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID).toString());
        
        // The filters keep rows of the current run log whose source bill number is in the batch,
        // that have a supply date, and whose requiring and supplying organizations are non-zero.
        QFilter qf1 = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
        QFilter qf2 = new QFilter("entryentity.reqsourcebillno", "in", reqSourceBillNoList);
        QFilter qf3 = new QFilter("entryentity.supplydate", "is not null", null);
        QFilter qf4 = new QFilter("entryentity.requireorg", "!=", 0L);
        QFilter qf5 = new QFilter("entryentity.supplyorg", "!=", 0L);
        
        String entity = "mrp_calcdetail";
        // These defaults apply outside the ASS environment: the calculation detail entity, no key
        // part restriction and a fixed material group standard.
        boolean isKeyPart = false;
        long materialGroupStandard = 730148448254487552L;
        // In the ASS environment the rows come from the ASS detail entity, and the key part flag
        // and material group standard come from the environment.
        if (ctx instanceof KDCloudASSEnv) {
            KDCloudASSEnv env = (KDCloudASSEnv) ctx;
            entity = "mrp_assdetail";
            isKeyPart = env.isKeyPart();
            materialGroupStandard = env.getMaterialGroup();
        }
        
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        // Holds the materials whose auxiliary property affects planning; the set is shared through
        // the context's distributed store and passed to calcAuxPropertyAffectPlan for every row.
        Set<Long> affectPlanMaterials = (Set<Long>) dStore.get("affect_plan_materials");
        
        // getSql returns "path alias" entries, so joining them with commas forms the select list,
        // and the data set columns carry the alias names.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
            String.join(",", getSql(ctx, extPlugin)), new QFilter[] {qf1, qf2, qf3, qf4, qf5}, null);
        Field[] fields = dataSet.getRowMeta().getFields();
        
        List<JSONObject> list = new ArrayList<>(16);
        // Columns are copied by name, so the unordered field set from getSql does not matter;
        // later steps read values by alias.
        for (Row row : dataSet) {
            
            JSONObject json = new JSONObject();
            for (Field field : fields) {
                json.put(field.getName(), row.get(field.getName()));
            }
            
            // A blank low-level code is replaced by "9999" so that the integer comparison below
            // can parse it and such rows rank after any real code.
            if (StringUtils.isBlank((Object) json.get("cllc"))) {
                json.put("cllc", "9999");
            }
            
            // 累资
            ASSCreateMaterialDetailUtil.reCalcIndependRequire(json);
            // 累资
            ASSCreateMaterialDetailUtil.adjustSupply(ctx, json);
            // 累资
            ASSCreateMaterialDetailUtil.adjustSupplyDate(json);
            // 累资
            ASSCreateMaterialDetailUtil.calcPurShortage(json);
            // 累资-辅助属性影响计划
            ASSCreateMaterialDetailUtil.calcAuxPropertyAffectPlan(json, affectPlanMaterials);
            
            list.add(json);
        }
        dataSet.close();
        
        // When no row matches, nothing is filled or saved.
        if (list.isEmpty()) {
            return;
        }
        
        // 填充顶层信息
        ASSCreateMaterialDetailUtil.fillTopInfo(list, ctx, extPlugin);
        // 填充物料分组
        ASSCreateMaterialDetailUtil.fillMaterialGroup(list, materialGroupStandard);
        
        // 按需求来源单据编号分组
        Map<String, List<JSONObject>> jsonMap =
            list.parallelStream().collect(Collectors.groupingBy(v -> v.getString("reqsourcebillno")));
        // Holds one sorted detail object per source bill number; groupingBy requires every row to
        // have a non-null reqsourcebillno.
        List<ASSSortByLLCObject> detailList = new ArrayList<>(jsonMap.size());
        for (Map.Entry<String, List<JSONObject>> entry : jsonMap.entrySet()) {
            
            String reqSourceBillNo = entry.getKey();
            
            List<JSONObject> jsonList = entry.getValue();
            // Finds the smallest low-level code in the group by integer value. For example, codes
            // "10", "3" and "9999" give "3", where a string comparison would give "10". A blank
            // code ends the search with the blank value.
            String minLlc = null;
            for (JSONObject data : jsonList) {
                String llc = data.getString("cllc");
                if (minLlc == null) {
                    minLlc = llc;
                    continue;
                }
                
                if (StringUtils.isBlank(llc)) {
                    minLlc = llc;
                    break;
                }
                
                if (Integer.parseInt(minLlc) > Integer.parseInt(llc)) {
                    minLlc = llc;
                }
            }
            
            // 顶层、非顶层
            BigDecimal topQty = BigDecimal.ZERO;
            // topList holds every row at the minimum code, so a group can have several top rows;
            // all other rows go to childrenList.
            JSONArray topList = new JSONArray();
            List<JSONObject> childrenList = new ArrayList<>(8);
            for (JSONObject data : jsonList) {
                // A null code counts as "9999", matching the default set when the rows were read.
                String llc = data.getString("cllc") == null ? "9999" : data.getString("cllc");
                
                if (llc.equals(minLlc)) {
                    topList.add(data);
                    
                    //协同订单及无缺料标识的数据不计入topQty
                    String supplySourceEntity = data.getString("csupplysourceentity");
                    String supplyTypeF7 = data.getString("csupplytypef7");
                    // The supply type is the supply source entity when one is present, otherwise
                    // the supply bill F7 value. For example, a blank source entity with an F7 of
                    // mrp_collaborativeorder keeps that row out of topQty.
                    String supplyType = StringUtils.isNotBlank(supplySourceEntity) ? supplySourceEntity : supplyTypeF7;
                    
                    if (!"mrp_collaborativeorder".equals(supplyType) 
                            &&data.get("isshortage") != null) {
                        topQty = topQty.add(data.getBigDecimal("crequireqty"));
                    }
                    
                } else {
                    childrenList.add(data);
                }
            }
            
            // findTopJson picks, from the top rows, a JSON object and a string that become the
            // first two values passed to the sorted object.
            Tuple<JSONObject, String> topJsonInfo = ASSCreateMaterialDetailUtil.findTopJson(topList);
            if (topJsonInfo == null) {
                // When no top row is found, the group is skipped after logging the run log number,
                // bill number and top list size; the other groups are still saved.
                logger.error("{}-{}-未找到topJson，topList.size:{}", ctx.getRunLogNumber(), reqSourceBillNo, topList.size());
                continue;
            }
            
            // The configuration value is unboxed to boolean and tells the sorted object whether to
            // output key parts only.
            boolean outputKeyPartOnly = (Boolean) ctx.getCfgValue(EnvCfgItem.KEY_COMPONENTS_OUT_PUT);
            // Each group carries the store, the top row, all top rows, the summed top quantity,
            // the children and the key part flags into saveDetail.
            ASSSortByLLCObject assSortByLlcObject = new ASSSortByLLCObject(dStore, topJsonInfo.item1, topJsonInfo.item2, topList,
                topQty, childrenList, false, isKeyPart, outputKeyPartOnly);
            detailList.add(assSortByLlcObject);
        }
        
        // 保存明细
        if (!detailList.isEmpty()) {
            // All groups are saved in one call together with the PO head id.
            ASSCreateMaterialDetailUtil.saveDetail(ctx, detailList, pk, extPlugin);
        }
    }
    
    /**
     * Builds the select list as "entry path alias" strings. The set drops duplicates when
     * extension fields repeat a standard one, and its iteration order decides the column order.
     */
    private Set<String> getSql(IMRPEnvProvider ctx, IASSCreateMaterialDetailExt extPlugin) {
        // 查询所需字段
        Set<String> fields = new HashSet<>(64);
        fields.add("entryentity.material cmaterial"); // 物料
        fields.add("entryentity.materialattr cmaterialattr");
        fields.add("entryentity.demanddate crequiredate"); // 需求日期
        fields.add("entryentity.demandqty crequireqty"); // 需求数量
        fields.add("entryentity.demandbilltype demandbilltype"); // 需求单据类型
        fields.add("entryentity.demandbillf7 demandbillf7"); // 需求单据标识
        
        fields.add("entryentity.supplydate csupplydate"); // 供应日期
        fields.add("entryentity.supplyqty csupplyqty"); // 供应数量
        fields.add("entryentity.supplybilltype csupplytype"); // 供应单据类型
        fields.add("entryentity.supplybillf7 csupplytypef7"); // 供应单据标识
        fields.add("entryentity.supplybillno csupplybillno");
        fields.add("entryentity.supplybillentryseq csupplybillseq");
        fields.add("entryentity.supplybillid supplybillid");
        fields.add("entryentity.supplybillentryid supplybillentryid");
        fields.add("entryentity.supplydetail csupplydetail"); // 供应明细
        fields.add("entryentity.supplyorg csupplyorg"); // 供应组织
        
        fields.add("entryentity.replaceplan creplacedata"); // 替换方案
        fields.add("entryentity.reppriority creplacepriority"); // 替换优先级
        // cllc is the low-level code that execute uses to split top rows from child rows.
        fields.add("entryentity.llc cllc"); // 低位码
        
        fields.add("entryentity.iskeypart ciskeypart");
        fields.add("entryentity.parentbomid cparentbomid");
        fields.add("entryentity.bomid cbomid");
        
        // reqsourcebillno is the alias execute groups by; the top-level source bill number below
        // is a different column with the alias creqsourcebillno.
        fields.add("entryentity.reqsourcebillno reqsourcebillno");
        fields.add("entryentity.reqpriority creqpriority"); // 需求优先级
        fields.add("entryentity.billno crequirebillno"); // 需求单据号
        fields.add("entryentity.billentryseq crequireseq"); // 需求行号
        fields.add("entryentity.requireoperator requireoperator");
        fields.add("entryentity.isincrement isincrement");
        
        fields.add("entryentity.billid billid");
        fields.add("entryentity.billentryid billentryid");
        fields.add("entryentity.requireorg requireorg");
        fields.add("entryentity.requiretype requiretype");
        fields.add("entryentity.adjustsourcebillno adjustsourcebillno");
        fields.add("entryentity.supplyadjustsourcebillno supplyadjustsourcebillno");
        fields.add("entryentity.independrequire mrpindependrequire");
        fields.add("entryentity.istoindependrequire istoindependrequire");
        fields.add("entryentity.demandgroup cdemandgroup");
        fields.add("entryentity.adjustdate cadjustdate");
        
        // csupplysourceentity and csupplytypef7 decide whether a top row counts toward topQty.
        fields.add("entryentity.supplysourceentity csupplysourceentity");
        fields.add("entryentity.requiresourceentity crequiresourceentity");
        fields.add("entryentity.demandcategory demandcategory"); // 需求分类
        
        fields.add("entryentity.ptodependsourceno ptodependsourceno");
        fields.add("entryentity.dependsourceno dependsourceno");
        fields.add("entryentity.bomqty cbomqty");
        fields.add("entryentity.outputshortage coutputshortage");
        fields.add("entryentity.innerpurchase cinnerpurchase");
        //顶层需求来源单据编号
        fields.add("entryentity.topreqsourcebillno creqsourcebillno");
        
        fields.add("entryentity.cisincreq cisincreq"); //是否增量需求
        
        fields.add("entryentity.productline productline"); // 产品线
        fields.add("entryentity.productfamily productfamily"); // 产品族
        fields.add("entryentity.productseries productseries"); // 产品系列
        fields.add("entryentity.productmodel productmodel"); // 产品型号
        fields.add("entryentity.configuredcode cconfiguredcode"); // 配置代码
        
        fields.add("entryentity.demandauxpty cdemandauxpty"); // 需求辅助属性
        fields.add("entryentity.tracknumber ctracknumber"); // 需求追踪号
        fields.add("entryentity.suptracknumber csuptracknumber"); // 供应追踪号
        fields.add("entryentity.demandproject cdemandproject"); // 需求项目号
        fields.add("entryentity.supplyproject csupplyproject"); // 供应项目号
        fields.add("entryentity.lot lot");
        
        // Extension fields are added only when the plugin returns a non-empty set.
        Set<String> extFields = ASSCreateMaterialDetailUtil.extQueryMrpDetailFields(ctx, extPlugin);
        if(extFields != null && !extFields.isEmpty()) {
            fields.addAll(extFields);
        }
        return fields;
    }
}
