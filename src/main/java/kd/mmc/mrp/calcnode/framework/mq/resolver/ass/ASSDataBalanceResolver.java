/*
 * Adjusts supply rows and enriches balance detail entries, but only when the context is a
 * KDCloudASSEnv; other contexts get the parent behaviour apart from the supplydetail blanking in
 * putSupplyDetail. initSupplyData marks constrained, purchased, non-storage supply against a
 * cutoff of plan date plus lead time plus the env cycle. putRequireDetail and putSupplyDetail add
 * extra keys to each detail entry. addDetails buffers the top requirement bill number and child
 * flag in two instance maps, and putMaterialDetails writes those maps to the context's Redis store
 * and empties them. Values only reach the cache if addDetails runs before putMaterialDetails.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceNewResolver;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.common.enums.ExceptionInfo;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.ASSUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class ASSDataBalanceResolver extends MRPDataBalanceNewResolver {

    /**
     * Buffer of top requirement source bill numbers, keyed by supply adjust source number or
     * depend source number. Filled by addDetails and emptied after each flush in
     * putMaterialDetails.
     */
    private final Map<String, String> localTopReqSourceBillNoMap = new HashMap<>(16);
    /**
     * Child flags under the same keys as the bill number map; filled and flushed at the same
     * points.
     */
    private final Map<String, Boolean> localChildIsIncReqMap = new HashMap<>(16);

    @Override
    protected MRPMDependentReqStep getDependentReqStep() {
        // The anonymous step reads ADJUST_SOURCE_BILLNO before the parent clear runs and writes it
        // back afterwards, so dependent rows keep that value whatever the parent clear does to it.
        return new MRPMDependentReqNewStep(ctx) {

            @Override
            protected void clearDependRequireField(RequireRowData dependent) {
                Object number = dependent.getValue(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName());
                super.clearDependRequireField(dependent);
                dependent.update(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName(), number);
            }
        };
    }

    @Override
    protected void initSupplyData(SupplymentDataTable supplyTbl) {
        // The parent initialises the table first, so the flags set below are applied on top of its
        // results rather than overwritten by them.
        super.initSupplyData(supplyTbl);
        if (ctx instanceof KDCloudASSEnv) {
            KDCloudASSEnv env = (KDCloudASSEnv) ctx;
            // One Calendar is shared by all rows; setTime is called for each matching row, so day
            // offsets from earlier rows never build up.
            Calendar cal = Calendar.getInstance();
            for (int i = 0; i < supplyTbl.size(); i++) {
                RowData supply = supplyTbl.fetchRow(i);
                String materialId = supply.getString(DefaultField.SupplyField.MATERIAL.getName());
                String materiaAttr = supply.getString(DefaultField.SupplyField.MATERIALATTR.getName());

                // 非库存供应、受约束物料且为外购件时，按提前期与约束周期判断
                if (!MRPUtil.convert(supply.getBoolean(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE)
                        && (env.isSupCapMaterialSet(materialId) || env.isLtMaterial(materialId) || env.isOnlyLtMaterial(materialId))
                        && MaterialAttrEnum.PURCHASEDPART.getValue().equals(materiaAttr)) {
                    String orgId = supply.getString(DefaultField.SupplyField.SUPPLYORGUNIT.getName());
                    int leadTime = MRPUtil.getLeadTime(ctx, materialId, orgId);
                    // The cutoff is plan date plus lead time plus the env cycle: with lead time 5
                    // and a cycle of 7 it is plan date plus 12 days, at the plan date's time of
                    // day.
                    cal.setTime(ctx.getPlanDate());
                    cal.add(Calendar.DAY_OF_MONTH, leadTime);
                    cal.add(Calendar.DAY_OF_MONTH, env.getAssCycle());
                    Long supplyDate = supply.getLong(DefaultField.SupplyField.DATE.getName());
                    // 虚拟供应判断异常的判断逻辑不同
                    if (MRPUtil.convert(supply.getBoolean(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName()), Boolean.FALSE)) {
                        // A virtual supply is flagged only when it falls strictly before the
                        // cutoff. Every virtual row gets the model number text and priority -1,
                        // whether it is flagged or not.
                        if (supplyDate < cal.getTimeInMillis()) {
                            supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), ExceptionInfo.CODE_125.getCode());
                            supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), ExceptionInfo.CODE_125.getName());
                        }
                        supply.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), ResManager.loadKDString("供应商产能维护","ASSDataBalanceResolver_0",
                                "mmc-mrp-mservice-calcnode", new Object[0]));
                        supply.update(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(), -1);
                    } else if (env.isOnlyLtMaterial(materialId) || supplyDate >= cal.getTimeInMillis()) {
                        // 仅提前期物料或供应日期不早于约束日期时标记异常
                        supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), ExceptionInfo.CODE_125.getCode());
                        supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), ExceptionInfo.CODE_125.getName());
                    }
                }
            }
        }
    }

    @Override
    protected void putRequireDetail(IMRPEnvProvider ctx, HashMap<String, Object> entry, RequireRowData require, boolean isExceptionData, int llc) {
        // The parent fills the entry first; the "materialattr" value read below is taken from the
        // entry rather than the row, and an absent value becomes an empty string.
        super.putRequireDetail(ctx, entry, require, isExceptionData, llc);
        if (ctx instanceof KDCloudASSEnv) {
            KDCloudASSEnv assEnv = (KDCloudASSEnv) ctx;

            /*物料属性在约束范围内时输出缺料*/
            Set<String> assRangeSet = assEnv.getAssRangeSet();
            String materialAttr = MRPUtil.convert(entry.get("materialattr"), "");
            if (assRangeSet.contains(materialAttr)) {
                entry.put("outputshortage", true);
            }

            /*顶层需求来源单据号*/
            entry.put("topreqsourcebillno", MRPUtil.convert(require.getString(DefaultField.RequireField.__TOP_REQ_SOURCE_BILL_NO__.getName()), ""));

            /*子件需求标记*/
            entry.put("cisincreq", MRPUtil.convert(require.getBoolean(DefaultField.RequireField.__CHILD_IS_INC_REQ__.getName()), Boolean.FALSE));
        }
    }

    @Override
    protected void putSupplyDetail(IMRPEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        super.putSupplyDetail(ctx, entry, supply, llc);
        if (ctx instanceof KDCloudASSEnv) {
            KDCloudASSEnv assEnv = (KDCloudASSEnv) ctx;

            /*内部采购标记*/
            Boolean innerPurchase = MRPUtil.convert(supply.getBoolean(DefaultField.SupplyField.__INNER_PURCHASE__.getName()), Boolean.FALSE);
            entry.put("innerpurchase", innerPurchase);

            /*约束范围内物料或非新建协同计划单的外购、内部采购供应输出缺料*/
            Set<String> assRangeSet = assEnv.getAssRangeSet();
            String materialAttr = MRPUtil.convert(entry.get("materialattr"), "");
            boolean isPurchase = MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialAttr);
            String supplyBillType = MRPUtil.convert(entry.get("supplybilltype"), "");
            // The match is against the localized text of the bill type, so it only succeeds when
            // supplybilltype holds that same localized string.
            boolean isNewColl = ResManager.loadKDString("新建协同计划单", "ASSDataBalanceResolver_3", "mmc-mrp-mservice-calcnode", new Object[0]).equals(supplyBillType);

            // && binds before ||, so a material attribute in the range set always outputs
            // shortage. Otherwise a purchased or inner-purchase supply outputs shortage unless its
            // bill type is the new collaborative plan text. Example: purchased attr outside the
            // range with that bill type gives no flag.
            if (assRangeSet.contains(materialAttr) || (isPurchase || innerPurchase) && !isNewColl) {
                entry.put("outputshortage", true);
            }

            /*供应优化标记*/
            Boolean markSupplyOpt = MRPUtil.convert(supply.getBoolean(DefaultField.SupplyField.__MARK_SUPPLY_OPT__.getName()), Boolean.FALSE);
            entry.put("marksupplyopt", markSupplyOpt);
        }

        // This check sits outside the env test, so for every context an entry whose supplybillf7
        // is "mrp_assplansupply" has its supplydetail blanked.
        String supplyBillF7 = MRPUtil.convert(entry.get("supplybillf7"), "");
        if ("mrp_assplansupply".equals(supplyBillF7)) {
            entry.put("supplydetail", "");
        }
    }

    /**
     * 按调整来源单号、投放依赖来源单号记录顶层需求来源单据号及子件需求标记
     */
    @Override
    protected void addDetails(List<Map<String, Object>> details, HashMap<String, Object> entry) {
        // A single entry can be stored under both keys. A later entry with the same key replaces
        // the earlier pair in both maps.
        super.addDetails(details, entry);
        if (ctx instanceof KDCloudASSEnv) {
            String supplyAdjustSourceBillNo = (String) entry.get("supplyadjustsourcebillno");
            String ptoDependSourceNo = (String) entry.get("ptodependsourceno");

            String topReqSourceBillNo = (String) entry.get("topreqsourcebillno"); // 顶层需求来源单据号
            Boolean childIsIncReq = MRPUtil.convert(entry.get("cisincreq"), Boolean.FALSE);

            if (StringUtils.isNotBlank(supplyAdjustSourceBillNo)) {
                localTopReqSourceBillNoMap.put(supplyAdjustSourceBillNo, topReqSourceBillNo);
                localChildIsIncReqMap.put(supplyAdjustSourceBillNo, childIsIncReq);
            }

            if (StringUtils.isNotBlank(ptoDependSourceNo)) {
                localTopReqSourceBillNoMap.put(ptoDependSourceNo, topReqSourceBillNo);
                localChildIsIncReqMap.put(ptoDependSourceNo, childIsIncReq);
            }

        }

    }

    @Override
    protected void putMaterialDetails(List<Map<String, Object>> details) {
        super.putMaterialDetails(details);

        // The store is scoped to the current MRP context id, so each calculation run writes to its
        // own store.
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        // 缓存顶层需求来源单据号
        if (!localTopReqSourceBillNoMap.isEmpty()) {
            String topReqSourceBillNoCacheKey = ASSUtil.buildTopReqSourceBillNoCacheKey(ctx);
            dStore.mapMSet(topReqSourceBillNoCacheKey, localTopReqSourceBillNoMap);
            localTopReqSourceBillNoMap.clear();
        }

        // 缓存子件需求标记
        if (!localChildIsIncReqMap.isEmpty()) {
            String childIsIncReqCacheKey = ASSUtil.buildChildIsIncReqCacheKey(ctx);
            dStore.mapMSet(childIsIncReqCacheKey, localChildIsIncReqMap);
            localChildIsIncReqMap.clear();
        }

    }
}
