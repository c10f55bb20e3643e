package kd.mmc.mrp.calcnode.framework.step;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.algo.util.Tuple2;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.calcnode.framework.step.benchmark.MRPBenchMarkCalcUtil;
import kd.mmc.mrp.calcnode.framework.step.result.DependentReqResult;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.common.enums.CopTypeEnum;
import kd.mmc.mrp.common.enums.ExceptionInfo;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.CacheDatas.MftVersionQueryParam;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.PlanScopeModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.replace.BenchType;
import kd.mmc.mrp.model.enums.replace.CpsReplaceType;
import kd.mmc.mrp.model.enums.select.LeadType;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.ManustrategyConfirm;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.BenchMarkMaterialStruct;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.MemoryGrid;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.mservice.GenOrderBomService;
import kd.mmc.mrp.mservice.algorithm.IMRPGetManuVersionExt;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

/**
 * 相关需求步骤：展开BOM生成相关需求，并处理替代按比例拆分。
 */
public class MRPMDependentReqStep extends AbstractMRPSubStep {
    protected static final Log logger = LogFactory.getLog(MRPMDependentReqStep.class);
    private HashMap<String, Integer> bomCache = new HashMap<>();
    private HashMap<String, List<Integer>> bomChildrenCache = new HashMap<>();
    private StringBuilder keyBuffer = new StringBuilder();
    private long start;
    private long findBomChildrenTime = 0L;
    private final boolean isDynamicBOM;
    private Set<Integer> configBomCache = new HashSet<>(16);
    private Map<Integer, Long> configToNewBomId = new HashMap<>(16);
    private Set<DataBalanceTable.RSMapping> replaceSplitRsMapping = new HashSet<>(1);
    private Map<String, Set<String>> jumpSourceNos = new HashMap<>(2);
    private Map<String, List<Object[]>> bomTieredQtyMap = new HashMap<>(2);
    private final boolean isCallBomService;
    private final Map<Integer, Long> bomServiceParamsCache = new HashMap<>(16);

    public MRPMDependentReqStep(IMRPEnvProvider ctx) {
        super(ctx);
        this.isDynamicBOM = (Boolean)ctx.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);
        this.isCallBomService = (Boolean)ctx.getCfgValue(EnvCfgItem.CALL_BOM_EXPAND_SERVICE);
    }

    @Override
    protected DependentReqResult executeImpl() {
        DependentReqResult ret = new DependentReqResult();
        int startIdx = (Integer)MultiThreadCacheManager.getCacheData(MultiThreadCacheKey.KEY_MAPPING_START_IDX);
        int endIdx = (Integer)MultiThreadCacheManager.getCacheData(MultiThreadCacheKey.KEY_MAPPING_END_IDX);
        Iterator<RSMapping> iter = this.ctx.calcBalanceDetails().getUnVisitedMappings(startIdx, endIdx);
        long redisAccTime = 0L;
        long findBomTime = 0L;
        long calcDateTime = 0L;
        final Map<String, String> po2Exception = new HashMap(16);
        final Map<String, Integer> po2BomIdx = new HashMap(16);

        while(iter.hasNext()) {
            this.start = System.currentTimeMillis();
            this.ctx.testEnvStatus();
            redisAccTime += System.currentTimeMillis() - this.start;
            RSMapping mapping = iter.next();
            RequireRowData rData = mapping.getRequire();
            String order = rData.getString(RequireField.__INVLEVEL_BILLNUMBER__.getName());
            if (StringUtils.isBlank(order)) {
                order = rData.getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
            }

            if (!mapping.isCreateDepentRequire()) {
                BigDecimal rQty = mapping.getrQty();
                this.calcDate(rData, rQty);
            }

            if (mapping.isGenPlanOrder()) {
                if (mapping.isBenchMarkMapping() && mapping.getBenchMarkDependRequire() != null) {
                    List<RequireRowData> benchMarkDependRequire = mapping.getBenchMarkDependRequire();
                    List<RequireRowData> newBenchMarkDependRequire = new ArrayList(benchMarkDependRequire);
                    benchMarkDependRequire.clear();
                    for (RequireRowData dependent : newBenchMarkDependRequire) {
                        int bomIdx = MRPUtil.convert(dependent.getValue(RequireField.__BOM_IDX__.getName()), -1);
                        dependent = DataBalanceUtil.fillDependentRequire(bomIdx < 0 ? null : this.ctx.bomDatas().fetchRow(bomIdx), dependent, this.ctx);
                        String exp = String.valueOf((Object) dependent.getValue(RequireField.EXCEPTIONNUMBER.getName()));
                        if (!MRPUtil.hasRemoveOrderEntryException(exp)) {
                            benchMarkDependRequire.add(dependent);
                        }
                    }

                    BigDecimal rQty = mapping.getrQty();
                    this.calcDate(rData, rQty);
                } else if (mapping.getMt() == MatchType.LESS) {
                    this.start = System.currentTimeMillis();
                    BigDecimal rQty = mapping.getrQty();
                    this.calcDate(rData, rQty);
                    calcDateTime += System.currentTimeMillis() - this.start;
                    if (BigDecimal.ZERO.compareTo(rQty) >= 0) {
                        continue;
                    }

                    Integer mAttr = MRPUtil.convert(mapping.getRequire().getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.PURCHASEDPART.getValue());
                    int bomRowIdx = -1;
                    if (MaterialAttribute.PURCHASEDPART.getValue() != mAttr) {
                        this.start = System.currentTimeMillis();
                        bomRowIdx = this.findBOM(rData, rQty);
                        findBomTime += System.currentTimeMillis() - this.start;
                    }

                    if (bomRowIdx != -1) {
                        mapping.setBom(this.ctx.bomDatas().fetchRow(bomRowIdx));
                        String bomFID = String.valueOf((Object) mapping.getBom().getValue(BOMField.BOMID.getName()));
                        this.ctx.bomDatas().setFilter(null);
                        this.start = System.currentTimeMillis();
                        List<Integer> children = this.findBOMChildren(bomFID, true);
                        findBomChildrenTime += System.currentTimeMillis() - this.start;
                        if (children.isEmpty()) {
                            mapping.setBom((RowData)null);
                        } else {
                            if (StringUtils.isNotBlank(order)) {
                                po2BomIdx.put(order, bomRowIdx);
                            }

                            this.updateRDataBomField(rData, mapping.getBom(), bomFID);
                        }

                        redisAccTime += this.createDependentRequireByBomChildren(rData, mapping, children, rQty, bomFID);
                    } else if (MaterialAttribute.PURCHASEDPART.getValue() != mAttr) {
                        String msg = MRPUtil.appendExceptionMsg(rData.getValue(RequireField.EXCEPTIONMESSAGE.getName()), ResManager.loadKDString("不存在制造BOM", "MRPMDependentReqStep_4", "mmc-mrp-mservice-calcnode", new Object[0]));
                        rData.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
                        String num = MRPUtil.appendExceptionNumber(rData.getValue(RequireField.EXCEPTIONNUMBER.getName()), "30");
                        rData.update(RequireField.EXCEPTIONNUMBER.getName(), num);
                        Boolean isInvLevel = MRPUtil.convert(rData.getValue(RequireField.__INVLEVEL_REQUIRE__.getName()), Boolean.FALSE);
                        String poNum = rData.getString(RequireField.__INVLEVEL_BILLNUMBER__.getName());
                        if (isInvLevel != null && isInvLevel && poNum != null) {
                            po2Exception.put(poNum, String.format("%s\u0001%s", num, msg));
                        }
                    }
                } else {
                    if ((null == mapping.getSupplys() || mapping.getSupplys().isEmpty()) && mapping.getMt() == MatchType.EQUAL) {
                        String materialId = String.valueOf((Object) mapping.getRequire().getValue(RequireField.MATERIAL.getName()));
                        if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                            logger.warn(String.format("mrprunner-empty-mapping-datas, mid: %s", materialId), new RuntimeException());
                        }
                    }

                    mapping.setrQty(BigDecimal.ZERO);
                }
            }
        }

        if (!po2Exception.isEmpty()) {
            iter = this.ctx.calcBalanceDetails().getUnVisitedMappings(startIdx, endIdx);

            while(iter.hasNext()) {
                RSMapping mapping = iter.next();
                RequireRowData rData = mapping.getRequire();
                List<SimplePlanOrder> poList = mapping.getPoList();
                if (poList != null && !poList.isEmpty()) {
                    for (SimplePlanOrder po : poList) {
                        String exception = po2Exception.get(po.getNumber());
                        if (exception != null) {
                            String[] parts = exception.split("\u0001");
                            String msg = parts[1];
                            rData.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
                            String num = parts[0];
                            rData.update(RequireField.EXCEPTIONNUMBER.getName(), num);
                        }
                    }
                }
            }
        }

        if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-cacheacctime timecost: %s(ms)", this.ctx.getMRPContextId(), redisAccTime));
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-findBomTime timecost: %s(ms)", this.ctx.getMRPContextId(), findBomTime));
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-findBomChildrenTime timecost: %s(ms)", this.ctx.getMRPContextId(), findBomChildrenTime));
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-calcDateTime timecost: %s(ms)", this.ctx.getMRPContextId(), calcDateTime));
        }

        this.ctx.getPo2BomIdx().putAll(po2BomIdx);
        if (!this.jumpSourceNos.isEmpty()) {
            for (Map.Entry<String, Set<String>> jumpSource : this.jumpSourceNos.entrySet()) {
                MRPCacheManager.getInst().putSubData(this.ctx, MRPRuntimeConsts.getJumpSourceNoKey(this.ctx.getMRPContextId()), jumpSource.getKey(), JSON.toJSONString(jumpSource.getValue()));
            }
        }

        return ret;
    }

    private Long createDependentRequireByBomChildren(RequireRowData rData, DataBalanceTable.RSMapping mapping, List<Integer> children, BigDecimal rQty, String bomFID) {
        return this.createDependentRequireByBomChildren(rData, mapping, children, rQty, bomFID, false);
    }

    private Long createDependentRequireByBomChildren(RequireRowData rData, DataBalanceTable.RSMapping mapping, List<Integer> children, BigDecimal rQty, String bomFID, boolean isBenchCreate) {
        if (isBenchCreate) {
            this.ctx.putLocalParam(LocalParamField.__BENCH_MARK_CREATE_DEPENDENTREQUIRE__.name(), "1");
        }

        long redisAccTime = 0L;
        HashMap<Integer, BigDecimal> parentQuota = new HashMap<>(16);
        HashMap<Integer, BigDecimal> rQtyMap = new HashMap<>(16);
        HashMap<Integer, Integer> parentBalancePeriod = new HashMap<>(16);
        mapping.setChildren(new ArrayList());
        Map<String, ReplaceStruct> repStructs = new HashMap(16);

        for(int i = 0; i < children.size(); ++i) {
            this.start = System.currentTimeMillis();
            this.ctx.testEnvStatus();
            redisAccTime += System.currentTimeMillis() - this.start;
            int childIdx = children.get(i);
            ++this.dataAmount;
            this.createDependentRequire(mapping, rData, rQty, rQtyMap, parentQuota, parentBalancePeriod, repStructs, children, childIdx, bomFID, i);
        }

        this.replaceSplitGrossRequire();
        this.serializableReplacestruct(mapping, isBenchCreate, repStructs);
        if (isBenchCreate) {
            this.ctx.putLocalParam(LocalParamField.__BENCH_MARK_CREATE_DEPENDENTREQUIRE__.name(), "0");
        }

        return redisAccTime;
    }

    private void replaceSplitGrossRequire() {
        if (!this.replaceSplitRsMapping.isEmpty()) {
            for (DataBalanceTable.RSMapping rsMapping : this.replaceSplitRsMapping) {
                List<Integer> dependents = rsMapping.getChildren();
                Map<Long, BigDecimal> rep2ratio = new HashMap<>(2);
                Map<Long, TreeMap<Integer, List<Integer>>> rep2depend = new HashMap<>(2);
                Set<String> addReplaceRatio = new HashSet<>(4);

                for (Integer idx : dependents) {
                    RequireRowData dependent = this.ctx.requireDatas().fetchRow(idx);
                    Long replaceId = MRPUtil.convert(dependent.getValue(RequireField.REPLACEPLAN.getName()), 0L);
                    String excNum = MRPUtil.convert(dependent.getValue(RequireField.EXCEPTIONNUMBER.getName()), "");
                    if (replaceId > 0L && !MRPUtil.hasException(excNum)) {
                        BigDecimal repuseratio = MRPUtil.convert(dependent.getValue(RequireField.REPLACERATIO.getName()), BigDecimal.ZERO);
                        Integer replacePriority = MRPUtil.convert(dependent.getValue(RequireField.REPLACEPRIORITY.getName()), 0);
                        TreeMap<Integer, List<Integer>> treeMap = rep2depend.computeIfAbsent(replaceId, (k) -> {
                            return new TreeMap<>();
                        });
                        treeMap.computeIfAbsent(replacePriority, (k) -> {
                            return new ArrayList<>(2);
                        }).add(idx);
                        if (addReplaceRatio.add(replaceId + "_" + replacePriority)) {
                            BigDecimal ratio = rep2ratio.getOrDefault(replaceId, BigDecimal.ZERO);
                            ratio = ratio.add(repuseratio);
                            rep2ratio.put(replaceId, ratio);
                        }
                    }
                }

                for (Map.Entry<Long, BigDecimal> entry : rep2ratio.entrySet()) {
                    BigDecimal sumRatio = entry.getValue();
                    TreeMap<Integer, List<Integer>> priority2Depends = rep2depend.get(entry.getKey());
                    if (sumRatio.compareTo(BigDecimal.ZERO) > 0) {
                        for (Map.Entry<Integer, List<Integer>> pEntry : priority2Depends.entrySet()) {
                            for (Integer idx : pEntry.getValue()) {
                                RequireRowData dependent = this.ctx.requireDatas().fetchRow(idx);
                                BigDecimal repuseratio = MRPUtil.convert(dependent.getValue(RequireField.REPLACERATIO.getName()), BigDecimal.ZERO);
                                dependent.update(RequireField.QTY.getName(), MRPUtil.multiply(MRPUtil.convert(dependent.getValue(RequireField.QTY.getName()), BigDecimal.ZERO), repuseratio).divide(sumRatio, 10, 5));
                                dependent.update(RequireField.STAND_QTY.getName(), MRPUtil.multiply(MRPUtil.convert(dependent.getValue(RequireField.STAND_QTY.getName()), BigDecimal.ZERO), repuseratio).divide(sumRatio, 10, 5));
                                repuseratio = MRPUtil.multiply(repuseratio.divide(sumRatio, 10, 5), new BigDecimal("100"));
                                dependent.update(RequireField.REPLACERATIO.getName(), repuseratio);
                            }
                        }
                    } else {
                        for (Map.Entry<Integer, List<Integer>> pEntry : priority2Depends.entrySet()) {
                            if (!pEntry.getKey().equals(priority2Depends.firstKey())) {
                                for (Integer idx : pEntry.getValue()) {
                                    RequireRowData dependent = this.ctx.requireDatas().fetchRow(idx);
                                    dependent.update(RequireField.QTY.getName(), BigDecimal.ZERO);
                                    dependent.update(RequireField.STAND_QTY.getName(), BigDecimal.ZERO);
                                    dependent.update(RequireField.REPLACERATIO.getName(), BigDecimal.ZERO);
                                }
                            } else {
                                for (Integer idx : pEntry.getValue()) {
                                    RequireRowData dependent = this.ctx.requireDatas().fetchRow(idx);
                                    dependent.update(RequireField.REPLACERATIO.getName(), new BigDecimal("100"));
                                }
                            }
                        }
                    }
                }
            }

            this.replaceSplitRsMapping.clear();
        }

    }

    protected void updateRDataBomField(RequireRowData rData, RowData bom, String bomFID) {
        rData.update(RequireField.ECN.getName(), bom.getValue(BOMField.ECN.getName()));
        String superBomId = String.valueOf((Object) bom.getValue(BOMField.__SUPER_BOMID__.getName()));
        if (DynamicObjDataUtil.isNullStringOr0Long(superBomId)) {
            superBomId = bomFID;
        }

        rData.update(RequireField.__BOMID__.getName(), superBomId);
        rData.update(RequireField.__BOM_VERSION__.getName(), bom.getValue(BOMField.BOMVERSION.getName()));
        rData.update(RequireField.BOMNUMBER.getName(), bom.getValue(BOMField.BOMNUMBER.getName()));
        if (bom.getValue(BOMField.YIELD.getName()) != null) {
            rData.update(RequireField.YIELD.getName(), bom.getValue(BOMField.YIELD.getName()));
        }

        String uuid = (String)rData.getValue(RequireField.__PARENT_REPLACE_KEY__.getName());
        if (null == uuid) {
            boolean useUuid = MRPUtil.convert(this.ctx.getCfgValue(EnvCfgItem.REPLACE_KEY_USE_UUID), Boolean.FALSE);
            if (useUuid) {
                uuid = UUID.randomUUID().toString();
            } else {
                uuid = ID.genStringId();
            }

            rData.update(RequireField.__PARENT_REPLACE_KEY__.getName(), uuid);
        }

    }

    private boolean updateBOMEntryTieredQtyField(RowData bomEntryRow, BigDecimal parentQty, Map<String, Object> preBomEntryFieldValues) {
        String entryId = String.valueOf((Object) bomEntryRow.getValue(BOMField.ENTRYID.getName()));
        List<Object[]> datas = null;
        if (this.bomTieredQtyMap.containsKey(entryId)) {
            datas = this.bomTieredQtyMap.get(entryId);
        } else {
            String cacheValue = MRPCacheManager.getInst().getSubData(this.ctx, "bom-qtyentry", entryId);
            if (cacheValue != null) {
                datas = JSON.parseArray(cacheValue, Object[].class);
            }

            this.bomTieredQtyMap.put(entryId, datas);
        }

        boolean isFix = false;
        if (datas != null) {
            Iterator iterator = datas.iterator();

            Object[] data;
            BigDecimal batchStartQty;
            BigDecimal batchEndQty;
            BigDecimal qtyNumerator;
            BigDecimal qtyDenominator;
            do {
                if (!iterator.hasNext()) {
                    preBomEntryFieldValues.put(BOMField.CHILDAMTTYPE.getName(), bomEntryRow.getValue(BOMField.CHILDAMTTYPE.getName()));
                    bomEntryRow.update(BOMField.CHILDAMTTYPE.getName(), isFix ? "B" : "A");
                    return isFix;
                }

                data = (Object[])iterator.next();
                batchStartQty = MRPUtil.convert(data[0], BigDecimal.ZERO);
                batchEndQty = MRPUtil.convert(data[1], BigDecimal.ZERO);
                qtyNumerator = MRPUtil.convert(data[3], BigDecimal.ZERO);
                qtyDenominator = MRPUtil.convert(data[4], BigDecimal.ZERO);
            } while(qtyNumerator.compareTo(BigDecimal.ZERO) <= 0 || qtyDenominator.compareTo(BigDecimal.ZERO) <= 0 || batchStartQty.compareTo(parentQty) > 0 || batchEndQty.compareTo(parentQty) < 0);

            isFix = MRPUtil.convert(data[2], Boolean.FALSE);
            BigDecimal childQty = qtyNumerator.divide(qtyDenominator, 5);
            BigDecimal fixscrap = MRPUtil.convert(data[5], BigDecimal.ZERO);
            BigDecimal scraprate = MRPUtil.convert(data[6], BigDecimal.ZERO);
            preBomEntryFieldValues.put(BOMField.CHILDQTY.getName(), bomEntryRow.getValue(BOMField.CHILDQTY.getName()));
            preBomEntryFieldValues.put(BOMField.CHILDNUMERATOR.getName(), bomEntryRow.getValue(BOMField.CHILDNUMERATOR.getName()));
            preBomEntryFieldValues.put(BOMField.CHILDDENOMINATOR.getName(), bomEntryRow.getValue(BOMField.CHILDDENOMINATOR.getName()));
            preBomEntryFieldValues.put(BOMField.CHILDFIXEDSCRAP.getName(), bomEntryRow.getValue(BOMField.CHILDFIXEDSCRAP.getName()));
            preBomEntryFieldValues.put(BOMField.CHILDSCRAPRATE.getName(), bomEntryRow.getValue(BOMField.CHILDSCRAPRATE.getName()));
            bomEntryRow.update(BOMField.CHILDQTY.getName(), childQty);
            bomEntryRow.update(BOMField.CHILDNUMERATOR.getName(), qtyNumerator);
            bomEntryRow.update(BOMField.CHILDDENOMINATOR.getName(), qtyDenominator);
            bomEntryRow.update(BOMField.CHILDFIXEDSCRAP.getName(), fixscrap);
            bomEntryRow.update(BOMField.CHILDSCRAPRATE.getName(), scraprate);
        }

        preBomEntryFieldValues.put(BOMField.CHILDAMTTYPE.getName(), bomEntryRow.getValue(BOMField.CHILDAMTTYPE.getName()));
        bomEntryRow.update(BOMField.CHILDAMTTYPE.getName(), isFix ? "B" : "A");
        return isFix;
    }

    private void rollBackBomEntryTieredQtyField(RowData bomEntryRow, Map<String, Object> preBomEntryFieldValues) {
        for (Map.Entry<String, Object> entry : preBomEntryFieldValues.entrySet()) {
            bomEntryRow.update(entry.getKey(), entry.getValue());
        }

    }

    protected void createDependentRequire(DataBalanceTable.RSMapping mapping, RequireRowData rData, BigDecimal rQty, HashMap<Integer, BigDecimal> rQtyMap, HashMap<Integer, BigDecimal> parentQuota, HashMap<Integer, Integer> parentBalancePeriod, Map<String, ReplaceStruct> repStructs, List<Integer> children, int childIdx, String bomFID, int childrenListIdx) {
        RowData bomEntryRow = this.ctx.bomDatas().fetchRow(childIdx);
        RequireRowData dependent = rData.clone();
        dependent.update(RequireField.__ISDEPENDENT__.getName(), 1);
        String copType = String.valueOf((Object) bomEntryRow.getValue(BOMField.COPTYPE.getName()));
        boolean isCop = CopTypeEnum.fromValue(copType) != null;
        BigDecimal quota = MRPUtil.convert(bomEntryRow.getValue(BOMField.CHILDQTY.getName()), BigDecimal.ZERO);
        String qtyType = bomEntryRow.getValue(BOMField.CHILDAMTTYPE.getName()) == null ? "A" : (String)bomEntryRow.getValue(BOMField.CHILDAMTTYPE.getName());
        BigDecimal qty = quota;
        boolean isTieredQty = MRPUtil.convert(bomEntryRow.getValue(BOMField.ISTIEREDQTY.getName()), Boolean.FALSE);
        Map<String, Object> preBomEntryFieldValues = new HashMap(2);
        if (qtyType.equalsIgnoreCase("A") || qtyType.equalsIgnoreCase("C")) {
            BigDecimal parentQty = rQtyMap.getOrDefault(childIdx, rQty);
            if (isTieredQty && qtyType.equalsIgnoreCase("C")) {
                boolean isFix = this.updateBOMEntryTieredQtyField(bomEntryRow, parentQty, preBomEntryFieldValues);
                quota = MRPUtil.convert(bomEntryRow.getValue(BOMField.CHILDQTY.getName()), BigDecimal.ZERO);
                qty = quota;
                if (!isFix) {
                    qty = MRPUtil.multiply(parentQty, qty);
                }
            } else {
                qty = MRPUtil.multiply(parentQty, qty);
            }
        }

        String childMid = String.valueOf((Object) bomEntryRow.getValue(BOMField.CHILDMATERIAL.getName()));
        String org = String.valueOf(rData.getString(RequireField.SUPPLYORGUNIT.getName()));
        MRPUtil.findWastageFormula(this.ctx, bomEntryRow, childMid, org);
        dependent.update(RequireField.MATERIALFLEXPROPS.getName(), bomEntryRow.getValue(BOMField.ENTRYMATERIALFLEXPROP.getName()));
        dependent.update(RequireField.PRODUCTIONORGUNIT.getName(), rData.getValue(RequireField.SUPPLYORGUNIT.getName()));
        dependent.update(RequireField.MATERIAL.getName(), bomEntryRow.getValue(BOMField.CHILDMATERIAL.getName()));
        if (MRPUtil.convert(dependent.getValue(RequireField.MATERIAL.getName()), 0L) <= 0L) {
            logger.warn(String.format("ctxid: %s, mrprunner-mrpmdependentreq-isempty bomentry : %s", this.ctx.getMRPContextId(), bomEntryRow));
        } else {
            qty = MRPUtil.calcYield((BigDecimal)null, bomEntryRow.getValue(BOMField.CHILDUNIT.getName()), qty, this.ctx, true);
            BigDecimal reqQty = MRPUtil.calScrapRation(this.ctx, qty, bomEntryRow);
            dependent.update(RequireField.QTY.getName(), reqQty);
            dependent.update(RequireField.STAND_QTY.getName(), qty);
            dependent.update(RequireField.__REAL_QUATA__.name(), quota);
            dependent.update(RequireField.ECN.getName(), bomEntryRow.getValue(BOMField.CHILDECN.getName()));
            dependent.update(RequireField.BASEUNIT.getName(), bomEntryRow.getValue(BOMField.CHILDUNIT.getName()));
            dependent.update(RequireField.__BOM_VERSION__.getName(), bomEntryRow.getValue(BOMField.CHILDBOMVERSION.getName()));
            dependent.update(RequireField.__CHILDTYPE__.getName(), bomEntryRow.getValue(BOMField.CHILDTYPE.getName()));
            dependent.update(RequireField.__CHILDAMTTYPE__.getName(), bomEntryRow.getValue(BOMField.CHILDAMTTYPE.getName()));
            dependent.update(RequireField.__CHILDNUMERATOR__.getName(), bomEntryRow.getValue(BOMField.CHILDNUMERATOR.getName()));
            dependent.update(RequireField.__CHILDDENOMINATOR__.getName(), bomEntryRow.getValue(BOMField.CHILDDENOMINATOR.getName()));
            dependent.update(RequireField.__CHILDQTY__.getName(), bomEntryRow.getValue(BOMField.CHILDQTY.getName()));
            dependent.update(RequireField.__CHILDFIXSCRAP__.getName(), bomEntryRow.getValue(BOMField.CHILDFIXEDSCRAP.getName()));
            dependent.update(RequireField.__IS_KEYPART__.getName(), bomEntryRow.getValue(BOMField.__IS_KEY_MATERIAL__.getName()));
            dependent.update(RequireField.__EXIST_KEYPART__.getName(), bomEntryRow.getValue(BOMField.__EXIST_KEYPART__.getName()));
            dependent.update(RequireField.__BOM_IDX__.getName(), childIdx);
            dependent.update(RequireField.__CHILDSUPPLYTYPE__.getName(), bomEntryRow.getValue(BOMField.CHILDSUPPLYTYPE.getName()));
            dependent.update(RequireField.__PARENT_BOMID__.getName(), rData.getValue(RequireField.__BOMID__.getName()));
            dependent.update(RequireField.__BOMID__.getName(), (Object)null);
            dependent.update(RequireField.BOMNUMBER.getName(), (Object)null);
            dependent.update(RequireField.PARENT_BOMNUMBER.getName(), bomEntryRow.getValue(BOMField.BOMNUMBER.getName()));
            dependent.update(RequireField.__PARENT_MATERIAL__.getName(), rData.getValue(RequireField.MATERIAL.getName()));
            dependent.update(RequireField.__REAL_PARENT_MATERIAL__.getName(), bomEntryRow.getValue(BOMField.MATERIAL.getName()));
            boolean isByRatioSplitReplaceRequire = ReplaceUtil.isByRatioSplitReplaceRequire(this.ctx);
            this.updateReplaceField(dependent, bomEntryRow, isByRatioSplitReplaceRequire);
            isByRatioSplitReplaceRequire = isByRatioSplitReplaceRequire && MRPUtil.convert(dependent.getValue(RequireField.REPLACEPLAN.getName()), 0L) > 0L;
            dependent.update(RequireField.__SCRAPRATIO__.getName(), bomEntryRow.getValue(BOMField.WASTAGERATE.getName()));
            dependent.update(RequireField.__DYNAMICSCRAPRATIO__.getName(), bomEntryRow.getValue(BOMField.CHILDSCRAPRATE.getName()));
            dependent.update(RequireField.__FIXSCRAP__.getName(), bomEntryRow.getValue(BOMField.CHILDFIXEDSCRAP.getName()));
            dependent.update(RequireField.__DYNAMICSCRAPFORMULA__.getName(), bomEntryRow.getValue(BOMField.WASTAGERATEFORMULA.getName()));
            dependent.update(RequireField.__LEADTIME__.getName(), bomEntryRow.getValue(BOMField.CHILDPRODUCEDELAYTIME.getName()));
            if (MRPUtil.convert(dependent.getValue(RequireField.__IS_EXPANDABLE__.getName()), Boolean.TRUE)) {
                dependent.update(RequireField.__IS_EXPANDABLE__.getName(), bomEntryRow.getValue(BOMField.ISPASSREQ.getName()));
            }

            dependent.update(RequireField.__COPTYPE__.getName(), bomEntryRow.getValue(BOMField.COPTYPE.getName()));
            dependent.update(RequireField.__COPOPERATION__.getName(), bomEntryRow.getValue(BOMField.COPOPERATION.getName()));
            dependent.update(RequireField.__CHILDVALIDDATE__.getName(), bomEntryRow.getValue(BOMField.CHILDVALIDDATE.getName()));
            dependent.update(RequireField.__CHILDINVALIDDATE__.getName(), bomEntryRow.getValue(BOMField.CHILDINVALIDDATE.getName()));
            dependent.update(RequireField.__ENTRYAUXPROPERTY__.getName(), bomEntryRow.getValue(BOMField.ENTRYMATERIALFLEXPROP.getName()));
            dependent.update(RequireField.__REMARK__.getName(), bomEntryRow.getValue(BOMField.REMARK.getName()));
            dependent.update(RequireField.CONFIGUREDCODE.getName(), bomEntryRow.getValue(BOMField.ENTRYCONFIGUREDCODE.getName()));
            dependent.update(RequireField.ISDEPENTREQ.getName(), false);
            dependent.update(RequireField.__BOM_ENTRYID__.getName(), bomEntryRow.getValue(BOMField.ENTRYID.getName()));
            dependent.update(RequireField.MATERIALATTR.getName(), (Object)null);
            this.clearDependRequireField(dependent);
            Long orgId = Long.parseLong(org);
            dependent.update(RequireField.SUPPLIER_ORG.getName(), orgId);
            dependent.update(RequireField.PARENT_STRATEGY.getName(), rData.getValue(RequireField.PLAN_STRATEGY.getName()));
            dependent.update(RequireField.PARENT_REQUIRETYPE.getName(), rData.getValue(RequireField.ENTRYREQUIRETYPE.getName()));
            Map<String, Object> info = this.ctx.getMaterialPlanInfo(MRPUtil.convert(dependent.getValue(RequireField.MATERIAL.getName()), ""), MRPUtil.convert(dependent.getValue(RequireField.PRODUCTIONORGUNIT.getName()), ""), new HashMap(InvPlanUtil.getExtendValMap(this.ctx, dependent, 0)));
            boolean notHavInfo = false;
            if (info == null) {
                notHavInfo = !isCop;
                info = new HashMap(0);
            }

            CacheDatas cacheDatas = this.ctx.getService(CacheDatas.class);
            dependent.update(RequireField.__CHILDMATERIALPLAN__.getName(), MRPUtil.convert(info.get("id"), 0L));
            if (bomEntryRow.getValue(BOMField.CHILDMATERIALATTR.getName()) != null) {
                dependent.update(RequireField.MATERIALATTR.getName(), bomEntryRow.getValue(BOMField.CHILDMATERIALATTR.getName()));
            } else {
                dependent.update(RequireField.MATERIALATTR.getName(), MRPUtil.convert(info.get("materialattr"), ""));
            }

            this.rollBackBomEntryTieredQtyField(bomEntryRow, preBomEntryFieldValues);
            boolean isJump = MRPUtil.convert(bomEntryRow.getValue(BOMField.ISJUMP.getName()), Boolean.FALSE);
            if (this.isFabricatedpart(dependent) && !isJump) {
                dependent.update(RequireField.SUPPLYORGUNIT.getName(), (Object)null);
            } else {
                dependent.update(RequireField.SUPPLYORGUNIT.getName(), dependent.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
            }

            boolean flag = this.syncDateCalcSettings(rData, dependent, bomEntryRow, parentBalancePeriod.getOrDefault(childIdx, 0));
            if (!flag) {
                this.updateException(dependent, bomEntryRow, mapping, ExceptionInfo.CODE_87.getCode(), ExceptionInfo.CODE_87.getName(), true);
            } else {
                String replaceKey = this.getReplaceKey(bomEntryRow, childrenListIdx);
                boolean isFilter = this.ctx.isReplace() && !this.ctx.bomDatas().getMainMaterialGroup().containsKey(replaceKey) && MRPUtil.convert(bomEntryRow.getValue(BOMField.ISREPLACE.getName()), Boolean.FALSE);
                if (isFilter && !isByRatioSplitReplaceRequire) {
                    dependent.update(RequireField.QTY.getName(), BigDecimal.ZERO);
                    dependent.update(RequireField.STAND_QTY.getName(), BigDecimal.ZERO);
                    dependent = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, this.ctx);
                    mapping.addChild(dependent);
                } else if (notHavInfo) {
                    this.updateException(dependent, bomEntryRow, mapping, ExceptionInfo.CODE_90.getCode(), ExceptionInfo.CODE_90.getName());
                } else {
                    this.doUpdateDate(rData, dependent);
                    this.updateDependRequire(rData, dependent, bomEntryRow);
                    PlanModel planModel = this.ctx.getService(PlanModel.class);
                    Long parent_planscope = MRPUtil.convert(rData.getValue(RequireField.PLANSCOPE.getName()), 0L);
                    Long[] values = new Long[]{orgId, 0L, 0L};
                    String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(org, childMid);
                    Long supply_network = MRPUtil.getLong(info, "supplynetwork");
                    String cacheValue = cacheDatas.getPlanScopeCache(cacheKey, parent_planscope.toString(), true);
                    if (cacheValue != null) {
                        Object[] data = JSON.parseObject(cacheValue, Object[].class);
                        Long snt = MRPUtil.convert(data[2], 0L);
                        if (snt > 0L) {
                            supply_network = snt;
                        }
                    }

                    boolean isCross = false;
                    SupplyOrgTypeStruct defSupplyOrgTypeStruct = null;
                    if (supply_network != null && supply_network > 0L) {
                        defSupplyOrgTypeStruct = planModel.getSupplyOrgTypeStruct(supply_network, MRPUtil.convert(dependent.getValue(RequireField.PRODUCTIONORGUNIT.getName()), ""), MRPUtil.convert(dependent.getValue(RequireField.MATERIAL.getName()), ""));
                    }

                    if (defSupplyOrgTypeStruct != null) {
                        OrgSupplyStruct orgSupplyStruct = null;
                        Long supply_org = null;

                        for (Map.Entry<String, OrgSupplyStruct> entry : defSupplyOrgTypeStruct.getMap().entrySet()) {
                            orgSupplyStruct = entry.getValue();
                            supply_org = Long.parseLong(entry.getKey());
                            if (orgSupplyStruct.getStrategy() != null) {
                                break;
                            }
                        }

                        if (orgSupplyStruct != null && orgSupplyStruct.getStrategy() == BillSupplyStrategy.RECEIVE) {
                            isCross = true;
                            dependent.update(RequireField.DEMAND_SUPPLY_STRATEGY.getName(), orgSupplyStruct.getStrategy().getValue());
                            Long date = MRPUtil.convert(dependent.getValue(RequireField.DATE.getName()), 0L);
                            dependent.update(RequireField.DATE.getName(), date - orgSupplyStruct.getTransDays() * 86400000L);
                            info = this.ctx.getMaterialPlanInfo(MRPUtil.convert(dependent.getValue(RequireField.MATERIAL.getName()), ""), supply_org.toString(), new HashMap(InvPlanUtil.getExtendValMap(this.ctx, dependent, 0)));
                            if (info != null) {
                                dependent.update(RequireField.__CHILDMATERIALPLAN__.getName(), MRPUtil.convert(info.get("id"), 0L));
                                dependent.update(RequireField.MATERIALATTR.getName(), MRPUtil.convert(info.get("materialattr"), ""));
                            }

                            dependent.update(RequireField.SUPPLYORGUNIT.getName(), supply_org);
                            if (planModel.isEnablePlanScope()) {
                                Object[] newMftDatas = cacheDatas.getMftData4OrgAndMaterial(supply_org, Long.parseLong(childMid));
                                Long warehouse = MRPUtil.convert(newMftDatas[1], 0L);
                                Long location = MRPUtil.convert(newMftDatas[2], 0L);
                                Long scopeId = cacheDatas.getPlanScope4orgAndWarehouse(supply_org, warehouse);
                                cacheValue = cacheDatas.getPlanScopeCache(PlanScopeRelationConst.getRedisPlanScopeRelationKey(supply_org.toString(), childMid), scopeId.toString(), true);
                                if (cacheValue != null) {
                                    Object[] data = JSON.parseObject(cacheValue, Object[].class);
                                    warehouse = MRPUtil.convert(data[8], 0L);
                                    location = MRPUtil.convert(data[9], 0L);
                                }

                                values = new Long[]{supply_org, warehouse, location};
                            } else {
                                values = new Long[]{supply_org, 0L, 0L};
                            }
                        }
                    }

                    Integer delayDays = (Integer)bomEntryRow.getValue(BOMField.CHILDPRODUCEDELAYTIME.getName());
                    if (null == delayDays) {
                        delayDays = 0;
                    }

                    int childAttr = MRPUtil.convert(dependent.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
                    boolean isPhanto = MaterialAttribute.PHANTOMPART.getValue() == childAttr;
                    String mid = String.valueOf((Object) dependent.getValue(RequireField.MATERIAL.getName()));
                    if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(String.format("mrprunner-dependent-req-resolve, mid: %s, mattr: %s, isJump: %s, bom-detail: %s", mid, childAttr, isJump, bomEntryRow));
                    }

                    boolean isVirtualRequire = childAttr != MaterialAttribute.PURCHASEDPART.getValue() && (isPhanto || isJump) && !isCop;
                    if (isVirtualRequire) {
                        boolean isNotJumpVirRequire = MRPUtil.convert(this.ctx.getLocalParams(LocalParamField.__VIR_REQUIRE_NOT_JUMP__.name()), Boolean.FALSE) || ReplaceUtil.isVirRequireMatchSupply(this.ctx);
                        if (!isNotJumpVirRequire && (!this.ctx.isReplace() || this.ctx.bomDatas().getMainMaterialGroup().get(replaceKey) == null)) {
                            this.ctx.bomDatas().setFilter(null);
                            qty = MRPUtil.toBigDecimal(bomEntryRow.getValue(BOMField.CHILDQTY.getName()));
                            String configProperties = cacheDatas.getConfigProperties(childMid);
                            Boolean isVariant = cacheDatas.getmIsVariantCache(childMid);
                            dependent.update(RequireField.CONFIGPROPERTIES.getName(), configProperties);
                            dependent.update(RequireField.ISVARIANT.getName(), isVariant);
                            dependent.update(RequireField.IS_VIRTUAL_REQUIRE.getName(), true);
                            int bomRowIdx = this.findBOM(dependent);
                            if (bomRowIdx == -1) {
                                this.updateException(dependent, bomEntryRow, mapping, "30", ResManager.loadKDString("不存在制造BOM", "MRPMDependentReqStep_4", "mmc-mrp-mservice-calcnode", new Object[0]));
                                this.onlyUpdateException(dependent, "112", ResManager.loadKDString("虚拟件需求不参与MRP计算", "MRPMDependentReqStep_7", "mmc-mrp-mservice-calcnode", new Object[0]));
                            } else {
                                bomFID = String.valueOf((Object) this.ctx.bomDatas().getValue(BOMField.BOMID.getName(), bomRowIdx));
                                this.start = System.currentTimeMillis();
                                List<Integer> children2 = this.findBOMChildren(bomFID, false);
                                findBomChildrenTime += System.currentTimeMillis() - this.start;
                                int count = 1;

                                for (Integer idx : children2) {
                                    rQtyMap.put(idx, reqQty);
                                    if (parentBalancePeriod.containsKey(childIdx)) {
                                        parentBalancePeriod.put(idx, parentBalancePeriod.get(childIdx) + delayDays);
                                    } else {
                                        parentBalancePeriod.put(idx, delayDays);
                                    }

                                    ++count;
                                }

                                children.addAll(childrenListIdx + 1, children2);
                                bomFID = String.valueOf((Object) mapping.getBom().getValue(BOMField.BOMID.getName()));
                                this.updateException(dependent, bomEntryRow, mapping, ExceptionInfo.CODE_112.getCode(), ExceptionInfo.CODE_112.getName());
                            }
                        } else {
                            dependent.update(RequireField.IS_VIRTUAL_REQUIRE.getName(), true);
                            dependent.update(RequireField.DEPEND_SOURCE_BILLNO.getName(), this.buildDependSourceBillNo(rData, dependent, childrenListIdx));
                            if (!MRPUtil.convert(rData.getValue(RequireField.IS_VIRTUAL_REQUIRE.getName()), Boolean.FALSE)) {
                                this.jumpSourceNos.computeIfAbsent(String.valueOf((Object) rData.getValue(RequireField.MATERIAL.getName())), (k) -> {
                                    return new HashSet<>(2);
                                }).add(String.valueOf((Object) dependent.getValue(RequireField.DEPEND_SOURCE_BILLNO.getName())));
                            }

                            isVirtualRequire = false;
                        }
                    }

                    if (isCop) {
                        List<RequireRowData> cops = mapping.getCops();
                        if (cops == null) {
                            cops = new ArrayList(16);
                            mapping.setCops(cops);
                        }

                        cops.add(dependent);
                    } else {
                        SupplyStruct ss = planModel.getPriorityRelations().get(org);
                        if (ss != null) {
                            PlanScopeModel planScopeModel = this.ctx.getService(PlanScopeModel.class);
                            Long supplier_org = MRPUtil.convert(bomEntryRow.getValue(BOMField.CHILDSUPPLYORGUNIT.getName()), 0L);
                            Long supplier_warehouse = MRPUtil.convert(bomEntryRow.getValue(BOMField.CHILDWAREHOUSE.getName()), 0L);
                            Long supplier_shipping = MRPUtil.convert(bomEntryRow.getValue(BOMField.CHILDLOCATION.getName()), 0L);
                            if (!isCross && planModel.isEnablePlanScope()) {
                                Long parent_mftversion = MRPUtil.convert(rData.getValue(RequireField.MFTVERSION.getName()), 0L);
                                Long[] parentMftVersionData = cacheDatas.getMftVersion4Id(parent_mftversion);
                                Object[] mftDatas = cacheDatas.getMftData4OrgAndMaterial(orgId, Long.parseLong(childMid));
                                String invinfosrc = String.valueOf(mftDatas[6]);
                                boolean isstockallot = MRPUtil.convert(mftDatas[9], Boolean.FALSE);
                                dependent.update(RequireField.ISSTOCKALLOT.getName(), isstockallot);
                                if ("B".equalsIgnoreCase(invinfosrc)) {
                                    values = planScopeModel.getSupplyOrgAndWareHouse4MaterialMftInfo(mftDatas, orgId, cacheKey);
                                } else if ("C".equalsIgnoreCase(invinfosrc)) {
                                    values = planScopeModel.getSupplyOrgAndWareHouse4MftVersion(parentMftVersionData, orgId, cacheKey);
                                } else if ("D".equalsIgnoreCase(invinfosrc)) {
                                    values = planScopeModel.getSupplyOrgAndWareHouse4MftVersionOrMftInfo(parentMftVersionData, mftDatas, orgId, cacheKey);
                                } else if ("A".equalsIgnoreCase(invinfosrc)) {
                                    values = planScopeModel.getSupplyOrgAndWareHouse4Bom(new Long[]{supplier_org, supplier_warehouse, supplier_shipping}, orgId, cacheKey);
                                }

                                if (values[0].equals(orgId)) {
                                    Long mftId = MRPUtil.convert(mftDatas[7], 0L);
                                    dependent.update(RequireField.MATERIALMFTINFO.getName(), mftId);
                                }
                            }

                            dependent.update(RequireField.SUPPLIER_ORG.getName(), values[0]);
                            dependent.update(RequireField.SUPPLIER_WAREHOUSE.getName(), values[1]);
                            dependent.update(RequireField.SUPPLIER_SHIPPING.getName(), values[2]);
                            dependent.update(RequireField.SUPPLYORGUNIT.getName(), values[0] != 0L && !orgId.equals(values[0]) ? values[0] : null);
                            dependent.update(RequireField.WAREHOUSE.getName(), values[1]);
                        }

                        String uuid = (String)rData.getValue(RequireField.__PARENT_REPLACE_KEY__.getName());
                        dependent.update(RequireField.__REPLACE_KEY__.getName(), uuid);
                        String isEntryManustrategy = "";
                        if (info != null) {
                            isEntryManustrategy = MRPUtil.getString(info, "isentrymanustrategy");
                        }

                        Long strategyId;
                        Long requireTypeId;
                        if (ManustrategyConfirm.SUPERPARENT.getValue().equals(isEntryManustrategy)) {
                            strategyId = MRPUtil.convert(rData.getValue(RequireField.PLAN_STRATEGY.getName()), 0L);
                            dependent.update(RequireField.PLAN_STRATEGY.getName(), strategyId);
                            requireTypeId = MRPUtil.convert(rData.getValue(RequireField.ENTRYREQUIRETYPE.getName()), 0L);
                            dependent.update(RequireField.ENTRYREQUIRETYPE.getName(), requireTypeId);
                        } else {
                            strategyId = cacheDatas.getManustrategyId(MRPUtil.convert(bomEntryRow.getValue(BOMField.CHILDMATERIAL.getName()), ""), MRPUtil.convert(dependent.getValue(RequireField.SUPPLIER_ORG.getName()), ""));
                            requireTypeId = cacheDatas.getStrategyRequireTypeCache(strategyId.toString());
                            dependent.update(RequireField.ENTRYREQUIRETYPE.getName(), requireTypeId);
                        }

                        if (isVirtualRequire) {
                            return;
                        }

                        if (cacheDatas.isSelectMaterialPlan4PlanScope()) {
                            Long productStorageOrgUnitID = DataBalanceUtil.getPlanScopeRequireOrg(dependent);
                            Long warehouse = MRPUtil.convert(dependent.getValue(RequireField.WAREHOUSE.getName()), 0L);
                            cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(String.valueOf(productStorageOrgUnitID), childMid);
                            ss = planModel.getPriorityRelations().get(String.valueOf(productStorageOrgUnitID));
                            if (ss != null) {
                                Long planScope = DataBalanceUtil.getPlanScopeByWareHouse(this.ctx, ss, productStorageOrgUnitID, childMid, false, cacheKey, 0L, warehouse, true);
                                dependent.update(RequireField.PLANSCOPE.getName(), planScope);
                            }
                        }

                        if (!this.ctx.isReplace() && !MRPUtil.convert(dependent.getValue(RequireField.ISREPLACE.getName()), Boolean.FALSE)) {
                            RequireRowData row = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, this.ctx);
                            mapping.addChild(row);
                        } else if (this.ctx.isReplace()) {
                            RequireRowData row = dependent;
                            HashMap<String, ReplaceStruct> mainMaterialGroup = this.ctx.bomDatas().getMainMaterialGroup();
                            if (mainMaterialGroup.isEmpty() && "1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                                logger.warn(String.format("ctxid: %s, mrprunner-replaceStruct-isNull", this.ctx.getMRPContextId()));
                            }

                            ReplaceStruct replaceStruct = repStructs.get(replaceKey);
                            boolean isClone = false;
                            if (replaceStruct == null) {
                                isClone = true;
                                replaceStruct = mainMaterialGroup.get(replaceKey);
                            }

                            if (replaceStruct == null) {
                                if (isByRatioSplitReplaceRequire) {
                                    this.replaceSplitRsMapping.add(mapping);
                                }

                                row = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, this.ctx);
                                mapping.addChild(row);
                            } else {
                                if (isClone) {
                                    replaceStruct = replaceStruct.clone();
                                    repStructs.put(replaceKey, replaceStruct);
                                }

                                if (isPhanto || isJump) {
                                    replaceStruct.setVirReplace(true);
                                }

                                if (ReplaceUtil.isNoReplaceMaterialAndMainMaterial(this.ctx, replaceStruct, dependent)) {
                                    row = DataBalanceUtil.fillDependentRequire(bomEntryRow, dependent, this.ctx);
                                    mapping.addChild(row);
                                    row.update(RequireField.__REPLACE_STRUCT__.getName(), replaceStruct);
                                } else {
                                    row.setBomRow(bomEntryRow);
                                    row.setRowIdx(-1);
                                    boolean isFlexPropMatch = (Boolean)this.ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
                                    if (!isFlexPropMatch) {
                                        ReplaceUtil.initRequireData4Replace(replaceStruct, row);
                                    } else {
                                        ReplaceUtil.initRequireData4ReplaceByAuxProperty(this.ctx, replaceStruct, row);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    private Long getManustrategyId(Long materialId, Long orgId) {
        return null;
    }

    private String buildDependSourceBillNo(RequireRowData rData, RequireRowData dependent, int childrenListIdx) {
        boolean useUuid = MRPUtil.convert(this.ctx.getCfgValue(EnvCfgItem.REPLACE_KEY_USE_UUID), Boolean.FALSE);
        if (useUuid) {
            return UUID.randomUUID().toString();
        } else {
            String[] materialData = this.ctx.getMaterialDataById(rData.getString(RequireField.MATERIAL.getName()));
            Long date = MRPUtil.convert(rData.getValue(RequireField.DATE.getName()), System.currentTimeMillis());
            String dateStr = MRPUtil.createSimpleDateFormat().format(date);
            return String.format("%s_%s_%s_%s_%s", materialData[0], dateStr, System.currentTimeMillis(), System.identityHashCode(rData), childrenListIdx);
        }
    }

    private void updateReplaceField(RequireRowData dependent, RowData bomEntryRow, boolean isByRatioSplitReplaceRequire) {
        dependent.update(RequireField.REPLACEPLAN.getName(), bomEntryRow.getValue(BOMField.REPLACEPLAN.getName()));
        dependent.update(RequireField.ISREPLACEPLANMM.getName(), bomEntryRow.getValue(BOMField.ISREPLACEPLANMM.getName()));
        dependent.update(RequireField.ISREPLACE.getName(), bomEntryRow.getValue(BOMField.ISREPLACE.getName()));
        dependent.update(RequireField.REPLACEPRIORITY.getName(), bomEntryRow.getValue(BOMField.REPLACEPRIORITY.getName()));
        dependent.update(RequireField.REPLACESTRA.getName(), bomEntryRow.getValue(BOMField.REPLACESTRA.getName()));
        dependent.update(RequireField.REPLACEMETHOD.getName(), bomEntryRow.getValue(BOMField.REPLACEMETHOD.getName()));
        dependent.update(RequireField.ISRATIOSPLIT.getName(), bomEntryRow.getValue(BOMField.ISRATIOSPLIT.getName()));
        dependent.update(RequireField.ISBYQTY.getName(), bomEntryRow.getValue(BOMField.ISBYQTY.getName()));
        dependent.update(RequireField.CPSREPLACETYPE.getName(), bomEntryRow.getValue(BOMField.CPSREPLACETYPE.getName()));
        dependent.update(RequireField.REPLACERATIO.getName(), bomEntryRow.getValue(BOMField.REPLACERATIO.getName()));
        dependent.update(RequireField.BENCHMARK.getName(), bomEntryRow.getValue(BOMField.BENCHMARK.getName()));
        dependent.update(RequireField.GROUPREPCLASS.getName(), bomEntryRow.getValue(BOMField.GROUPREPCLASS.getName()));
        dependent.update(RequireField.REPLACEGROUP.getName(), bomEntryRow.getValue(BOMField.REPLACEGROUP.getName()));
    }

    private String getReplaceKey(RowData bomEntryRow, int childrenListIdx) {
        String repId = String.valueOf((Object) bomEntryRow.getValue(BOMField.REPLACEPLAN.getName()));
        String bomId = String.valueOf((Object) bomEntryRow.getValue(BOMField.__SUPER_BOMID__.getName()));
        if (DynamicObjDataUtil.isNullStringOr0Long(bomId)) {
            bomId = String.valueOf((Object) bomEntryRow.getValue(BOMField.BOMID.getName()));
        }

        return MRPRuntimeConsts.getReplaceKey(bomId, repId);
    }

    protected void clearDependRequireField(RequireRowData dependent) {
        dependent.update(RequireField.SUPPLIER.getName(), (Object)null);
        dependent.update(RequireField.ONWORKQTY.getName(), (Object)null);
        dependent.update(RequireField.PICKEDQTY.getName(), (Object)null);
        dependent.update(RequireField.FLEXMETRICVALUE.getName(), (Object)null);
        dependent.update(RequireField.FLEXMETRICID.getName(), (Object)null);
        dependent.update(RequireField.__REPLACE_REQUIRE_KEY__.getName(), (Object)null);
        dependent.update(RequireField.__MAIN_REPLACE_RATIO__.getName(), (Object)null);
        dependent.update(RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName(), (Object)null);
        dependent.update(RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName(), (Object)null);
        dependent.update(RequireField.__BENCHMARK_REQUIRE_KEY__.getName(), (Object)null);
        dependent.update(RequireField.__BENCHMARK_SUB_REQUIRE_KEY__.getName(), (Object)null);
        dependent.update(RequireField.__BENCHMARK_CHILD_REQUIRE_KEY__.getName(), (Object)null);
        dependent.update(RequireField.ISJUMPSUPPLY.getName(), (Object)null);
        dependent.update(RequireField.IS_VIRTUAL_REQUIRE.getName(), (Object)null);
        dependent.update(RequireField.DEPEND_SOURCE_BILLNO.getName(), (Object)null);
        dependent.update(RequireField.PRODUCT.getName(), (Object)null);
        dependent.update(RequireField.ISDEPENDENT.getName(), (Object)null);
        dependent.update(RequireField.__BENCH_OLD_MATERIAL__.getName(), (Object)null);
        dependent.update(RequireField.__REPLACE_KEY__.getName(), (Object)null);
        dependent.update(RequireField.__PARENT_REPLACE_KEY__.getName(), (Object)null);
        dependent.update(RequireField.__ISONWORK__.getName(), (Object)null);
        dependent.update(RequireField.ISMPSREQUIRE.getName(), (Object)null);
        dependent.update(RequireField.CONSISTSUPPLIERS.getName(), (Object)null);
        DataBalanceUtil.clearRequireData(dependent);
    }

    private void serializableReplacestruct(DataBalanceTable.RSMapping mapping, boolean isBenchCreate, Map<String, ReplaceStruct> repStructs) {
        if (!repStructs.isEmpty()) {
            repStructs = new HashMap<>(repStructs);
            Iterator<RequireRowData> iter = mapping.getChildrenIterator();

            while(iter.hasNext()) {
                RequireRowData row = iter.next();
                ReplaceStruct replaceStruct = ReplaceUtil.getReplaceStructByRequire(row);
                if (replaceStruct != null) {
                    repStructs.remove(MRPRuntimeConsts.getReplaceKey(replaceStruct.getBOMId(), replaceStruct.getId()));
                    List<ReplaceMaterialStruct> reps = replaceStruct.getReplaceMs();
                    if (reps == null) {
                        replaceStruct.setReplaceMs(reps = new ArrayList<>(0));
                    }

                    if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        for (ReplaceMaterialStruct struct : reps) {
                            logger.warn(String.format("ctxid: %s, mrprunner-SerializableReplaceStruct, mid: %s, rowData: %s", this.ctx.getMRPContextId(), struct.getMaterial(), struct.getRequireRowData()));
                        }
                    }

                    if (!isBenchCreate) {
                        String json = SerializableUtils.toSerializedString(replaceStruct);
                        row.update(RequireField.__REPLACE_STRUCT__.getName(), json);
                    } else {
                        row.update(RequireField.__REPLACE_STRUCT__.getName(), replaceStruct);
                    }
                }
            }

            for (Map.Entry<String, ReplaceStruct> entry : repStructs.entrySet()) {
                ReplaceStruct replaceStruct = entry.getValue();
                if (replaceStruct != null) {
                    List<ReplaceMaterialStruct> reps = replaceStruct.getReplaceMs();
                    if (reps != null && !reps.isEmpty()) {
                        reps.removeIf((item) -> {
                            return item.getRequireRowData() == null;
                        });
                        reps.sort((o1, o2) -> {
                            return o1.getPriority() - o2.getPriority();
                        });
                        RequireRowData row = null;
                        if (!reps.isEmpty()) {
                            Iterator<ReplaceMaterialStruct> its = reps.listIterator();
                            if (its.hasNext()) {
                                ReplaceMaterialStruct replaceMaterialStruct = its.next();
                                row = DataBalanceUtil.fillDependentRequire(replaceMaterialStruct.getRequireRowData().getBomRow(), replaceMaterialStruct.getRequireRowData(), this.ctx);
                                replaceMaterialStruct.setRequireRowData((RequireRowData)null);
                                replaceStruct.setMainReplaceM(replaceMaterialStruct);
                                its.remove();
                            }
                        }

                        if (row != null) {
                            mapping.addChild(row);
                            if (!isBenchCreate) {
                                String json = SerializableUtils.toSerializedString(replaceStruct);
                                row.update(RequireField.__REPLACE_STRUCT__.getName(), json);
                            } else {
                                row.update(RequireField.__REPLACE_STRUCT__.getName(), replaceStruct);
                            }
                        }
                    }
                }
            }

        }
    }

    public void initBenchMarkMaterialStruct(RequireRowData row, ReplaceStruct replaceStruct, List<ReplaceMaterialStruct> reps) {
        this.ctx.putLocalParam(LocalParamField.__VIR_REQUIRE_NOT_JUMP__.name(), "1");
        Set<String> groupMaterials = replaceStruct.getGroupMaterials();
        String key = ID.genStringId();
        Iterator<ReplaceMaterialStruct> structIterator = reps.listIterator();
        RequireRowData requireRowData = row;
        ReplaceMaterialStruct struct = replaceStruct.getMainReplaceM();
        MRPBenchMarkCalcUtil.IBenchMarkNodeWriteBack iBenchMarkNodeWriteBack = (c) -> {
            c.setBenchMarkLink(true);
        };

        do {
            if (requireRowData == null) {
                struct = structIterator.next();
                requireRowData = struct.getRequireRowData();
            }

            if (requireRowData != null) {
                if (requireRowData.getDatas() == null) {
                    requireRowData.setDatas(this.ctx.requireDatas().getSrcDatas());
                }

                Integer priority = MRPUtil.convert(requireRowData.getValue(RequireField.REPLACEPRIORITY.getName()), 0);
                Long replaceId = MRPUtil.convert(requireRowData.getValue(RequireField.REPLACEPLAN.getName()), 0L);
                String repMaterial = String.valueOf((Object) requireRowData.getValue(RequireField.MATERIAL.getName()));
                Map<Long, Set<String>> org2benchMark = this.getOrgBenchMarkByRequire(requireRowData);
                BenchMarkMaterialStruct benchMarkMaterialStruct = new BenchMarkMaterialStruct(key, replaceId, repMaterial);
                BenchMarkMaterialStruct.Node requireNode = new BenchMarkMaterialStruct.Node(requireRowData);
                benchMarkMaterialStruct.setRequireNode(requireNode);
                requireNode.setReplaceNode(true);
                Queue<BenchMarkMaterialStruct.Node> queue = new LinkedList<>();
                queue.add(requireNode);
                requireNode.setPriority(priority);
                if (struct.getRepMaterials() != null) {
                    for (Map.Entry<String, RequireRowData> entry : struct.getRepMaterials().entrySet()) {
                        if (entry.getValue() != null) {
                            BenchMarkMaterialStruct.Node node = new BenchMarkMaterialStruct.Node(entry.getValue());
                            node.setReplaceNode(true);
                            benchMarkMaterialStruct.putSubRequireNode(ReplaceUtil.getReplaceKey(this.ctx, entry.getValue()), node);
                            queue.add(node);
                            node.setPriority(priority);
                        }
                    }
                }

                List<BenchMarkMaterialStruct.Node> benchMarkNodes = new ArrayList<>(1);
                this.createDependRequireByBenchMark(queue, org2benchMark, benchMarkNodes, groupMaterials, priority, true);
                if (benchMarkNodes.isEmpty()) {
                    benchMarkNodes.add(requireNode);
                    requireNode.setBenchMarkLink(true);
                }

                requireRowData.update(RequireField.__BENCH_TYPE__.getName(), BenchType.BENCH_REPLACE_MATERIAL.getValue());
                MRPBenchMarkCalcUtil.rewriteBenchMarkLink(this.ctx, this, benchMarkNodes, groupMaterials, null, iBenchMarkNodeWriteBack);
                benchMarkMaterialStruct.getRequireNode().setRequireData((RequireRowData)null);
                requireRowData.update(RequireField.__BENCHMARK_STRUCT__.getName(), benchMarkMaterialStruct);
            }

            requireRowData = null;
        } while (structIterator.hasNext());

        this.ctx.putLocalParam(LocalParamField.__VIR_REQUIRE_NOT_JUMP__.name(), "0");
    }

    public Map<Long, Set<String>> getOrgBenchMarkByRequire(RequireRowData requireRowData) {
        String repMaterial = String.valueOf((Object) requireRowData.getValue(RequireField.MATERIAL.getName()));
        String benchMarkStr = requireRowData.getString(RequireField.BENCHMARK.getName());
        Map<Long, Set<String>> org2benchMark = new HashMap(2);
        String cpsReplaceType = String.valueOf((Object) requireRowData.getValue(RequireField.CPSREPLACETYPE.getName()));
        boolean isSelfBenchMark = !CpsReplaceType.BENCH_MARK_CPS.getValue().equals(cpsReplaceType);
        if (!isSelfBenchMark && benchMarkStr != null) {
            Set<String> benchMarks = this.getOrg2BenchMarkMaterial(benchMarkStr, org2benchMark);
            isSelfBenchMark = benchMarks.size() == 1 && benchMarks.contains(repMaterial);
        } else {
            if (!isSelfBenchMark) {
                String msg = MRPUtil.appendExceptionMsg(requireRowData.getValue(RequireField.EXCEPTIONMESSAGE.getName()), ResManager.loadKDString("标杆齐套替代未维护标杆料，请维护。", "MRPMDependentReqStep_10", "mmc-mrp-mservice-calcnode", new Object[0]));
                requireRowData.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
                String num = MRPUtil.appendExceptionNumber(requireRowData.getValue(RequireField.EXCEPTIONNUMBER.getName()), "118");
                requireRowData.update(RequireField.EXCEPTIONNUMBER.getName(), num);
            }

            isSelfBenchMark = true;
            if (MRPUtil.convert(requireRowData.getValue(RequireField.IS_VIRTUAL_REQUIRE.getName()), Boolean.FALSE)) {
                if (MRPBenchMarkCalcUtil.isVirRequireMatchSupply(this.ctx)) {
                    String msg = MRPUtil.appendExceptionMsg(requireRowData.getValue(RequireField.EXCEPTIONMESSAGE.getName()), ResManager.loadKDString("跳层考虑供应，替代不设置标杆齐套只考虑自身供应。", "MRPMDependentReqStep_11", "mmc-mrp-mservice-calcnode", new Object[0]));
                    requireRowData.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
                    String num = MRPUtil.appendExceptionNumber(requireRowData.getValue(RequireField.EXCEPTIONNUMBER.getName()), "119");
                    requireRowData.update(RequireField.EXCEPTIONNUMBER.getName(), num);
                } else {
                    Set<String> benchMarks = this.getOrg2BenchMarkMaterial(benchMarkStr, org2benchMark);
                    isSelfBenchMark = benchMarks.size() == 1 && benchMarks.contains(repMaterial);
                }
            }
        }

        if (isSelfBenchMark) {
            org2benchMark.clear();
        }

        return org2benchMark;
    }

    private Set<String> getOrg2BenchMarkMaterial(String benchMarkStr, Map<Long, Set<String>> org2benchMark) {
        Set<String> benchMarks = new HashSet<>(2);
        if (benchMarkStr != null) {
            Set<String> set = new HashSet<>(JSON.parseArray(benchMarkStr, String.class));

            for (String str : set) {
                if (StringUtils.isNotBlank(str)) {
                    String[] split = str.split("\u0001");
                    if (split.length > 1) {
                        org2benchMark.computeIfAbsent(Long.parseLong(split[0]), (k) -> {
                            return new HashSet<>(2);
                        }).add(split[1]);
                        benchMarks.add(split[1]);
                    }
                }
            }
        }

        return benchMarks;
    }

    public void createDependRequireByBenchMark(Queue<BenchMarkMaterialStruct.Node> queue, Map<Long, Set<String>> org2benchMark, List<BenchMarkMaterialStruct.Node> benchMarkNodes, Set<String> groupMaterials, Integer priority, boolean isReserveReplaceStruct) {
        Stack<Tuple2<RequireRowData, ReplaceStruct>> requireAndReplaceStructStack = new Stack<>();

        while(!queue.isEmpty()) {
            BenchMarkMaterialStruct.Node nextNode = queue.poll();
            RequireRowData nextRequire = nextNode.getRequireData();
            if (nextRequire.getDatas() == null) {
                nextRequire.setDatas(this.ctx.requireDatas().getSrcDatas());
            }

            Long requireOrgId = MRPUtil.convert(nextRequire.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
            String mid = String.valueOf((Object) nextRequire.getValue(RequireField.MATERIAL.getName()));
            Object attr = nextRequire.getValue(RequireField.MATERIALATTR.getName());
            Integer mAttr = MRPUtil.convert(attr, MaterialAttribute.PURCHASEDPART.getValue());
            if (attr == null) {
                Map<String, Object> info = this.ctx.getMaterialPlanInfo(mid, requireOrgId.toString(), new HashMap(InvPlanUtil.getExtendValMap(this.ctx, nextRequire, 0)));
                if (info != null) {
                    mAttr = MRPUtil.convert(MRPUtil.getInt(info, "materialattr"), MaterialAttribute.PURCHASEDPART.getValue());
                }
            }

            BigDecimal qty = MRPUtil.convert(nextRequire.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            String exp = MRPUtil.convert(nextRequire.getValue(RequireField.EXCEPTIONNUMBER.getName()), "");
            if (MRPUtil.hasException(exp) || DataBalanceUtil.isNotExpendDependRequire(this.ctx, nextRequire) || MaterialAttribute.PURCHASEDPART.getValue() == mAttr) {
                continue;
            }

            Set<Long> supplyOrgs = new HashSet<>();
            this.addSupplyBySupplyNet(nextRequire, supplyOrgs, mid, requireOrgId, new HashSet<>(2));
            Object origSupplyOrg = nextRequire.getValue(RequireField.SUPPLYORGUNIT.getName());

            for (Long org : supplyOrgs) {
                BigDecimal rQty = qty;
                BenchMarkMaterialStruct.ChildNode childNode = new BenchMarkMaterialStruct.ChildNode(nextNode);
                Set<String> benchMark = org2benchMark.getOrDefault(org, new HashSet<>(0));
                if (benchMark.isEmpty() && org.equals(requireOrgId)) {
                    benchMark = org2benchMark.getOrDefault(0L, new HashSet<>(0));
                }

                Map<String, Object> info = this.ctx.getMaterialPlanInfo(mid, org.toString(), new HashMap(InvPlanUtil.getExtendValMap(this.ctx, nextRequire, 0)));
                if (info != null) {
                    mAttr = MRPUtil.convert(MRPUtil.getInt(info, "materialattr"), MaterialAttribute.PURCHASEDPART.getValue());
                    if (MaterialAttribute.PURCHASEDPART.getValue() != mAttr) {
                        nextNode.addChildByOrg(org, childNode);
                        nextRequire.update(RequireField.SUPPLYORGUNIT.getName(), org);
                        nextRequire.update(RequireField.MATERIALATTR.getName(), mAttr);
                        nextRequire.update(RequireField.LEADTYPE.getName(), info.get("leadtimetype"));
                        nextRequire.update(RequireField.FIXEDLEADDAYS.getName(), info.get("fixedleadtime"));
                        nextRequire.update(RequireField.DYNAMICLEADDAYS.getName(), info.get("changeleadtime"));
                        nextRequire.update(RequireField.INSPECTLEADDAYS.getName(), info.get("inspectionleadtime"));
                        nextRequire.update(RequireField.PREPROCESSDAYS.getName(), info.get("preprocessingtime"));
                        nextRequire.update(RequireField.POSTPROCESSDAYS.getName(), info.get("postprocessingtime"));
                        nextRequire.update(RequireField.DYNAMICBATCH.getName(), info.get("changebatch"));
                        Long srcDate = MRPUtil.convert(nextRequire.getValue(RequireField.DATE.getName()), System.currentTimeMillis());
                        Long date = MRPUtil.getNetRequireDateTimeByCalendar(this.ctx, srcDate, nextRequire);
                        nextRequire.update(RequireField.DATE.getName(), date);
                        this.calcDate(nextRequire, rQty);
                        int bomIdx = this.findBOM(nextRequire);
                        if (bomIdx < 0) {
                            childNode.setBomIdx(bomIdx);
                        } else {
                            childNode.setBomIdx(bomIdx);
                            DataBalanceTable.RSMapping mapping = new DataBalanceTable.RSMapping();
                            mapping.setMt(MatchType.LESS);
                            mapping.setRequire(nextRequire);
                            mapping.setBom(this.ctx.bomDatas().fetchRow(bomIdx));
                            if (this.ctx.isYield()) {
                                BigDecimal yield;
                                if (mapping.getBom().getValue(BOMField.YIELD.getName()) != null) {
                                    yield = MRPUtil.convert(mapping.getBom().getValue(BOMField.YIELD.getName()), BigDecimal.ONE);
                                } else {
                                    yield = MRPUtil.getBigDecimal(info, "yield");
                                }

                                rQty = MRPUtil.calcYield(yield, nextRequire.getValue(RequireField.BASEUNIT.getName()), rQty, this.ctx, false);
                            }

                            mapping.setrQty(rQty);
                            String bomFID = String.valueOf((Object) mapping.getBom().getValue(BOMField.BOMID.getName()));
                            List<Integer> children = this.findBOMChildren(bomFID, true);
                            this.updateRDataBomField(nextRequire, mapping.getBom(), bomFID);
                            this.createDependentRequireByBomChildren(nextRequire, mapping, children, rQty, bomFID, true);
                            Iterator<RequireRowData> childrenIterator = mapping.getChildrenIterator();

                            while(childrenIterator.hasNext()) {
                                RequireRowData child = childrenIterator.next();
                                if (child != null) {
                                    ReplaceStruct rStruct = ReplaceUtil.getReplaceStructByRequire(child);
                                    if (rStruct != null && rStruct.getReplaceMs() != null) {
                                        ReplaceUtil.removeInvalidationData(rStruct);
                                        Set<String> mids = ReplaceUtil.getReplaceMaterialCol(rStruct);
                                        mids.retainAll(benchMark);
                                        boolean isContainBenchMark = !mids.isEmpty();
                                        rStruct.getReplaceMs().sort((o1, o2) -> {
                                            return o1.getPriority() - o2.getPriority();
                                        });
                                        this.addBenchReplaceChildNode(child, rStruct.getMainReplaceM(), childNode, queue, benchMark, benchMarkNodes, groupMaterials, priority, isContainBenchMark, isReserveReplaceStruct);

                                        for (ReplaceMaterialStruct replaceMaterialStruct : rStruct.getReplaceMs()) {
                                            RequireRowData repRequire = DataBalanceUtil.fillDependentRequire(replaceMaterialStruct.getRequireRowData().getBomRow(), replaceMaterialStruct.getRequireRowData(), this.ctx);
                                            this.addBenchReplaceChildNode(repRequire, replaceMaterialStruct, childNode, queue, benchMark, benchMarkNodes, groupMaterials, priority, isContainBenchMark, isReserveReplaceStruct);
                                            replaceMaterialStruct.setRequireRowData(repRequire);
                                        }

                                        if (isReserveReplaceStruct) {
                                            child.update(RequireField.__REPLACE_STRUCT__.getName(), rStruct);
                                        } else {
                                            child.update(RequireField.__REPLACE_STRUCT__.getName(), (Object)null);
                                            requireAndReplaceStructStack.push(new Tuple2(child, rStruct));
                                        }
                                    } else {
                                        BenchMarkMaterialStruct.Node node = new BenchMarkMaterialStruct.Node(child);
                                        childNode.addChild(node);
                                        this.addChildNodeByBenchMark(node, queue, benchMark, benchMarkNodes, groupMaterials, priority);
                                    }
                                }
                            }
                        }

                        nextRequire.update(RequireField.__ORDER_DATE__.getName(), (Object)null);
                        nextRequire.update(RequireField._LAST_DATE_.getName(), (Object)null);
                        nextRequire.update(RequireField.__END_DATE__.getName(), (Object)null);
                        nextRequire.update(RequireField.__START_DATE__.getName(), (Object)null);
                        nextRequire.update(RequireField.LEADTYPE.getName(), (Object)null);
                        nextRequire.update(RequireField.FIXEDLEADDAYS.getName(), (Object)null);
                        nextRequire.update(RequireField.DYNAMICLEADDAYS.getName(), (Object)null);
                        nextRequire.update(RequireField.INSPECTLEADDAYS.getName(), (Object)null);
                        nextRequire.update(RequireField.PREPROCESSDAYS.getName(), (Object)null);
                        nextRequire.update(RequireField.POSTPROCESSDAYS.getName(), (Object)null);
                        nextRequire.update(RequireField.DYNAMICBATCH.getName(), (Object)null);
                        nextRequire.update(RequireField.DATE.getName(), srcDate);
                        nextRequire.update(RequireField.MATERIALATTR.getName(), attr);
                    }
                }
            }

            nextRequire.update(RequireField.SUPPLYORGUNIT.getName(), origSupplyOrg);
        }

        while(!requireAndReplaceStructStack.empty()) {
            Tuple2<RequireRowData, ReplaceStruct> tuple = requireAndReplaceStructStack.pop();
            RequireRowData child = tuple.t1;
            ReplaceStruct replaceStruct = tuple.t2;
            List<ReplaceMaterialStruct> replaceMaterialStructs = replaceStruct.getReplaceMs();

            for (ReplaceMaterialStruct struct : replaceMaterialStructs) {
                if (struct.getRequireRowData() != null) {
                    struct.getRequireRowData().setRowIdx(-1);
                }
            }

            child.update(RequireField.__REPLACE_STRUCT__.getName(), SerializableUtils.toSerializedString((ReplaceStruct)tuple.t2));
        }
    }

    private void addSupplyBySupplyNet(RequireRowData nextRequire, Set<Long> supplyOrgs, String mid, Long org, Set<Long> checkOrgs) {
        if (!checkOrgs.add(org)) {
            return;
        }

        PlanModel planModel = this.ctx.getService(PlanModel.class);
        Map<String, Object> info = this.ctx.getMaterialPlanInfo(mid, org.toString(), new HashMap(InvPlanUtil.getExtendValMap(this.ctx, nextRequire, 0)));
        if (info != null) {
            if (planModel.getRequirorgs().contains(org.toString())) {
                Integer mAttr = MRPUtil.getInt(info, "materialattr");
                if (mAttr != null && MaterialAttribute.STORAGEPART.getValue() == mAttr) {
                    Long supplyNetwork = MRPUtil.getLong(info, "supplynetwork");
                    SupplyOrgTypeStruct supplyOrgTypeStruct = planModel.getSupplyOrgTypeStruct(supplyNetwork, org.toString(), mid);
                    if (supplyOrgTypeStruct != null && !supplyOrgTypeStruct.getMap().isEmpty()) {
                        for (Map.Entry<String, OrgSupplyStruct> entry : supplyOrgTypeStruct.getMap().entrySet()) {
                            String orgId = entry.getKey();
                            this.addSupplyBySupplyNet(nextRequire, supplyOrgs, mid, Long.parseLong(orgId), checkOrgs);
                        }
                    } else {
                        supplyOrgs.add(org);
                    }
                } else {
                    supplyOrgs.add(org);
                }

            }
        }
    }

    private void addBenchReplaceChildNode(RequireRowData requireRowData, ReplaceMaterialStruct replaceMaterialStruct, BenchMarkMaterialStruct.ChildNode childNode, Queue<BenchMarkMaterialStruct.Node> queue, Set<String> benchMark, List<BenchMarkMaterialStruct.Node> benchMarkNodes, Set<String> groupMaterials, Integer priority, boolean isContainBenchMark, boolean isReserveReplaceStruct) {
        Long rId = 0L;
        if (requireRowData != null) {
            rId = MRPUtil.convert(requireRowData.getValue(RequireField.REPLACEPLAN.getName()), 0L);
            BenchMarkMaterialStruct.Node node = new BenchMarkMaterialStruct.Node(requireRowData);
            node.setReplaceNode(true);
            childNode.addChild(node, rId, replaceMaterialStruct.getPriority());
            this.addChildNodeByBenchMark(node, queue, benchMark, benchMarkNodes, groupMaterials, priority, isContainBenchMark);
            if (replaceMaterialStruct.getRepMaterials() != null) {
                for (Map.Entry<String, RequireRowData> entry : replaceMaterialStruct.getRepMaterials().entrySet()) {
                    if (entry.getValue() != null) {
                        RequireRowData rowData = DataBalanceUtil.fillDependentRequire(entry.getValue().getBomRow(), entry.getValue(), this.ctx);
                        node = new BenchMarkMaterialStruct.Node(rowData);
                        node.setReplaceNode(true);
                        childNode.addChild(node, rId, replaceMaterialStruct.getPriority());
                        this.addChildNodeByBenchMark(node, queue, benchMark, benchMarkNodes, groupMaterials, priority, isContainBenchMark);
                        if (isReserveReplaceStruct) {
                            entry.setValue(rowData);
                        }
                    }
                }
            }

        }
    }

    private void addChildNodeByBenchMark(BenchMarkMaterialStruct.Node c, Queue<BenchMarkMaterialStruct.Node> queue, Set<String> benchMark, List<BenchMarkMaterialStruct.Node> benchMarkNodes, Set<String> groupMaterials, Integer priority) {
        this.addChildNodeByBenchMark(c, queue, benchMark, benchMarkNodes, groupMaterials, priority, false);
    }

    private void addChildNodeByBenchMark(BenchMarkMaterialStruct.Node c, Queue<BenchMarkMaterialStruct.Node> queue, Set<String> benchMark, List<BenchMarkMaterialStruct.Node> benchMarkNodes, Set<String> groupMaterials, Integer priority, boolean isContainBenchMark) {
        c.setPriority(priority);
        String childMaterial = String.valueOf((Object) c.getRequireData().getValue(RequireField.MATERIAL.getName()));
        c.getRequireData().update(RequireField.__IS_EXPANDABLE__.getName(), Boolean.FALSE);
        if (isContainBenchMark || benchMark.contains(childMaterial)) {
            c.setBenchMarkLink(true);
            if (c.getRequireData().getValue(RequireField.__BENCH_TYPE__.getName()) == null) {
                c.getRequireData().update(RequireField.__BENCH_TYPE__.getName(), BenchType.BENCH_MATERIAL.getValue());
            }

            if (benchMark.contains(childMaterial)) {
                benchMarkNodes.add(c);
            }
        }

        if (groupMaterials.contains(childMaterial)) {
            queue.offer(c);
        }

    }

    protected void doUpdateDate(RequireRowData rData, RequireRowData dependent) {
    }

    protected void updateDependRequire(RequireRowData rData, RequireRowData dependent, RowData bomEntryRow) {
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = this.ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.updateDependRequire(this.ctx.getMrpSdkEnv(), rData, dependent, bomEntryRow);
        }

    }

    protected void calcDate(RequireRowData require, BigDecimal qty) {
        if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
            qty = null == require.getNewQrequireQty() ? BigDecimal.ZERO : require.getNewQrequireQty();
        }

        Integer inspectLeadDays = MRPUtil.convert(require.getValue(RequireField.INSPECTLEADDAYS.getName()), 0);
        Long date = (Long)require.getValue(RequireField.DATE.getName());
        MRPWorkCalendarManager wcm = this.ctx.dateManager();
        String supplyOrgId = String.valueOf((Object) require.getValue(RequireField.SUPPLYORGUNIT.getName()));
        String requireProductOrgUnitID = String.valueOf((Object) require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        OrgBasedCalendarModel sOcm = wcm.get(supplyOrgId, requireProductOrgUnitID);
        date = sOcm.getDate(new Date(date), true).getTimeInMillis();
        Long end = (Long)require.getValue(RequireField.__END_DATE__.getName());
        if (end == null) {
            end = sOcm.getDate(new Date(date), true, inspectLeadDays).getTimeInMillis();
            require.update(RequireField.__END_DATE__.getName(), end);
            Long start = (Long)require.getValue(RequireField.__START_DATE__.getName());
            if (start == null) {
                Integer preProcessDays = (Integer)require.getValue(RequireField.PREPROCESSDAYS.getName());
                if (preProcessDays == null) {
                    preProcessDays = 0;
                }

                Integer postProcessDays = (Integer)require.getValue(RequireField.POSTPROCESSDAYS.getName());
                if (postProcessDays == null) {
                    postProcessDays = 0;
                }

                String leadType = (String)require.getValue(RequireField.LEADTYPE.getName());
                if (leadType == null) {
                    leadType = LeadType.FIXED.getValue();
                }

                start = end - (long)preProcessDays * 86400000L - (long)postProcessDays * 86400000L;
                Integer leadTime = 0;
                if (LeadType.FIXED.getValue().equals(leadType)) {
                    Object fixedLeadDays = require.getValue(RequireField.FIXEDLEADDAYS.getName());
                    if (fixedLeadDays == null) {
                        leadTime = 0;
                    } else {
                        leadTime = (Integer)fixedLeadDays;
                    }

                    start = start - (long)leadTime * 86400000L;
                } else if (LeadType.DYNAMIC.getValue().equals(leadType)) {
                    Object dynamicLeadDays = require.getValue(RequireField.DYNAMICLEADDAYS.getName());
                    if (dynamicLeadDays == null) {
                        leadTime = 0;
                    } else {
                        leadTime = (Integer)dynamicLeadDays;
                    }

                    BigDecimal dynamicBatch = MRPUtil.toBigDecimal(require.getValue(RequireField.DYNAMICBATCH.getName()));
                    if (dynamicBatch != null && dynamicBatch.compareTo(BigDecimal.ZERO) != 0) {
                        leadTime = qty.divide(dynamicBatch, 0, RoundingMode.CEILING).intValue() * leadTime;
                        start = start - (long)leadTime * 86400000L;
                    }
                }

                start = sOcm.getDate(new Date(end), true, preProcessDays + postProcessDays + leadTime).getTimeInMillis();
                require.update(RequireField.__START_DATE__.getName(), start);
                require.update(RequireField.__ORDER_DATE__.getName(), start);
            }
        }

    }

    protected boolean syncDateCalcSettings(RequireRowData parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod) {
        Long parentStart = (Long)parent.getValue(RequireField.__START_DATE__.getName());
        return this.syncDateCalcSettings(parentStart, parent, dependent, bomEntryRow, parentBalancePeriod);
    }

    protected boolean syncDateCalcSettings(Long parentStart, RequireRowData parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod) {
        boolean ret = true;
        Long bomTime = MRPUtil.getExpendBomTime(this.ctx, parent);
        Object validdateObj = bomEntryRow.getValue(BOMField.CHILDVALIDDATE.getName());
        Long validdate = null != validdateObj ? Long.parseLong(validdateObj.toString()) : 0L;
        Object invaliddateObj = bomEntryRow.getValue(BOMField.CHILDINVALIDDATE.getName());
        Long invaliddate = null != invaliddateObj ? Long.parseLong(invaliddateObj.toString()) : 0L;
        if (null != validdateObj && null != invaliddateObj && (bomTime.compareTo(validdate) < 0 || bomTime.compareTo(invaliddate) > 0)) {
            ret = false;
        }

        OrgBasedCalendarModel cal = this.ctx.dateManager().get(String.valueOf((Object) dependent.getValue(RequireField.SUPPLYORGUNIT.getName())), String.valueOf((Object) dependent.getValue(RequireField.PRODUCTIONORGUNIT.getName())), String.valueOf((Object) dependent.getValue(RequireField.MATERIAL.getName())));
        Integer delayDays = (Integer)bomEntryRow.getValue(BOMField.CHILDPRODUCEDELAYTIME.getName());
        if (null == delayDays) {
            delayDays = 0;
        }

        delayDays = delayDays + parentBalancePeriod;
        long start = parentStart + (long)delayDays * 86400000L;
        if (cal != null) {
            if (delayDays > 0) {
                start = cal.getDate(new Date(parentStart), false, delayDays).getTimeInMillis();
            } else {
                delayDays = Math.abs(delayDays);
                start = cal.getDate(new Date(parentStart), true, delayDays).getTimeInMillis();
            }
        }

        dependent.update(RequireField.DATE.getName(), start);
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = this.ctx.getMRPCalcNetDemandPlugin();
        if (ret && imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.afterDependRequireDateCalc(this.ctx.getMrpSdkEnv(), parentStart, parent, dependent, bomEntryRow, parentBalancePeriod);
        }

        return ret;
    }

    protected boolean isFabricatedpart(RequireRowData row) {
        int value = MRPUtil.convert(row.getValue(RequireField.MATERIALATTR.getName()), 10070);
        return MaterialAttribute.STORAGEPART.getValue() == value;
    }

    private int findBOM(RowData requireData) {
        return this.findBOM(requireData, (BigDecimal)null);
    }

    protected boolean shouldCallBomService() {
        return this.isCallBomService;
    }

    public int findBOM(RowData requireData, BigDecimal rQty) {
        if (this.shouldCallBomService()) {
            return this.findBOMByService(requireData);
        } else {
            String mid = String.valueOf((Object) requireData.getValue(RequireField.MATERIAL.getName()));
            if (this.isDynamicBOM && this.ctx.bomDatas().getAlreadyDynamicRestoreBOMMaterial().add(mid)) {
                TraceSpan ts = Tracer.create("MRPMDependentReqStep.loadDynamicBOM", "loadDynamicBOM");
                Throwable t = null;

                try {
                    List<Object[]> datas = MRPCacheManager.getInst().getBOMTableSrcDataByGroup(this.ctx, mid);
                    this.ctx.bomDatas().restoreDatas(datas);
                } catch (Throwable e) {
                    t = e;
                    throw e;
                } finally {
                    if (ts != null) {
                        if (t != null) {
                            try {
                                ts.close();
                            } catch (Throwable closeError) {
                                t.addSuppressed(closeError);
                            }
                        } else {
                            ts.close();
                        }
                    }

                }
            }

            boolean mrp_consider_pro_version_to_bom = MRPUtil.convert(this.ctx.getCfgValue(EnvCfgItem.MRP_CONSIDER_PRO_VERSION_TO_BOM), Boolean.FALSE);
            Long bomId = 0L;
            Long org = MRPUtil.convert(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
            if (org <= 0L) {
                org = MRPUtil.convert(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
            }

            Long matid = MRPUtil.convert(requireData.getValue(RequireField.MATERIAL.getName()), 0L);
            Long configId = MRPUtil.convert(requireData.getValue(RequireField.CONFIGUREDCODE.getName()), 0L);
            String configProperty = MRPUtil.convert(requireData.getValue(RequireField.CONFIGPROPERTIES.getName()), "");
            Boolean isVariant = MRPUtil.convert(requireData.getValue(RequireField.ISVARIANT.getName()), Boolean.FALSE);
            int idx;
            if (mrp_consider_pro_version_to_bom && rQty != null) {
                CacheDatas cacheDatas = this.ctx.getService(CacheDatas.class);
                Long materialMftInfo = MRPUtil.convert(requireData.getValue(RequireField.MATERIALMFTINFO.getName()), 0L);
                Long material = MRPUtil.convert(requireData.getValue(RequireField.MATERIAL.getName()), 0L);
                MftVersionQueryParam mftVersionQueryParam = new MftVersionQueryParam(org, material);
                mftVersionQueryParam.setMaterialMftInfo(materialMftInfo);
                if ("2".equals(configProperty)) {
                    mftVersionQueryParam.setConfigure(configId);
                }

                boolean isFlexPropMatch = (Boolean)this.ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
                if (isFlexPropMatch) {
                    Long materialflexprops = MRPUtil.convert(requireData.getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L);
                    mftVersionQueryParam.setAuxproperty(materialflexprops);
                }

                PluginProxy<IMRPGetManuVersionExt> pluginProxy = PluginProxy.create(new IMRPGetManuVersionExt() {
                    @Override
                    public Map<String, Object> getManuVersionQueryParam(RowData requireData, BigDecimal rQty) {
                        return new HashMap(0);
                    }
                }, IMRPGetManuVersionExt.class, "MRP_CALC_GETMANUVERSION_EXT", null);
                pluginProxy.callReplaceIfPresent((ext) -> {
                    Map<String, Object> values = ext.getManuVersionQueryParam(requireData, rQty);
                    mftVersionQueryParam.putAllExtFieldValues(values);
                    return values;
                });
                Long[] mftVersionData = cacheDatas.getMftVersion4orgAndMftInfo(mftVersionQueryParam, MRPUtil.getExpendBomTime(this.ctx, requireData), rQty);
                requireData.update(RequireField.MFTVERSION.getName(), mftVersionData[3]);
                requireData.update(RequireField.WORKCENTER.getName(), mftVersionData[4]);
                bomId = MRPUtil.convert(mftVersionData[5], 0L);
            }

            int bomRowIdx;
            if (bomId > 0L) {
                bomRowIdx = this.ctx.bomDatas().getCol(BOMField.BOMID.getName()).getFirstNoCheck(bomId);
                if (bomRowIdx < 0) {
                    requireData.update(RequireField.EXCEPTIONNUMBER.getName(), ExceptionInfo.CODE_121.getCode());
                    requireData.update(RequireField.EXCEPTIONMESSAGE.getName(), ExceptionInfo.CODE_121.getName());
                    return bomRowIdx;
                }

                RowData bomData = this.ctx.bomDatas().fetchRow(bomRowIdx);
                Boolean isSuperBom = MRPUtil.convert(bomData.getValue(BOMField.ISSUPERBOM.getName()), Boolean.FALSE);
                if (isVariant) {
                    String key = matid.toString() + '.' + org + '.' + configId + '.' + bomId;
                    Integer hashKey = key.hashCode();
                    if (this.configToNewBomId.containsKey(hashKey)) {
                        bomId = this.configToNewBomId.get(hashKey) == null ? bomId : this.configToNewBomId.get(hashKey);
                    } else {
                        Map<Long, List<Long>> genOrderBomByVitCode = GenOrderBomService.genOrderBomByVitCode(this.ctx, "model_pom", org, bomId, Collections.singletonList(matid), new MemoryGrid(6000), new HashMap(0), this.ctx.bomDatas(), this.ctx.bomDatas().getColIdx(), null);
                        if (!genOrderBomByVitCode.isEmpty()) {
                            for (List<Long> bomIds : genOrderBomByVitCode.values()) {
                                Long newBomId = bomIds.get(0) == null ? null : bomIds.get(0);
                                this.configToNewBomId.put(hashKey, newBomId);
                                bomId = newBomId == null ? bomId : newBomId;
                            }
                        }
                    }

                    idx = this.ctx.bomDatas().getCol(BOMField.BOMID.getName()).getFirstNoCheck(bomId);
                    return idx;
                }

                if (isSuperBom && "2".equals(configProperty) && configId > 0L) {
                    String key = matid.toString() + '.' + org + '.' + configId + '.' + bomId;
                    Integer hashKey = key.hashCode();
                    if (this.configToNewBomId.containsKey(hashKey)) {
                        bomId = this.configToNewBomId.get(hashKey) == null ? bomId : this.configToNewBomId.get(hashKey);
                    } else {
                        Map<Long, List<Long>> config2bomIds = GenOrderBomService.genOrderBomBySingleConfigCode(this.ctx, "model_pom", org, matid, bomId, Collections.singletonList(configId), new MemoryGrid(6000), new HashMap(0), this.ctx.bomDatas(), this.ctx.bomDatas().getColIdx(), null);
                        Long newBomId = config2bomIds.get(configId) != null && !config2bomIds.get(configId).isEmpty() ? config2bomIds.get(configId).get(0) : null;
                        this.configToNewBomId.put(hashKey, newBomId);
                        bomId = newBomId == null ? bomId : newBomId;
                    }

                    idx = this.ctx.bomDatas().getCol(BOMField.BOMID.getName()).getFirstNoCheck(bomId);
                    return idx;
                }

                return bomRowIdx;
            } else {
                if (isVariant) {
                    bomRowIdx = -1;
                    String key = matid.toString() + '.' + org + '.' + configId + '.' + bomId;
                    Integer hashKey = key.hashCode();
                    if (this.configToNewBomId.containsKey(hashKey)) {
                        bomId = this.configToNewBomId.get(hashKey) == null ? bomId : this.configToNewBomId.get(hashKey);
                    } else {
                        Map<Long, List<Long>> genOrderBomByVitCode = GenOrderBomService.genOrderBomByVitCode(this.ctx, "model_pom", org, bomId, Collections.singletonList(matid), new MemoryGrid(6000), new HashMap(0), this.ctx.bomDatas(), this.ctx.bomDatas().getColIdx(), null);
                        if (!genOrderBomByVitCode.isEmpty()) {
                            for (List<Long> bomIds : genOrderBomByVitCode.values()) {
                                Long newBomId = bomIds.get(0) == null ? null : bomIds.get(0);
                                this.configToNewBomId.put(hashKey, newBomId);
                                bomId = newBomId == null ? bomId : newBomId;
                            }
                        }
                    }

                    bomRowIdx = this.ctx.bomDatas().getCol(BOMField.BOMID.getName()).getFirstNoCheck(bomId);
                    return bomRowIdx;
                } else {
                    bomRowIdx = DataMatchUtils.findBOM(this.ctx, this.keyBuffer, this.bomCache, requireData);
                    String key = matid.toString() + '.' + org + '.' + configId;
                    if (bomRowIdx == -1 && configId > 0L && "2".equals(configProperty) && this.configBomCache.add(key.hashCode())) {
                        GenOrderBomService.genOrderBomBySingleConfigCode(this.ctx, "model_pom", org, matid, (Long)null, Collections.singletonList(configId), new MemoryGrid(6000), new HashMap(0), this.ctx.bomDatas(), this.ctx.bomDatas().getColIdx(), null);
                        bomRowIdx = DataMatchUtils.findBOM(this.ctx, this.keyBuffer, this.bomCache, requireData);
                    }

                    return bomRowIdx;
                }
            }
        }
    }

    private void updateException(RequireRowData dependent, RowData bomEntryRow, DataBalanceTable.RSMapping mapping, String code, String msg) {
        this.updateException(dependent, bomEntryRow, mapping, code, msg, false);
    }

    private void updateException(RequireRowData dependent, RowData bomEntryRow, DataBalanceTable.RSMapping mapping, String code, String msg, boolean isRemove) {
        this.onlyUpdateException(dependent, code, msg);
        RequireRowData row = this.ctx.requireDatas().fetchRow(this.ctx.requireDatas().fill(dependent));
        row.setBomRow(bomEntryRow);
        boolean isCreateByBench = MRPUtil.convert(this.ctx.getLocalParams(LocalParamField.__BENCH_MARK_CREATE_DEPENDENTREQUIRE__.name()), Boolean.FALSE);
        if (!isRemove || isCreateByBench) {
            mapping.addChild(row);
        }

    }

    private void onlyUpdateException(RequireRowData dependent, String code, String msg) {
        msg = MRPUtil.appendExceptionMsg(dependent.getValue(RequireField.EXCEPTIONMESSAGE.getName()), msg);
        dependent.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
        code = MRPUtil.appendExceptionNumber(dependent.getValue(RequireField.EXCEPTIONNUMBER.getName()), code);
        dependent.update(RequireField.EXCEPTIONNUMBER.getName(), code);
    }

    private List<Integer> findBOMChildren(String bomFID, boolean isHaveCops) {
        List<Integer> boms = DataMatchUtils.findBOMChildren(this.ctx, this.bomChildrenCache, bomFID);
        if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mrprunner-findBOMChildren: bomFID: %s, subCount: %s", bomFID, boms.size()));
        }

        if (!isHaveCops) {
            int idx = this.ctx.bomDatas().getColIdx().get(BOMField.COPTYPE.getName());
            Iterator<Integer> it = boms.iterator();

            while(it.hasNext()) {
                Integer i = it.next();
                Object v = this.ctx.bomDatas().fetchRow(i).get(idx);
                CopTypeEnum copTypeEnum = CopTypeEnum.fromValue(String.valueOf(v));
                if (copTypeEnum != null) {
                    it.remove();
                }
            }
        }

        return boms;
    }

    private int findBOMByService(RowData requireData) {
        Long org = MRPUtil.convert(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
        if (org <= 0L) {
            org = MRPUtil.convert(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
        }

        BomServiceParam param = new BomServiceParam(org, MRPUtil.convert(requireData.getValue(RequireField.MATERIAL.getName()), 0L), MRPUtil.convert(requireData.getValue(RequireField.CONFIGUREDCODE.getName()), 0L), MRPUtil.convert(requireData.getValue(RequireField.CONFIGPROPERTIES.getName()), ""), MRPUtil.convert(requireData.getValue(RequireField.ISVARIANT.getName()), Boolean.FALSE), MRPUtil.convert(requireData.getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L), MRPUtil.getExpendBomTime(this.ctx, requireData), MRPUtil.convert(requireData.getValue(RequireField.WBS.getName()), 0L));
        Integer paramsKey = param.buildCacheKey();
        Long cachedBomId = this.bomServiceParamsCache.get(paramsKey);
        if (cachedBomId != null) {
            return cachedBomId == 0L ? -1 : this.ctx.bomDatas().getCol(BOMField.BOMID.getName()).getFirstNoCheck(cachedBomId);
        } else {
            long virtualBomId = Integer.toUnsignedLong(paramsKey) + 1L;
            JSONObject paramObject = this.buildBomServiceParam(param);
            List<Object[]> bomRows = this.invokeBomExpandService(paramObject, param, virtualBomId);
            if (bomRows == null) {
                return -1;
            }
            if (!bomRows.isEmpty()) {
                Long newBomId = this.resolveBomId(bomRows);
                if (newBomId <= 0L) {
                    this.bomServiceParamsCache.put(paramsKey, 0L);
                    return -1;
                } else {
                    return this.writeBomDataAndCache(paramsKey, newBomId, bomRows);
                }
            } else {
                this.bomServiceParamsCache.put(paramsKey, 0L);
                return -1;
            }
        }
    }

    private Long resolveBomId(List<Object[]> bomRows) {
        Map<String, Integer> colIdx = this.ctx.bomDatas().getColIdx();
        Integer bomIdColIdx = colIdx.get(BOMField.BOMID.getName());
        if (bomIdColIdx == null) {
            return 0L;
        } else {
            for (Object[] row : bomRows) {
                Object v = row[bomIdColIdx];
                if (v != null) {
                    Long bomId = MRPUtil.convert(v, 0L);
                    if (bomId > 0L) {
                        return bomId;
                    }
                }
            }

            return 0L;
        }
    }

    private int writeBomDataAndCache(Integer paramsKey, Long newBomId, List<Object[]> bomRows) {
        bomRows = this.filterExistingBomRows(bomRows);
        this.ctx.bomDatas().restoreDatas(bomRows);
        int resultIdx = this.ctx.bomDatas().getCol(BOMField.BOMID.getName()).getFirstNoCheck(newBomId);
        this.bomServiceParamsCache.put(paramsKey, newBomId);
        if ("1".equals(this.ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-findBOMByService: bomId=%s, idx=%s", this.ctx.getMRPContextId(), newBomId, resultIdx));
        }

        return resultIdx;
    }

    private List<Object[]> filterExistingBomRows(List<Object[]> bomRows) {
        Map<String, Integer> colIdx = this.ctx.bomDatas().getColIdx();
        Integer entryIdColIdx = colIdx.get(BOMField.ENTRYID.getName());
        Integer superBomIdColIdx = colIdx.get(BOMField.__SUPER_BOMID__.getName());
        if (entryIdColIdx == null) {
            return bomRows;
        } else {
            List<Object[]> result = new ArrayList<>(bomRows.size());

            for (Object[] row : bomRows) {
                // 超级BOM生成的行总是保留
                if (superBomIdColIdx != null && row[superBomIdColIdx] != null) {
                    Long superBomId = MRPUtil.convert(row[superBomIdColIdx], 0L);
                    if (superBomId > 0L) {
                        result.add(row);
                        continue;
                    }
                }

                Object entryIdVal = row[entryIdColIdx];
                if (entryIdVal != null) {
                    Long entryId = MRPUtil.convert(entryIdVal, 0L);
                    if (entryId > 0L && this.ctx.bomDatas().getCol(BOMField.ENTRYID.getName()).getFirstNoCheck(entryId) >= 0) {
                        continue;
                    }
                }

                result.add(row);
            }

            return result;
        }
    }

    private JSONObject buildBomServiceParam(BomServiceParam param) {
        JSONObject p = new JSONObject();
        p.put("org", param.org);
        p.put("materialid", param.matid);
        p.put("searchDate", param.searchDate != null ? new Date(param.searchDate) : new Date());
        if (!Boolean.TRUE.equals(param.isVariant) && param.configId > 0L) {
            p.put("configcode", param.configId);
        }

        if (param.flexprops > 0L) {
            p.put("auxproperty", param.flexprops);
        }

        if (param.wbs > 0L) {
            p.put("wbs", param.wbs);
        }

        p.put("num", BigDecimal.ONE);
        p.put("showtype", "E");
        p.put("model", "model_pom");
        p.put("levelCount", 1);
        p.put("jumplevelexpand", false);
        p.put("purexpand", false);
        return p;
    }

    private List<Object[]> invokeBomExpandService(JSONObject paramObject, BomServiceParam param, long virtualBomId) {
        try {
            JSONArray filterArr = new JSONArray();
            filterArr.add(paramObject);
            String bomResult = (String)DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService", "bomExpandForMulType", new Object[]{filterArr.toJSONString()});
            JSONArray resultArr = JSONArray.parseArray(bomResult);
            return this.parseNormalBomResult(resultArr, param, virtualBomId);
        } catch (Exception e) {
            logger.warn(String.format("ctxid: %s, mrprunner-callBomService-error: %s", this.ctx.getMRPContextId(), e.getMessage()), e);
            return null;
        }
    }

    private List<Object[]> parseNormalBomResult(JSONArray resultArr, BomServiceParam param, long virtualBomId) {
        if (resultArr != null && !resultArr.isEmpty()) {
            JSONObject resultObj = resultArr.getJSONObject(0);
            if (!Boolean.TRUE.equals(resultObj.getBoolean("success"))) {
                logger.warn(String.format("ctxid: %s, mrprunner-parseNormalBomResult-fail: %s", this.ctx.getMRPContextId(), resultObj.getString("msg")));
                return Collections.emptyList();
            }

            String dataKey = resultObj.getString("dataKey");
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
            String cacheData = (String)cache.get(dataKey);
            cache.remove(dataKey);
            if (StringUtils.isBlank(cacheData)) {
                return Collections.emptyList();
            }

            JSONArray resArray = JSONArray.parseArray(cacheData);
            if (resArray != null && !resArray.isEmpty()) {
                Map<String, Integer> colIdx = this.ctx.bomDatas().getColIdx();
                List<Object[]> rows = new ArrayList<>(resArray.size());

                for (Object item : resArray) {
                    JSONObject entry = (JSONObject)item;
                    Long entryMat = entry.getLong("materialId");
                    if (entryMat != null && param.matid.equals(entryMat)) {
                        Long varMatId = entry.getLong("varmaterialid");
                        boolean isSuperBom = param.configId > 0L && !entry.containsKey("configCode") || varMatId != null && varMatId > 0L && !param.matid.equals(varMatId);
                        rows.add(this.buildBomRowFromJson(entry, colIdx, isSuperBom, param.configId, virtualBomId));
                    }
                }

                return rows;
            } else {
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
    }

    private Object[] buildBomRowFromJson(JSONObject entry, Map<String, Integer> colIdx, boolean isSuperBom, Long configId, long virtualBomId) {
        Object[] row = new Object[colIdx.size()];
        Long realBomId = entry.getLong("id");
        this.setColValue(row, colIdx, BOMField.BOMID.getName(), isSuperBom ? Long.valueOf(virtualBomId) : realBomId);
        if (isSuperBom) {
            this.setColValue(row, colIdx, BOMField.__SUPER_BOMID__.getName(), realBomId);
        }

        this.setColValue(row, colIdx, BOMField.BOMNUMBER.getName(), entry.getString("number"));
        this.setColValue(row, colIdx, BOMField.BOMVERSION.getName(), entry.getLong("bomVer"));
        this.setColValue(row, colIdx, BOMField.MATERIAL.getName(), entry.getLong("materialId"));
        this.setColValue(row, colIdx, BOMField.PRODUCTORGUNIT.getName(), entry.getLong("createorg"));
        this.setColValue(row, colIdx, BOMField.SUPPLYORGUNIT.getName(), entry.getLong("createorg"));
        this.setColValue(row, colIdx, BOMField.CHILDPRODUCTORGUNIT.getName(), entry.getLong("createorg"));
        this.setColValue(row, colIdx, BOMField.MATERIALFLEXPROPS.getName(), entry.getLong("auxproperty"));
        this.setColValue(row, colIdx, BOMField.WBS.getName(), entry.getLong("wbs"));
        this.setColValue(row, colIdx, BOMField.CONFIGUREDCODE.getName(), isSuperBom ? configId : entry.getLong("configCode"));
        this.setColValue(row, colIdx, BOMField.ISTIEREDQTY.getName(), Boolean.TRUE);
        this.setColValue(row, colIdx, BOMField.ENTRYID.getName(), entry.getLong("entry_Id"));
        Integer entrySeq = entry.getInteger("entrySeq");
        if (entrySeq == null) {
            String bomLevel = entry.getString("bomlevel");
            if (bomLevel != null && bomLevel.contains(".")) {
                try {
                    entrySeq = Integer.parseInt(bomLevel.substring(bomLevel.lastIndexOf(46) + 1));
                } catch (NumberFormatException e) {
                }
            }
        }

        this.setColValue(row, colIdx, BOMField.BOMENTRYSEQ.getName(), entrySeq);
        this.setColValue(row, colIdx, BOMField.CHILDMATERIAL.getName(), entry.getLong("entrymaterialId"));
        this.setColValue(row, colIdx, BOMField.CHILDSUPPLYORGUNIT.getName(), entry.getLong("entrysupplyorg"));
        this.setColValue(row, colIdx, BOMField.CHILDBOMVERSION.getName(), entry.getLong("entryversion"));
        this.setColValue(row, colIdx, BOMField.CHILDUNIT.getName(), entry.getLong("entryunit"));
        this.setColValue(row, colIdx, BOMField.CHILDTYPE.getName(), entry.getString("entrytype"));
        this.setColValue(row, colIdx, BOMField.CHILDSUPPLYTYPE.getName(), entry.getString("entrytype"));
        this.setColValue(row, colIdx, BOMField.CHILDAMTTYPE.getName(), entry.getString("entryqtytype"));
        this.setColValue(row, colIdx, BOMField.CHILDQTY.getName(), entry.getBigDecimal("commonused"));
        this.setColValue(row, colIdx, BOMField.CHILDNUMERATOR.getName(), entry.getBigDecimal("entryqtynumerator"));
        this.setColValue(row, colIdx, BOMField.CHILDDENOMINATOR.getName(), entry.getBigDecimal("entryqtydenominator"));
        this.setColValue(row, colIdx, BOMField.CHILDVALIDDATE.getName(), entry.getLong("entryvaliddate"));
        this.setColValue(row, colIdx, BOMField.CHILDINVALIDDATE.getName(), entry.getLong("entryinvaliddate"));
        this.setColValue(row, colIdx, BOMField.CHILDFIXEDSCRAP.getName(), entry.getBigDecimal("entryfixscrap"));
        this.setColValue(row, colIdx, BOMField.CHILDSCRAPRATE.getName(), entry.getBigDecimal("entryscraprate"));
        this.setColValue(row, colIdx, BOMField.ISJUMP.getName(), entry.getBoolean("entryisjumplevel"));
        this.setColValue(row, colIdx, BOMField.ENTRYCONFIGUREDCODE.getName(), entry.getLong("entryConfigCode"));
        this.setColValue(row, colIdx, BOMField.ENTRYMATERIALFLEXPROP.getName(), entry.getLong("entryauxproperty"));
        this.setColValue(row, colIdx, BOMField.CHILDWAREHOUSE.getName(), entry.getLong("entrywarehouse"));
        this.setColValue(row, colIdx, BOMField.CHILDLOCATION.getName(), entry.getLong("entrylocation"));
        this.setColValue(row, colIdx, BOMField.FEATURETYPE.getName(), entry.getLong("featuretype"));
        this.setColValue(row, colIdx, BOMField.REPLACEPLAN.getName(), entry.getLong("entryreplaceplan"));
        this.setColValue(row, colIdx, BOMField.ISREPLACEPLANMM.getName(), entry.getBoolean("entryisreplaceplanmm"));
        this.setColValue(row, colIdx, BOMField.ISREPLACE.getName(), entry.getBoolean("entryisreplace"));
        this.setColValue(row, colIdx, BOMField.REPLACEPRIORITY.getName(), entry.getInteger("reppriority"));
        this.setColValue(row, colIdx, BOMField.REPLACESTRA.getName(), entry.getString("entryreplacestra"));
        this.setColValue(row, colIdx, BOMField.REPLACEMETHOD.getName(), entry.getString("entryreplacemethod"));
        this.setColValue(row, colIdx, BOMField.ISRATIOSPLIT.getName(), entry.getBoolean("entrybyratio"));
        this.setColValue(row, colIdx, BOMField.ISBYQTY.getName(), entry.getBoolean("entryrepbynum"));
        this.setColValue(row, colIdx, BOMField.REPLACERATIO.getName(), entry.getBigDecimal("entryreplaceratio"));
        this.setColValue(row, colIdx, BOMField.CPSREPLACETYPE.getName(), entry.getString("entrykittingrepclass"));
        this.setColValue(row, colIdx, BOMField.GROUPREPCLASS.getName(), entry.getString("entrygrouprepclass"));
        this.setColValue(row, colIdx, BOMField.REPLACEGROUP.getName(), entry.getString("entryreplacegroup"));
        return row;
    }

    private void setColValue(Object[] row, Map<String, Integer> colIdx, String fieldName, Object value) {
        if (value != null) {
            Integer idx = colIdx.get(fieldName);
            if (idx != null && idx < row.length) {
                row[idx] = value;
            }

        }
    }

    public String getDesc() {
        return Tips.getCreateDependentReq();
    }

    private static class BomServiceParam {
        final Long org;
        final Long matid;
        final Long configId;
        final String configProperty;
        final Boolean isVariant;
        final Long flexprops;
        final Long searchDate;
        final Long wbs;

        BomServiceParam(Long org, Long matid, Long configId, String configProperty, Boolean isVariant, Long flexprops, Long searchDate, Long wbs) {
            this.org = org;
            this.matid = matid;
            this.configId = configId;
            this.configProperty = configProperty;
            this.isVariant = isVariant;
            this.flexprops = flexprops;
            this.searchDate = searchDate;
            this.wbs = wbs;
        }

        Integer buildCacheKey() {
            return (this.org + "_" + this.matid + "_" + this.configId + "_" + this.configProperty + "_" + this.isVariant + "_" + this.flexprops + "_" + (this.searchDate == null ? 0L : this.searchDate) + "_" + this.wbs).hashCode();
        }
    }

}
