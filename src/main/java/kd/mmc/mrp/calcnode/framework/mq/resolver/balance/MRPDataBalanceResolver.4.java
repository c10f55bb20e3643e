package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.calcnode.framework.step.MRPCalQty4SupplyOrg;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMReuqirePriorityLevelCalcStep;
import kd.mmc.mrp.calcnode.framework.step.MRPRequireAdjustStep;
import kd.mmc.mrp.calcnode.framework.step.benchmark.MRPBenchMarkCalcUtil;
import kd.mmc.mrp.common.util.MRPORGUtil;
import kd.mmc.mrp.common.util.SnapshotDataUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.BenchMarkBalanceStruct;
import kd.mmc.mrp.model.struct.ByQtyStruct;
import kd.mmc.mrp.model.struct.ReplaceDataBalanceStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

public class MRPDataBalanceResolver implements IEventResolver {
    protected int llc;
    protected List<String> groupMIds;
    protected RequirementDataTable requireTbl;
    protected SupplymentDataTable supplyTbl;
    protected IMRPEnvProvider ctx;
    protected int requireCount;
    protected int supplyCount;
    protected ReplaceDataBalanceStruct replaceDataBalanceStruct;
    protected Map<String, List<MRPRequireAdjustStep.SplitActionInfo>> adjusts = new HashMap<>();
    protected BenchMarkBalanceStruct benchMarkBalanceStruct;
    protected BenchMarkBalanceStruct normalBenchMarkBalanceStruct;
    protected MRPMDependentReqStep mrpmDependentReqStep;
    protected boolean isBenchMarkBalance = false;
    protected TreeMap<Integer, Set<String>> sortBenchMarkMaterialByLLc = new TreeMap<>();

    /**
     * 初始化按数量替代的可分配数量
     */
    private void initByQty(Set<Long> byQtymIds) {
        for (int i = 0; i < requireTbl.size(); i++) {
            RequireRowData requireData = requireTbl.fetchRow(i);
            Long product = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.PRODUCT.getName()), 0L);
            boolean isByQty = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.ISBYQTY.getName()), Boolean.FALSE);
            boolean isDepend = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE);
            if (isByQty && !isDepend) {
                byQtymIds.add(product);
            }
        }
        for (Map.Entry<Integer, Set<String>> entry : sortBenchMarkMaterialByLLc.entrySet()) {
            if (!entry.getKey().equals(sortBenchMarkMaterialByLLc.lastKey())) {
                byQtymIds.addAll(MRPUtil.setStringParseLong(entry.getValue()));
            }
        }
        if (!byQtymIds.isEmpty()) {
            MRPORGUtil orgUtil = new MRPORGUtil();
            PlanModel planModel = (PlanModel) ctx.getService(PlanModel.class);
            Set<Long> requireOrgs = MRPUtil.setStringParseLong(planModel.getRequirorgs());
            Map<String, Map<String, ByQtyStruct>> product2MAllocateQty = ctx.getProduct2MAllocateQty();
            QFilter qFilterMid = new QFilter("material", "in", byQtymIds);
            QFilter qFilterStatus = new QFilter("status", "=", "C");
            qFilterStatus.and("enable", "=", "1");

            Map<String, Object> dataVersionMap = SnapshotDataIntegrateUtils.getDataVersionInfoByCtx(this.ctx);
            Long versionId = MRPUtil.convert(dataVersionMap.get("dataversion"), 0L);
            Long hisnoId = MRPUtil.convert(dataVersionMap.get("hisno"), 0L);
            // 获取快照数据
            DataSet dataSet = SnapshotDataUtils.queryDataSet(this.getClass().getSimpleName(), versionId, hisnoId, "mpdm_replacebyqty"
                    , "id,createorg,material,ctrlstrategy,entryentity.replacemateriel as repmaterial ,entryentity.unallocatedqty as qty, entryentity.qty as sumqty", new QFilter[]{qFilterMid, qFilterStatus});
            try (DataSet dataSetReplace = dataSet) {
                for (Row row : dataSetReplace) {
                    Long orgId = row.getLong("createorg");
                    Long id = row.getLong("id");
                    Long product = row.getLong("material");
                    String ctrlstrategy = row.getString("ctrlstrategy");
                    String repmaterial = row.getString("repmaterial");
                    BigDecimal qty = row.getBigDecimal("qty");
                    BigDecimal sumqty = row.getBigDecimal("sumqty");
                    ByQtyStruct byQtyStruct = new ByQtyStruct(qty);
                    byQtyStruct.setSumqty(sumqty);

                    Set<Long> relationOrgs = orgUtil.getRelationOrg(orgId, id, "mpdm_replacebyqty", ctrlstrategy, requireOrgs);
                    for (Long org : relationOrgs) {
                        String key = String.format("%s\u0001%s", org, product);
                        Map<String, ByQtyStruct> p2AllocateQty = product2MAllocateQty.computeIfAbsent(key, k -> new HashMap<>(1));
                        p2AllocateQty.put(repmaterial, byQtyStruct);
                    }
                }
            }
        }
    }

    protected Map<String, String> replaceKey2benchMarkKey = new HashMap<>(2);

    protected void initReplaceData(Set<Long> byQtymIds) {
        int size = requireTbl.size();
        Set<String> bCalcMaterialGroups = new HashSet<>(groupMIds);
        MRPBenchMarkCalcUtil.BenchMarkRequireFillParam benchMarkRequireFillParam = new MRPBenchMarkCalcUtil.BenchMarkRequireFillParam(ctx, mrpmDependentReqStep,
                replaceDataBalanceStruct, benchMarkBalanceStruct, normalBenchMarkBalanceStruct,
                replaceKey2benchMarkKey, isBenchMarkBalance, bCalcMaterialGroups, byQtymIds
        );

        Map<Long, List<RequireRowData>> srcBill2Require = new HashMap<>(2);
        for (int i = 0; i < size; i++) {
            RequireRowData requireData = requireTbl.fetchRow(i);
            boolean ret = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.ISSTOCK.getName()), Boolean.FALSE);
            if (!ret) {
                ReplaceStruct replaceStruct = ReplaceUtil.getReplaceStructByRequire(requireData);
                MRPBenchMarkCalcUtil.fillReplaceRequireByReplaceStruct(benchMarkRequireFillParam, requireData, replaceStruct, true, true);

                String exe = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
                if (replaceStruct == null && isBenchMarkBalance && !MRPUtil.hasException(exe)) {
                    if (MRPBenchMarkCalcUtil.isToIndependentRequire(requireData, bCalcMaterialGroups)) {
                        Long billId = MRPBenchMarkCalcUtil.getRequireSrcBillId(requireData);
                        normalBenchMarkBalanceStruct.addSrcBillId(billId.toString());
                        srcBill2Require.computeIfAbsent(billId, k -> new ArrayList<>(2))
                                .add(requireData);

                    } else {
                        MRPBenchMarkCalcUtil.fillNormalBenchMarkRequire(benchMarkRequireFillParam, requireData);
                    }
                }
            }
        }
        if (isBenchMarkBalance) {
            for (int i = 0; i < ctx.supplyDatas().size(); i++) {
                RowData supply = ctx.supplyDatas().fetchRow(i);
                String billId = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), "0");
                if ("0".equals(billId)) {
                    billId = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), "0");
                }

                boolean isCascadeAdjust = ctx.isCascadeAdjustEnabled(supply.getString(DefaultField.CommonField.__MODEL_ID__.name()));
                if (isCascadeAdjust && normalBenchMarkBalanceStruct.containSrcBillId(billId)) {
                    srcBill2Require.remove(MRPUtil.convert(billId, 0L));
                    normalBenchMarkBalanceStruct.putIdxBySrcBill(billId, i);
                }
            }

            for (Map.Entry<Long, List<RequireRowData>> entry : srcBill2Require.entrySet()) {
                normalBenchMarkBalanceStruct.removeSrcBill(entry.getKey().toString());
                for (RequireRowData requireData : entry.getValue()) {
                    MRPBenchMarkCalcUtil.fillNormalBenchMarkRequire(benchMarkRequireFillParam, requireData);
                }
            }
        }
        boolean pCalcOldMaterial = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.BENCH_SUBREPLACE_OLD_MATERIAL_PRIORITY_CALC), Boolean.FALSE);
        MRPBenchMarkCalcUtil.fillBenchMarkRequire(benchMarkRequireFillParam, benchMarkBalanceStruct, false, pCalcOldMaterial);
        MRPBenchMarkCalcUtil.fillBenchMarkRequire(benchMarkRequireFillParam, normalBenchMarkBalanceStruct, false);

        requireCount = requireTbl.size();
        supplyCount = supplyTbl.size();

        replaceKey2benchMarkKey.clear();
    }

    protected void executeRequireAdjustStep() {
        new MRPRequireAdjustStep(ctx).execute();
    }

    /**
     * @param supply 运行计算后的供给对象
     * @param entry  存储到供给表中的行
     */
    protected void registDataAdjustInfo(RowData supply, Map<String, Object> entry) {
        if (supply.getValue(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO.getName()) == null) {
            // 供给没有被调整的情况需要登记调整关系
            int flag = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__ADJUST_FLAG__.name()), BillAdjustStrategy.NONE.getValue());

            BillAdjustStrategy adjustStrategy = BillAdjustStrategy.parseInt(flag);
            if (adjustStrategy == BillAdjustStrategy.NONE && BillAdjustStrategy.CANCEL.getAlias().equals(entry.get("adjustsuggest"))) {
                adjustStrategy = BillAdjustStrategy.CANCEL;
            }
            MRPRequireAdjustStep.registDataAdjustInfo(ctx, adjusts, supply, adjustStrategy);
            entry.put("supplyadjustsourcebillno", supply.getValue(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO.getName()));
        }
    }

    protected void executeRequirePriorityStep() {
        PriorityLevelCalcMode plcm = ctx.getPriorityLevelCalcMode();
        if (ctx.requireDatas().size() > 0) {
            if (llc == 0 || PriorityLevelCalcMode.RECALC == plcm) {
                new MRPMReuqirePriorityLevelCalcStep(ctx).execute();
            } else if (PriorityLevelCalcMode.INHERIT == plcm) {
                // 继承优先级
                new MRPMReuqirePriorityLevelCalcStep(ctx, true).execute();
            }
        }
    }

    protected void executeCalQty4SupplyOrg() {
        new MRPCalQty4SupplyOrg(ctx).execute();
    }

    private void calcNetDemand(DataBalanceTable.RSMapping mapping) {
        BigDecimal rQty = DataBalanceUtil.calcNetDemand(mapping);
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = this.ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            // 传入已用的供应列表
            rQty = imrpCalcNetDemandPlugin.reCalcNetDemandQty(this.ctx.getMrpSdkEnv(), mapping.getRequire(), rQty, mapping.getSupplys());
        }
        mapping.setrQty(rQty);
        if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
            mapping.setMt(DataBalanceTable.MatchType.EQUAL);
        } else {
            RequireRowData require = mapping.getRequire();
            Long date = require.getValue(DefaultField.RequireField.DATE.getName());
            date = MRPUtil.getNetRequireDateTimeByCalendar(ctx, date, require);
            require.update(DefaultField.RequireField.DATE.getName(), date);
            changeMatchType(mapping);
        }
    }

    private void changeMatchType(DataBalanceTable.RSMapping mapping) {
        // 匹配类型为EQUAL且需求无异常时，转为LESS
        RequireRowData requireData = mapping.getRequire();
        String exp = requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null ? "" : String.valueOf((Object) requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
        if (mapping.getMt() == DataBalanceTable.MatchType.EQUAL && !MRPUtil.hasException(exp)) {
            mapping.setMt(DataBalanceTable.MatchType.LESS);
        }
    }

    private BigDecimal calcYield(BigDecimal rQty, RequireRowData require) {
        BigDecimal yield = BigDecimal.ONE;

        if (this.ctx.isYield() && rQty.compareTo(BigDecimal.ZERO) > 0) {
            Integer mAttr = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.PURCHASEDPART.getValue());
            int bomRowIdx = -1;
            boolean fromBom = MRPUtil.convert(this.ctx.getCfgValue(EnvCfgItem.YIELD_FROM_BOM), Boolean.FALSE);
            if (MaterialAttribute.PURCHASEDPART.getValue() != mAttr && fromBom) {
                bomRowIdx = mrpmDependentReqStep.findBOM(require, rQty);
                if (bomRowIdx >= 0) {
                    RowData bomData = this.ctx.bomDatas().fetchRow(bomRowIdx);
                    if (bomData.getValue(DefaultField.BOMField.YIELD.getName()) != null) {
                        require.update(DefaultField.RequireField.YIELD.getName(), bomData.getValue(DefaultField.BOMField.YIELD.getName()));
                    }
                }
            }
            Object myield = require.getValue(DefaultField.RequireField.YIELD.getName());
            yield = MRPUtil.toBigDecimal(myield);
        }
        rQty = MRPUtil.calcYield(yield, require.getValue(DefaultField.RequireField.BASEUNIT.getName()), rQty, this.ctx, false);
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = this.ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            rQty = imrpCalcNetDemandPlugin.calcNetDemandQty(this.ctx.getMrpSdkEnv(), rQty, require);
        }
        return rQty;
    }

    protected void calQty(List<DataBalanceTable.RSMapping> calList) {
        for (DataBalanceTable.RSMapping rsMapping : calList) {
            /**
             * 先计算需求量
             */
            calcNetDemand(rsMapping);
            RequireRowData rData = rsMapping.getRequire();
            BigDecimal rQty = rsMapping.getrQty();
            /**
             * 最后计算良率
             */
            BigDecimal newrQty = calcYield(rQty, rData);
            rsMapping.setrQty(newrQty);
        }
    }

    private Map<String, List<DataBalanceTable.RSMapping>> splitRSMappingByMaterial(List<DataBalanceTable.RSMapping> allList) {
        Map<String, List<DataBalanceTable.RSMapping>> map = new HashMap<>(16);
        for (DataBalanceTable.RSMapping mapping : allList) {
            RequireRowData requireRowData = mapping.getRequire();
            String mid = requireRowData.getString(DefaultField.RequireField.MATERIAL.getName());
            List<DataBalanceTable.RSMapping> calcList = map.getOrDefault(mid, new ArrayList<>(16));
            calcList.add(mapping);
            map.put(mid, calcList);
        }
        return map;
    }
}
