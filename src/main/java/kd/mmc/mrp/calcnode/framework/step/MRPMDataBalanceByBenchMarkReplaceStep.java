package kd.mmc.mrp.calcnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.algo.MRPCalculateService;
import kd.mmc.mrp.calcnode.framework.step.algo.MRPSupplyOptService;
import kd.mmc.mrp.calcnode.framework.step.benchmark.MRPBenchMarkCalcUtil;
import kd.mmc.mrp.calcnode.framework.step.comparator.RequirePriorityComparator;
import kd.mmc.mrp.calcnode.framework.step.comparator.RequirePriorityComparatorByIdx;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.replace.BenchType;
import kd.mmc.mrp.model.enums.replace.ReplaceMethod;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.struct.BenchMarkBalanceStruct;
import kd.mmc.mrp.model.struct.BenchMarkMaterialStruct;
import kd.mmc.mrp.model.struct.Fraction;
import kd.mmc.mrp.model.struct.ReplaceDataBalanceStruct;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.MapWrapper;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.bitset.BitSetFactory;
import kd.mmc.mrp.utils.bitset.IntBitSet;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;
import kd.mpscmm.msplan.business.helper.model.PriorityModelData;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 多级多替代，物料平衡匹配算法
 */
public class MRPMDataBalanceByBenchMarkReplaceStep extends MRPMDataBalanceByReplaceStep {

    protected int curLlc;

    // 按低位码排序的多替代物料集合
    protected TreeMap<Integer, Set<String>> sortBenchMarkMaterialByLLc;

    protected BenchMarkBalanceStruct benchMarkBalanceStruct;
    // 普通（单级）多替代平衡结构
    protected BenchMarkBalanceStruct normalBenchMarkBalanceStruct;
    protected Map<String, List<Integer>> material2requires = new LinkedHashMap<>();
    // 暂不处理依赖调整时，先记录的依赖需求索引
    protected Map<String, List<Integer>> noCalcDenpendRequires = new HashMap<>(2);
    // 父节点被作废后，存储该组未计算的依赖需求
    protected Map<String, List<Integer>> parentCancelDenpendRequires = new HashMap<>(2);

    protected Set<String> calcMaterials;

    // 数量计算阶段依赖step
    protected MRPMDependentReqStep mrpmDependentReqStep;

    protected Map<String, List<MRPRequireAdjustStep.SplitActionInfo>> adjusts = new HashMap<>(2);


    // 多级多替代需求重新按优先级计算因子
    protected String requireDim = "";

    protected List<PriorityModelData> ruleList;

    protected List<Integer> masks;

    protected TreeSet<MapWrapper> priorityTreeSet;

    // 重算模式下暂存的父物料计划订单分录缓存
    protected Map<String, Map<String, String>> allParentMaterial2PlanOrderEntryCache;

    // 重算模式下暂存的替代记录
    protected List<DynamicObject> allReplaceLogs;

    // 按需求分组记录的原物料需求
    protected Map<String, IntBitSet> benchOldMaterialRequires;
    protected boolean isBenchReCalc = false;
    protected Map<String, BigDecimal> benchReserveNetDemandQtys;

    protected Map<String, IntBitSet> benchOldMaterialReserveSupplys;

    public MRPMDataBalanceByBenchMarkReplaceStep(IMRPEnvProvider ctx, boolean isReplaceBalance,
                                                 String materialId,
                                                 ReplaceDataBalanceStruct replaceDataBalanceStruct,
                                                 BenchMarkBalanceStruct benchMarkBalanceStruct,
                                                 BenchMarkBalanceStruct normalBenchMarkBalanceStruct,
                                                 TreeMap<Integer, Set<String>> sortBenchMarkMaterialByLLc,
                                                 MRPMDependentReqStep mrpmDependentReqStep) {
        super(ctx, isReplaceBalance, materialId, replaceDataBalanceStruct);
        this.benchMarkBalanceStruct = benchMarkBalanceStruct;
        this.normalBenchMarkBalanceStruct = normalBenchMarkBalanceStruct;
        this.sortBenchMarkMaterialByLLc = sortBenchMarkMaterialByLLc;
        this.curLlc = sortBenchMarkMaterialByLLc.firstKey();

        this.calcMaterials = new HashSet<>(4);
        for (Set<String> mids : sortBenchMarkMaterialByLLc.values()) {
            calcMaterials.addAll(mids);
        }
        this.mrpmDependentReqStep = mrpmDependentReqStep;

        this.isBenchReCalc = MRPUtil.convert(ctx.
                getCfgValue(EnvCfgItem.BENCH_REPLACE_RE_CALC), Boolean.FALSE);
        if (isBenchReCalc) {
            this.benchOldMaterialRequires = new HashMap<>(2);
            this.benchOldMaterialReserveSupplys = new HashMap<>(2);
            this.allParentMaterial2PlanOrderEntryCache = new HashMap<>(16);
            this.allReplaceLogs = new ArrayList<>(10);
            this.benchReserveNetDemandQtys = ctx.getBenchReserveNetDemandQtys() == null ? null : new HashMap<>(ctx.getBenchReserveNetDemandQtys());
        }
    }

    @Override
    protected List<Integer> sortSupplyByRequire(IMRPEnvProvider ctx, List<Integer> supplys, RequireRowData requireData) {
        supplys = super.sortSupplyByRequire(ctx, supplys, requireData);
        if (isBenchReCalc && benchOldMaterialRequires != null) {

            String requireKey = MRPSupplyOptService.getRequireKeyByOrg(requireData);


            IntBitSet reqs = benchOldMaterialRequires.get(requireKey);
            if (reqs != null && reqs.get(requireData.getRowIdx())) {

                if (benchReserveNetDemandQtys != null && benchReserveNetDemandQtys.get(requireKey) != null) {

                    BigDecimal rQty = benchReserveNetDemandQtys.get(requireKey);

                    IntBitSet reserveSps = benchOldMaterialReserveSupplys.
                            computeIfAbsent(requireKey, k -> BitSetFactory.createIntBitSet());
                    Iterator<Integer> its = supplys.listIterator();
                    while (its.hasNext()) {
                        RowData supply = ctx.supplyDatas().fetchRow(its.next());
                        if (!reserveSps.get(supply.getRowIdx())) {
                            if (rQty.compareTo(BigDecimal.ZERO) > 0) {
                                BigDecimal sQty = MRPUtil.convert(
                                        supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);

                                if (sQty.compareTo(rQty) > 0) {

                                    RowData splitCopy = ctx.supplyDatas().split(supply, rQty, ctx);
                                    rQty = BigDecimal.ZERO;
                                    int idx2 = ctx.supplyDatas().fill(splitCopy);
                                    reserveSps.set(idx2);
                                } else {
                                    rQty = rQty.subtract(sQty);
                                    reserveSps.set(supply.getRowIdx());
                                    its.remove();
                                }
                            }
                        } else {
                            its.remove();
                        }
                    }
                    benchReserveNetDemandQtys.put(requireKey, rQty);
                }

            }
        }
        return supplys;
    }

    /**
     * 单笔变更占用
     */
    @Override
    protected void beforeSingleModifyOccupy(RequireRowData requireData, IMRPEnvProvider ctx) {

        BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                getBenchMarkBalanceSubStruct(requireData, benchMarkBalanceStruct);
        if (benchMarkBalanceSubStruct == null) {
            benchMarkBalanceSubStruct = getBenchMarkBalanceSubStruct(requireData, normalBenchMarkBalanceStruct);
        }
        BenchMarkMaterialStruct.Node requireNode = getRequireNode(requireData, benchMarkBalanceSubStruct);

        boolean lastReplace = MRPUtil.convert(ctx.getLocalParams(LocalParamField.__IS_REPLACE_LAST_MATCH__.name()), Boolean.FALSE);

        boolean isNotBenchLastMatch = MRPUtil.convert(ctx.getLocalParams(LocalParamField.__IS_NOT_BENCH_LAST_MATCH__.name()), Boolean.FALSE);

        Integer idx = requireData.getInteger(RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName());
        String replaceRequireKey = requireData.getString(RequireField.__REPLACE_REQUIRE_KEY__.getName());
        ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct =
                replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
        if (lastReplace || isNotBenchLastMatch || requireNode == null || idx != null) {
            super.beforeSingleModifyOccupy(requireData, ctx);
        } else {
            BigDecimal qty;
            if (requireNode.isBenchMarkLink()) {
                if (!requireNode.isChildBenchMarkLink()) {
                    qty = benchMarkBalanceSubStruct.getQty()
                            .add(getParentNodeSupplyQtyDValue(benchMarkBalanceSubStruct, requireNode))
                            .add(getNodeSupplyQtyDValue(benchMarkBalanceSubStruct, requireNode));

                } else {

                    Map<String, BigDecimal> netDemandQtys = getChildBenchNetDemandQtys();
                    BigDecimal netDemandQty = netDemandQtys.get(requireNode.getChildReplaceKey());
                    if (netDemandQty == null) {
                        netDemandQty = getChildBenchLinkParentDemandQty(benchMarkBalanceSubStruct, requireNode);
                        netDemandQtys.put(requireNode.getChildReplaceKey(), netDemandQty);
                    }
                    qty = netDemandQty
                            .add(getParentNodeSupplyQtyDValue(benchMarkBalanceSubStruct, requireNode))
                            .add(getNodeSupplyQtyDValue(benchMarkBalanceSubStruct, requireNode));
                }
            } else {

                Map<String, BigDecimal> netDemandQtys = getNoBenchNetDemandQtys();
                qty = netDemandQtys
                        .get(replaceDataBalanceSubStruct != null ? replaceRequireKey :
                                String.valueOf(requireNode.getRequireIdx()));
                if (qty == null) {
                    qty = getNoBenchLinkParentDemandQty(benchMarkBalanceSubStruct, requireNode);
                    netDemandQtys.put(replaceDataBalanceSubStruct != null ? replaceRequireKey :
                            String.valueOf(requireNode.getRequireIdx()), qty);
                }
            }

            BigDecimal replaceQty = requireNode.getRatio().multiply(qty, 10, RoundingMode.DOWN);
            replaceQty = getQtyByParentNode(benchMarkBalanceSubStruct, requireNode, replaceRequireKey,
                    replaceQty);
            replaceQty = setQtyPrecisionByUnit(replaceQty, requireData);

            if (replaceDataBalanceSubStruct != null) {
                replaceQty = requireNode.isByQtyNode() ? requireNode.getPlanOrderByQty() :
                        getRQtyByQtySubstitute(requireData, replaceQty);
            }
            replaceQty = getQtyByVirRequire(requireData, replaceQty);

            requireData.update(DefaultField.RequireField.QTY.getName(), replaceQty);
            if (requireData.getNewQrequireQty() != null) {
                requireData.setNewQrequireQty(replaceQty);
            }
            IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
            if (imrpCalcNetDemandPlugin != null) {
                imrpCalcNetDemandPlugin.beforeSingleModifyOccupy(ctx.getMrpSdkEnv(), requireData);
            }

        }
    }

    private Map<String, BigDecimal> getNoBenchNetDemandQtys() {
        Map<String, BigDecimal> netDemandQtys =
                (Map<String, BigDecimal>) ctx.getLocalParams(LocalParamField.NO_BENCH_NETDEMAND_QTYS.name());
        if (netDemandQtys == null) {
            netDemandQtys = new HashMap<>(7);
            ctx.putLocalParam(LocalParamField.NO_BENCH_NETDEMAND_QTYS.name(), netDemandQtys);
        }
        return netDemandQtys;
    }

    private Map<String, BigDecimal> getChildBenchNetDemandQtys() {
        Map<String, BigDecimal> netDemandQtys =
                (Map<String, BigDecimal>) ctx.getLocalParams(LocalParamField.CHILD_BENCH_NETDEMAND_QTYS.name());
        if (netDemandQtys == null) {
            netDemandQtys = new HashMap<>(7);
            ctx.putLocalParam(LocalParamField.CHILD_BENCH_NETDEMAND_QTYS.name(), netDemandQtys);
        }
        return netDemandQtys;
    }

    private BigDecimal getParentDemandQty(BenchMarkMaterialStruct.Node requireNode,
                                          BenchMarkMaterialStruct.Node topNode, BigDecimal netDemandQty) {
        if (netDemandQty.compareTo(BigDecimal.ZERO) > 0) {
            Stack<BenchMarkMaterialStruct.Node> pNodeStack = new Stack<>();
            BenchMarkMaterialStruct.Node parent = requireNode.getParent();
            while (parent != null) {
                if (parent.getRequireIdx() >= 0) {
                    pNodeStack.push(parent);
                }
                if (parent == topNode) {
                    break;
                }
                parent = parent.getParent();
            }

            if (!pNodeStack.empty()) {
                while (!pNodeStack.empty() && netDemandQty.compareTo(BigDecimal.ZERO) > 0) {
                    parent = pNodeStack.pop();
                    String pReplaceRequireKey = MRPUtil.convert(ctx.requireDatas().getValue(
                            RequireField.__REPLACE_REQUIRE_KEY__.getName(), parent.getRequireIdx()), "");
                    if (StringUtils.isNotEmpty(pReplaceRequireKey)) {
                        netDemandQty = getNetDemandQtyByParentReplace(parent, pReplaceRequireKey, netDemandQty);

                    }
                }
            } else {
                netDemandQty = BigDecimal.ZERO;
            }
            return netDemandQty;
        }
        return BigDecimal.ZERO;
    }

    private BigDecimal getNetDemandQtyByParentReplace(BenchMarkMaterialStruct.Node pNode,
                                                      String pReplaceRequireKey, BigDecimal pQty) {
        ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct pReplaceDataBalanceSubStruct =
                replaceDataBalanceStruct.getSubStruct(pReplaceRequireKey);
        if (pReplaceDataBalanceSubStruct != null &&
                pQty.compareTo(BigDecimal.ZERO) > 0 && !pNode.isByQtyNode()) {
            ReplaceStruct replaceStruct = pReplaceDataBalanceSubStruct.getReplaceStruct();
            List<ReplaceMaterialStruct> replaceMList = sortReplaceStructList(replaceStruct);

            MRPMDataBalanceByReplaceStep.ReplaceNetDemandResult replaceNetDemandResult =
                    getReplaceNetDemandResult(replaceStruct, replaceMList, pQty);
            boolean isRatioSplit = replaceNetDemandResult.isRatioSplit();
            ReplaceMaterialStruct lastReplaceStruct = replaceNetDemandResult.getLastReplaceStruct();
            List<ReplaceMaterialStruct> splitReplaceStructs = replaceNetDemandResult.getSplitReplaceStructs();
            BigDecimal allRatio = replaceNetDemandResult.getAllRatio();
            Map<ReplaceMaterialStruct, BigDecimal> replaceMaterialStructBigDecimalMap =
                    replaceNetDemandResult.getReplaceMaterialStructBigDecimalMap();
            if (isRatioSplit || lastReplaceStruct == null) {
                if (isRatioSplit && !splitReplaceStructs.isEmpty()) {
                    for (ReplaceMaterialStruct struct : splitReplaceStructs) {
                        if (struct.getRequireRowData() != null &&
                                struct.getRequireRowData().getRowIdx() == pNode.getRequireIdx()) {
                            BigDecimal replaceRatio = struct.getReplaceRatio();
                            pQty = MRPUtil.multiply(pQty, replaceRatio).divide(allRatio, 10, BigDecimal.ROUND_HALF_DOWN);
                            if (replaceMaterialStructBigDecimalMap != null &&
                                    replaceMaterialStructBigDecimalMap.get(struct) != null) {
                                pQty = replaceMaterialStructBigDecimalMap.get(struct);
                            }
                            break;
                        }
                    }
                } else {
                    pQty = BigDecimal.ZERO;
                }
            } else if (lastReplaceStruct.getRequireRowData() == null ||
                    lastReplaceStruct.getRequireRowData().getRowIdx() != pNode.getRequireIdx()) {
                pQty = BigDecimal.ZERO;
            }
        } else if (pNode.isByQtyNode()) {
            pQty = pNode.getPlanOrderByQty();
        } else {
            pQty = BigDecimal.ZERO;
        }
        return pQty;
    }

    private BigDecimal getChildBenchLinkParentDemandQty(
            BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct,
            BenchMarkMaterialStruct.Node requireNode) {
        BenchMarkMaterialStruct.Node pNode = requireNode.getParent();
        BigDecimal pQty = BigDecimal.ZERO;
        if (pNode != null) {

            BenchMarkMaterialStruct.Node topNode = null;
            BigDecimal netDemandQty;
            if (pNode.isChildBenchMarkLink()) {
                Map<String, BigDecimal> netDemandQtys = getChildBenchNetDemandQtys();
                netDemandQty =
                        benchMarkBalanceSubStruct.getRelyQty(pNode.getChildReplaceKey(),
                                netDemandQtys.getOrDefault(pNode.getChildReplaceKey(), BigDecimal.ZERO));
                topNode = pNode;
            } else {
                netDemandQty = benchMarkBalanceSubStruct.getRelyQty(
                        benchMarkBalanceSubStruct.getmBenchMarkMaterialStruct().getReplaceKey(),
                        benchMarkBalanceSubStruct.getQty());
            }

            return getParentDemandQty(requireNode, topNode, netDemandQty);
        }
        return pQty;
    }

    private BigDecimal getNoBenchLinkParentDemandQtyByPNode(BenchMarkMaterialStruct.Node pNode) {
        String pReplaceRequireKey = MRPUtil.convert(ctx.requireDatas().getValue(
                RequireField.__REPLACE_REQUIRE_KEY__.getName(),
                pNode.getRequireIdx()), "");
        BigDecimal pQty;
        Map<String, BigDecimal> netDemandQtys = getNoBenchNetDemandQtys();
        if (StringUtils.isNotEmpty(pReplaceRequireKey)) { // 父节点为替代需求

            pQty = getNetDemandQtyByParentReplace(pNode, pReplaceRequireKey,
                    netDemandQtys.getOrDefault(pReplaceRequireKey, BigDecimal.ZERO));

        } else {

            pQty = netDemandQtys.getOrDefault(String.valueOf(pNode.getRequireIdx()),
                    BigDecimal.ZERO);
        }
        return pQty;
    }

    private BigDecimal getNoBenchLinkParentDemandQty(BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct,
                                                     BenchMarkMaterialStruct.Node requireNode) {
        BenchMarkMaterialStruct.Node pNode = requireNode.getParent();
        BigDecimal pQty = BigDecimal.ZERO;
        // 父节点是多替代
        if (pNode != null && pNode.isBenchMarkLink()) {
            return getNodeSupplyQtyDValue(benchMarkBalanceSubStruct, requireNode);
        } else if (pNode != null) {

            pQty = getNoBenchLinkParentDemandQtyByPNode(pNode);
        }
        return pQty;
    }

    private void addOccupyQtyByRequire(BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct, BenchMarkMaterialStruct.Node requireNode, String replaceRequireKey, BigDecimal rQty) {

        benchMarkBalanceSubStruct.addOccupyQtyByRequire(requireNode.getRequireIdx(), rQty);

        if (requireNode.isReplaceNode() && StringUtils.isNotEmpty(replaceRequireKey)) {
            benchMarkBalanceSubStruct.addReplaceOccupyQtyByRKey(replaceRequireKey, rQty);
        }
    }

    private BigDecimal getOccupyQtyByRequire(BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct, BenchMarkMaterialStruct.Node requireNode, String replaceRequireKey) {
        BigDecimal occupyQty = benchMarkBalanceSubStruct.getOccupyQtyByRequire(requireNode.getRequireIdx());
        if (requireNode.isReplaceNode() && StringUtils.isNotEmpty(replaceRequireKey)) {
            occupyQty = benchMarkBalanceSubStruct.getReplaceOccupyQtyByRKey(replaceRequireKey);
        }
        return occupyQty;
    }

    private BigDecimal getSumOccupyQtyByRequire(BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct, BenchMarkMaterialStruct.Node requireNode, String replaceRequireKey) {
        BigDecimal occupyQty = benchMarkBalanceSubStruct.getSumOccupyQtyByRequire(requireNode.getRequireIdx());
        if (requireNode.isReplaceNode() && StringUtils.isNotEmpty(replaceRequireKey)) {
            occupyQty = benchMarkBalanceSubStruct.getSumReplaceOccupyQtyByRKey(replaceRequireKey);
        }
        return occupyQty;
    }

    private void addSumOccupyQtyByRequire(BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct,
                                          BenchMarkMaterialStruct.Node requireNode, String replaceRequireKey,
                                          BigDecimal rQty) {
        benchMarkBalanceSubStruct.addSumOccupyQtyByRequire(requireNode.getRequireIdx(), rQty);

        if (requireNode.isReplaceNode() && StringUtils.isNotEmpty(replaceRequireKey)) {
            benchMarkBalanceSubStruct.addSumReplaceOccupyQtyByRKey(replaceRequireKey, rQty);
        }
    }


    private BigDecimal getQtyByVirRequire(RequireRowData requireData, BigDecimal replaceQty) {
        boolean isVirRequire = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName()), Boolean.FALSE);
        if (isVirRequire) {
            if (MRPBenchMarkCalcUtil.isVirRequireMatchSupply(ctx)) {
                return replaceQty;
            }
            ctx.calcBalanceDetails().addMapping(requireData, new ArrayList<>(0), DataBalanceTable.MatchType.EQUAL);
            return BigDecimal.ZERO;
        }
        return replaceQty;
    }


    private BigDecimal getQtyByParentNode(
            BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct,
            BenchMarkMaterialStruct.Node requireNode, String replaceRequireKey, BigDecimal replaceQty) {
        BenchMarkMaterialStruct.Node parentNode = requireNode.getParent();
        if (parentNode != null && parentNode.isByQtyNode()) {

            replaceQty = requireNode.getParentRatio().multiply(parentNode.getPlanOrderByQty(),
                    10, RoundingMode.DOWN);
            // 父节点按数量替代时，扣除当前节点已占用的数量
            BigDecimal subDvQty = requireNode.getRatio().multiply(
                    getOccupyQtyByRequire(benchMarkBalanceSubStruct, requireNode, replaceRequireKey),
                    10, RoundingMode.DOWN);
            replaceQty = replaceQty.subtract(subDvQty);

        }
        return replaceQty;
    }

    private BigDecimal getParentNodeSupplyQtyDValue(BenchMarkBalanceStruct.BenchMarkBalanceSubStruct
                                                            benchMarkBalanceSubStruct, BenchMarkMaterialStruct.Node requireNode) {
        BenchMarkMaterialStruct.Node parentNode = requireNode == null ? null : requireNode.getParent();
        BigDecimal parentQty = getNodeSupplyQtyDValue(benchMarkBalanceSubStruct, parentNode);
        if (parentNode != null) {
            parentQty = parentQty.add(getParentNodeSupplyQtyDValue(benchMarkBalanceSubStruct, parentNode));
        }
        return parentQty;
    }

    private BigDecimal addParentNodeSupplyQtyDValue(BenchMarkBalanceStruct.BenchMarkBalanceSubStruct
                                                            benchMarkBalanceSubStruct, BenchMarkMaterialStruct.Node requireNode,
                                                    BigDecimal dvQty) {
        BenchMarkMaterialStruct.Node parentNode = requireNode == null ? null : requireNode.getParent();
        if (parentNode != null) {
            String replaceRequireKey = MRPUtil.convert(ctx.requireDatas().getValue(
                    RequireField.__REPLACE_REQUIRE_KEY__.getName(), parentNode.getRequireIdx()), "");

            // 父节点占用 = 所有后代/子节点的所有占用之和
            addSumOccupyQtyByRequire(benchMarkBalanceSubStruct, parentNode, replaceRequireKey, dvQty);
            BigDecimal occupyQty = getSumOccupyQtyByRequire(benchMarkBalanceSubStruct, parentNode,
                    replaceRequireKey);
            Long requireOrg = MRPUtil.convert(ctx.requireDatas().getValue(
                    RequireField.SUPPLYORGUNIT.getName(),
                    parentNode.getRequireIdx()), 0L);
            // 所需占用，应为该订单对应组织的最大数量
            BigDecimal levelQty =
                    benchMarkBalanceSubStruct.getMaxCpsOccupyQtyByParentAndOrg(requireOrg,
                            parentNode.getParent() != null ? parentNode.getParent().getRequireIdx() : -1);
            BigDecimal subQty = occupyQty.subtract(levelQty);

            if (subQty.compareTo(BigDecimal.ZERO) > 0) {

                benchMarkBalanceSubStruct.setMaxCpsOccupyQtyByParentAndOrg(requireOrg,
                        parentNode.getParent() != null ? parentNode.getParent().getRequireIdx() : -1, occupyQty);
                return addParentNodeSupplyQtyDValue(benchMarkBalanceSubStruct, parentNode, subQty);
            }
            return BigDecimal.ZERO;
        }
        return dvQty;
    }

    private BigDecimal getNodeSupplyQtyDValue(BenchMarkBalanceStruct.BenchMarkBalanceSubStruct
                                                      benchMarkBalanceSubStruct, BenchMarkMaterialStruct.Node requireNode) {

        if (requireNode == null) {
            return BigDecimal.ZERO;
        }
        String replaceRequireKey = MRPUtil.convert(ctx.requireDatas().getValue(RequireField.__REPLACE_REQUIRE_KEY__.getName(), requireNode.getRequireIdx()), "");

        BigDecimal occupyQty = getSumOccupyQtyByRequire(benchMarkBalanceSubStruct, requireNode, replaceRequireKey);
        Long requireOrg = MRPUtil.convert(ctx.requireDatas().getValue(
                RequireField.SUPPLYORGUNIT.getName(),
                requireNode.getRequireIdx()), 0L);
        BigDecimal levelQty = benchMarkBalanceSubStruct.getMaxCpsOccupyQtyByParentAndOrg(requireOrg,
                requireNode.getParent() != null ? requireNode.getParent().getRequireIdx() : -1);
        return levelQty.subtract(occupyQty);
    }

    @Override
    protected void addMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData, DataBalanceTable.MatchType matchType) {

        BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                getBenchMarkBalanceSubStruct(requireData, benchMarkBalanceStruct);
        // 未找到时从普通多替代结构中查找
        if (benchMarkBalanceSubStruct == null) {
            benchMarkBalanceSubStruct = getBenchMarkBalanceSubStruct(requireData, normalBenchMarkBalanceStruct);
        }
        BenchMarkMaterialStruct.Node requireNode = getRequireNode(requireData, benchMarkBalanceSubStruct);

        boolean lastReplace = MRPUtil.convert(ctx.getLocalParams(LocalParamField.__IS_REPLACE_LAST_MATCH__.name()), Boolean.FALSE);

        boolean isNotBenchLastMatch = MRPUtil.convert(ctx.getLocalParams(LocalParamField.__IS_NOT_BENCH_LAST_MATCH__.name()), Boolean.FALSE);

        boolean isParentByQty = false;
        BenchMarkMaterialStruct.Node parentNode = requireNode == null ? null : requireNode.getParent();
        while (parentNode != null) {
            if (parentNode.isByQtyNode()) {
                isParentByQty = true;
                break;
            }
            parentNode = parentNode.getParent();
        }

        if (!occupyData.isEmpty() && requireNode != null && !lastReplace && !isNotBenchLastMatch) {

            Integer srcIdx = MRPUtil.convert(requireData.getValue(RequireField.__IS_SRC_INTERNAL_.getName()), -1);
            srcIdx = srcIdx >= 0 ? srcIdx : requireData.getRowIdx();
            BigDecimal sum = BigDecimal.ZERO;
            for (RowData s : occupyData) {
                sum = sum.add(MRPUtil.toBigDecimal(s.getValue(DefaultField.SupplyField.QTY.getName())));
            }

            if (requireNode.isByQtyNode()) {
                BigDecimal byQty = requireNode.getPlanOrderByQty();
                requireNode.setPlanOrderByQty(byQty.subtract(sum));
            } else {

                Integer idx = requireData.getInteger(
                        RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName());
                String replaceRequireKey = requireData.getString(RequireField.__REPLACE_REQUIRE_KEY__.getName());

                Long requireOrg = MRPUtil.convert(ctx.requireDatas().getValue(
                        RequireField.SUPPLYORGUNIT.getName(),
                        srcIdx), 0L);
                BigDecimal rQty = requireNode.getRatio().dividedBy(sum, 10, RoundingMode.DOWN);
                if (!requireNode.isBenchMarkLink()) {
                    Map<String, BigDecimal> netDemandQtys = getNoBenchNetDemandQtys();
                    String k = StringUtils.isNotEmpty(replaceRequireKey) ? replaceRequireKey :
                            String.valueOf(requireNode.getRequireIdx());
                    BigDecimal origQty = netDemandQtys.getOrDefault(k, BigDecimal.ZERO);
                    netDemandQtys.put(k, origQty.subtract(rQty));
                }
                if (idx == null && !isParentByQty) {
                    int mainIdx = benchMarkBalanceSubStruct.getmBenchMarkMaterialStruct().getRequireNode().getRequireIdx();
                    MRPUtil.UnitPrecisionParam unit = MRPUtil.getUnitPrecisionParam(ctx.requireDatas().getValue(RequireField.BASEUNIT.getName(), mainIdx), ctx);
                    if (matchType == DataBalanceTable.MatchType.EQUAL) {
                        rQty = rQty.setScale(unit.scale, RoundingMode.UP);
                    } else {
                        rQty = rQty.setScale(unit.scale, unit.roundingMode);
                    }

                    addOccupyQtyByRequire(benchMarkBalanceSubStruct, requireNode, replaceRequireKey, rQty);
                    // 父节点占用 = 所有后代/子节点的所有占用之和
                    BigDecimal occupyQty = getSumOccupyQtyByRequire(benchMarkBalanceSubStruct, requireNode,
                            replaceRequireKey);
                    // 所需占用，应为该订单对应组织的最大数量
                    BigDecimal levelQty =
                            benchMarkBalanceSubStruct.getMaxCpsOccupyQtyByParentAndOrg(requireOrg,
                                    requireNode.getParent() != null ? requireNode.getParent().getRequireIdx() : -1);
                    BigDecimal subtractQty = occupyQty.subtract(levelQty);
                    if (subtractQty.compareTo(BigDecimal.ZERO) > 0) {

                        benchMarkBalanceSubStruct.setMaxCpsOccupyQtyByParentAndOrg(requireOrg,
                                requireNode.getParent() != null ? requireNode.getParent().getRequireIdx() : -1, occupyQty);

                        // 同时将子占用依次扣减时对应操作的父占用也相应扣减
                        BigDecimal parentDv = addParentNodeSupplyQtyDValue(benchMarkBalanceSubStruct, requireNode, subtractQty);
                        if (parentDv.compareTo(BigDecimal.ZERO) > 0) {
                            if (parentDv.compareTo(benchMarkBalanceSubStruct.getQty()) >= 0 ||
                                    MRPCalculateService.areAlmostEqual(parentDv, benchMarkBalanceSubStruct.getQty(),
                                            unit.scale, unit.roundingMode)) {
                                parentDv = benchMarkBalanceSubStruct.getQty();
                            }
                            benchMarkBalanceSubStruct.subQty(parentDv);

                            if (requireNode.isChildBenchMarkLink()) {
                                Map<String, BigDecimal> netDemandQtys = getChildBenchNetDemandQtys();
                                String k = requireNode.getChildReplaceKey();
                                BigDecimal origQty = netDemandQtys.getOrDefault(k, BigDecimal.ZERO);
                                netDemandQtys.put(k, origQty.subtract(parentDv));

                                reWriteChildBenchParentNetDemandQty(benchMarkBalanceSubStruct, requireNode, parentDv);

                                if (benchMarkBalanceSubStruct.isHavRelyRequireOccupyQty(requireNode.getChildReplaceKey())) {

                                    BenchMarkMaterialStruct.Node topNode =
                                            getTopNodeByReplaceKey(requireNode, requireNode.getChildReplaceKey(), true);

                                    if (topNode != null) {
                                        modifyChildBenchParentNetDemandQty(benchMarkBalanceSubStruct,
                                                topNode, requireNode.getChildReplaceKey(), parentDv, false);
                                    }
                                }

                            } else {

                                if (benchMarkBalanceSubStruct.isHavRelyRequireOccupyQty(
                                        benchMarkBalanceSubStruct.getmBenchMarkMaterialStruct().getReplaceKey())) {
                                    BenchMarkMaterialStruct.Node topNode =
                                            getTopNodeByReplaceKey(requireNode,
                                                    benchMarkBalanceSubStruct.getmBenchMarkMaterialStruct().getReplaceKey(),
                                                    false);

                                    if (topNode != null) {
                                        modifyChildBenchParentNetDemandQty(benchMarkBalanceSubStruct,
                                                topNode, benchMarkBalanceSubStruct.getmBenchMarkMaterialStruct().getReplaceKey()
                                                , parentDv, true);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    rQty = setQtyPrecisionByUnit(rQty, requireData);
                    addOccupyQtyByRequire(benchMarkBalanceSubStruct, requireNode, replaceRequireKey, rQty);
                }
            }
        }

        for (RowData supply : occupyData) {
            String billId = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), "0");
            if ("0".equals(billId)) {
                billId = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), "0");
            }
            if (adjusts.containsKey(billId)) {
                int flag = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__ADJUST_FLAG__.name()), BillAdjustStrategy.NONE.getValue());
                BillAdjustStrategy billAdjustStrategy = BillAdjustStrategy.parseInt(flag);
                MRPRequireAdjustStep.registDataAdjustInfo(ctx, adjusts, supply, billAdjustStrategy, false);
            }
        }
        super.addMapping(detailTbl, requireData, occupyData, matchType);
    }

    private BenchMarkMaterialStruct.Node getTopNodeByReplaceKey(BenchMarkMaterialStruct.Node requireNode,
                                                                String replaceRequireKey,
                                                                boolean checkReplaceRequireKey) {
        BenchMarkMaterialStruct.Node topNode = requireNode;
        while (topNode != null) {
            if (topNode.getRequireIdx() >= 0) {
                if (topNode.getParent() == null) {
                    break;
                } else if (checkReplaceRequireKey) {
                    RequireRowData requireData = ctx.requireDatas().fetchRow(topNode.getRequireIdx());
                    String key = requireData.getString(RequireField.__REPLACE_REQUIRE_KEY__.getName());
                    if (Objects.equals(key, replaceRequireKey)) {
                        break;
                    }
                }
            }
            topNode = topNode.getParent();
        }
        return topNode;
    }

    private void modifyChildBenchParentNetDemandQty(
            BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct,
            BenchMarkMaterialStruct.Node topNode, String key, BigDecimal parentDv, boolean reWriteTopNode) {
        BigDecimal netDemandQty = benchMarkBalanceSubStruct.getRelyQty(key, BigDecimal.ZERO);
        ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct =
                replaceDataBalanceStruct.getSubStruct(key);

        RequireRowData requireRowData = ctx.requireDatas().fetchRow(topNode.getRequireIdx());
        String rKey = ReplaceUtil.getReplaceKey(ctx, requireRowData);

        if (netDemandQty.compareTo(BigDecimal.ZERO) > 0 && parentDv.compareTo(BigDecimal.ZERO) > 0) {
            if (replaceDataBalanceSubStruct != null) {

                if (reWriteTopNode && topNode.isChildBenchMarkLink()) {
                    Map<String, BigDecimal> netDemandQtys = getChildBenchNetDemandQtys();
                    BigDecimal subQty = netDemandQtys.getOrDefault(topNode.getChildReplaceKey(), BigDecimal.ZERO);
                    subQty = subQty.subtract(parentDv);
                    netDemandQtys.put(topNode.getChildReplaceKey(), subQty);
                }
                ReplaceStruct replaceStruct = replaceDataBalanceSubStruct.getReplaceStruct();
                List<ReplaceMaterialStruct> replaceMList = sortReplaceStructList(replaceStruct);

                Map<String, BenchMarkMaterialStruct.Node> rep2Node = new HashMap<>(replaceMList.size());
                for (ReplaceMaterialStruct struct : replaceMList) {
                    if (struct.getRequireRowData() != null && struct.getRequireRowData().getRowIdx() >= 0) {
                        BenchMarkMaterialStruct.Node node = benchMarkBalanceSubStruct.
                                getNodeByRequire(struct.getRequireRowData().getRowIdx());
                        if (node != null) {
                            rep2Node.put(ReplaceUtil.getReplaceKey(ctx, struct), node);
                        }
                    }
                }

                Map<String, BigDecimal> replaceKey2netDemandQty = new LinkedHashMap<>(2);
                if (benchMarkBalanceSubStruct.isHavRelyRequireNetDemandQty(key)) {
                    Map<String, BigDecimal> map = benchMarkBalanceSubStruct.getRelyRequire2NetDemandQtyMap(key);
                    for (Map.Entry<String, BigDecimal> entry : map.entrySet()) {
                        replaceKey2netDemandQty.put(entry.getKey(), entry.getValue());
                    }
                } else {
                    handleReplaceNetDemand(netDemandQty,
                            replaceDataBalanceSubStruct, replaceMList, replaceKey2netDemandQty, true);
                }
                BigDecimal curNetDemandQty = replaceKey2netDemandQty.getOrDefault(rKey, BigDecimal.ZERO);
                if (curNetDemandQty.compareTo(BigDecimal.ZERO) > 0) {
                    parentDv = subChildBenchNetParentDemandQty(
                            benchMarkBalanceSubStruct, rep2Node.getOrDefault(rKey, topNode),
                            curNetDemandQty, parentDv, key, rKey, replaceKey2netDemandQty);
                }

                Iterator<Map.Entry<String, BigDecimal>> entryIterator =
                        replaceKey2netDemandQty.entrySet().iterator();
                while (entryIterator.hasNext() && parentDv.compareTo(BigDecimal.ZERO) > 0) {
                    Map.Entry<String, BigDecimal> entry = entryIterator.next();
                    BigDecimal vQty = entry.getValue();
                    if (!entry.getKey().equals(rKey) && vQty.compareTo(BigDecimal.ZERO) > 0) {
                        parentDv = subChildBenchNetParentDemandQty(
                                benchMarkBalanceSubStruct, rep2Node.getOrDefault(entry.getKey(), topNode),
                                vQty, parentDv, key, entry.getKey(), replaceKey2netDemandQty);
                    }
                }
                for (Map.Entry<String, BigDecimal> entry : replaceKey2netDemandQty.entrySet()) {
                    benchMarkBalanceSubStruct.
                            setRelyRequire2NetDemandQty(key, entry.getKey(), entry.getValue());
                }
            } else {
                if (benchMarkBalanceSubStruct.isHavRelyRequireNetDemandQty(key)) {
                    netDemandQty = benchMarkBalanceSubStruct.getRelyRequire2NetDemandQty(key, rKey);
                }
                netDemandQty = netDemandQty.subtract(parentDv);
                benchMarkBalanceSubStruct.setRelyRequire2NetDemandQty(key, rKey, netDemandQty);
                cycleModifyChildBenchParentNetDemandQty(benchMarkBalanceSubStruct, topNode, parentDv);
            }
        }
    }

    private BigDecimal subChildBenchNetParentDemandQty(
            BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct,
            BenchMarkMaterialStruct.Node topNode, BigDecimal curNetDemandQty,
            BigDecimal parentDv, String key, String rKey,
            Map<String, BigDecimal> replaceKey2netDemandQty) {
        curNetDemandQty = curNetDemandQty.
                subtract(benchMarkBalanceSubStruct.getRelyRequireOccupyQtyByReplaceKey(key, rKey));
        if (curNetDemandQty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal dvQty = curNetDemandQty.min(parentDv);
            if (parentDv.compareTo(curNetDemandQty) >= 0) {
                parentDv = parentDv.subtract(curNetDemandQty);
                curNetDemandQty = BigDecimal.ZERO;
            } else {
                curNetDemandQty = curNetDemandQty.subtract(parentDv);
                parentDv = BigDecimal.ZERO;
            }

            replaceKey2netDemandQty.put(rKey, curNetDemandQty.add(
                    benchMarkBalanceSubStruct.getRelyRequireOccupyQtyByReplaceKey(key, rKey)));
            cycleModifyChildBenchParentNetDemandQty(benchMarkBalanceSubStruct, topNode, dvQty);
        }
        return parentDv;
    }


    private void cycleModifyChildBenchParentNetDemandQty(
            BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct,
            BenchMarkMaterialStruct.Node topNode, BigDecimal parentDv) {
        Set<String> use = new HashSet<>(2);
        List<BenchMarkMaterialStruct.Node> nodeList = new ArrayList<>(topNode.getAllChildren());
        while (!nodeList.isEmpty()) {
            List<BenchMarkMaterialStruct.Node> nodes = new ArrayList<>(nodeList);
            nodeList.clear();
            for (BenchMarkMaterialStruct.Node node : nodes) {
                if (node.isChildBenchMarkLink() && !Objects.equals(topNode.getChildReplaceKey(), node.getChildReplaceKey())) {
                    if (use.add(node.getChildReplaceKey())) {
                        modifyChildBenchParentNetDemandQty(benchMarkBalanceSubStruct, node,
                                node.getChildReplaceKey(), parentDv, true);
                    }
                } else {
                    nodeList.addAll(node.getAllChildren());
                }
            }
        }
    }


    private void reWriteChildBenchParentNetDemandQty(
            BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct,
            BenchMarkMaterialStruct.Node requireNode, BigDecimal parentDv) {
        BenchMarkMaterialStruct.Node topNode = requireNode.getParent();
        Map<String, BigDecimal> netDemandQtys = getChildBenchNetDemandQtys();
        Set<String> use = new HashSet<>(2);
        while (topNode != null) {
            if (topNode.getRequireIdx() >= 0) {
                RequireRowData parentRowData = ctx.requireDatas().fetchRow(topNode.getRequireIdx());
                String rkey = ReplaceUtil.getReplaceKey(ctx, parentRowData);
                String key = MRPUtil.convert(parentRowData.getValue(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName()), "");
                boolean isTop = (topNode.getParent() == null);
                boolean isChildReplace = topNode.isChildBenchMarkLink()
                        && Objects.equals(key, topNode.getChildReplaceKey()) && !Objects.equals(key, requireNode.getChildReplaceKey());
                if (isTop || isChildReplace) {
                    benchMarkBalanceSubStruct.addRelyRequireOccupyQtyByReplaceKey(key, rkey, parentDv);
                }
                if (topNode.isChildBenchMarkLink() && !Objects.equals(requireNode.getChildReplaceKey(), topNode.getChildReplaceKey())) {
                    if (use.add(topNode.getChildReplaceKey())) {

                        MRPUtil.UnitPrecisionParam unitPrecisionParam =
                                MRPUtil.getUnitPrecisionParam(parentRowData.getValue(DefaultField.RequireField.BASEUNIT.getName()),
                                        ctx);
                        BigDecimal qty = netDemandQtys.getOrDefault(topNode.getChildReplaceKey(), BigDecimal.ZERO);
                        if (MRPCalculateService.areAlmostEqual(qty, parentDv, unitPrecisionParam.scale, unitPrecisionParam.roundingMode)) {
                            qty = BigDecimal.ZERO;
                        } else {
                            qty = qty.subtract(parentDv);
                        }
                        netDemandQtys.put(topNode.getChildReplaceKey(), qty);
                    }
                }
            }
            topNode = topNode.getParent();
        }
    }

    @Override
    protected void afterAddQtySubstitutePlanOrder(RequireRowData requireData, BigDecimal planOrderQty) {
        super.afterAddQtySubstitutePlanOrder(requireData, planOrderQty);
        BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                getBenchMarkBalanceSubStruct(requireData, benchMarkBalanceStruct);
        if (benchMarkBalanceSubStruct == null) {
            benchMarkBalanceSubStruct = getBenchMarkBalanceSubStruct(requireData, normalBenchMarkBalanceStruct);
        }

        BenchMarkMaterialStruct.Node requireNode = getRequireNode(requireData, benchMarkBalanceSubStruct);
        if (requireNode != null) {
            requireNode.setByQtyNode(true);
            requireNode.setPlanOrderByQty(planOrderQty);
        }
    }


    private BenchMarkBalanceStruct.BenchMarkBalanceSubStruct getBenchMarkBalanceSubStruct(RequireRowData requireData,
                                                                                          BenchMarkBalanceStruct benchMarkBalanceStruct) {
        String key = requireData.getString(RequireField.__BENCHMARK_REQUIRE_KEY__.getName());
        return benchMarkBalanceStruct.getSubStruct(key);
    }

    private BenchMarkMaterialStruct.Node getRequireNode(RequireRowData requireData, BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct) {
        Integer srcIdx = MRPUtil.convert(requireData.getValue(RequireField.__IS_SRC_INTERNAL_.getName()), -1);
        srcIdx = srcIdx >= 0 ? srcIdx : requireData.getRowIdx();
        return benchMarkBalanceSubStruct == null ? null : benchMarkBalanceSubStruct.getNodeByRequire(srcIdx);
    }

    @Override
    protected boolean isFilterRequire(RequirementDataTable requireTbl, Integer rowIdx) {

        if (super.isFilterRequire(requireTbl, rowIdx)) {
            return true;
        }

        RequireRowData requireRowData = requireTbl.fetchRow(rowIdx);
        String material = String.valueOf((Object) requireRowData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        if (!calcMaterials.contains(material)) { // 非多替代计算物料的需求，跳过
            return true;
        }
        String key = requireRowData.getString(RequireField.__BENCHMARK_REQUIRE_KEY__.getName());
        boolean isBenchMark = benchMarkBalanceStruct.getSubStruct(key) != null;

        if (isBenchMark && requireRowData.getValue(
                RequireField.__BENCHMARK_SUB_REQUIRE_KEY__.getName()) == null) {
            return true;
        }
        if (!isBenchMark) {
            return false;
        }

        return requireRowData.getValue(
                RequireField.__BENCHMARK_CHILD_REQUIRE_KEY__.getName()) == null;
    }

    @Override
    protected IMRPResult executeImpl() {
        for (String billId : normalBenchMarkBalanceStruct.getSrcBillIds()) {
            adjusts.computeIfAbsent(billId, k -> new ArrayList<>(2));
        }
        if (!adjusts.isEmpty()) {
            PlanModel planModel = ctx.getService(PlanModel.class);
            Object priority_model = planModel.getPlanDataByParam("prioritymodel");
            Long prioritymodelId = priority_model instanceof DynamicObject ? ((DynamicObject) priority_model).getLong("id") : 0L;
            PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
            if (prioritymodelId > 0 && PriorityLevelApplyType.DYNAMIC == plat) {

                DynamicObject priorityModel = BusinessDataServiceHelper.loadSingleFromCache(prioritymodelId, "msplan_priority_model");
                String requireDim = priorityModel.getString("dbfieldval");
                List<PriorityModelData> ruleList = PriorityCalculationHelper.getPriorityModelDataListByModel(priorityModel);
                List<Integer> masks = PriorityCalculationHelper.initMaskByPriorityModelData(ruleList);
                String[] splits = requireDim.split(",");
                this.requireDim = splits[0].toUpperCase(Locale.ENGLISH);
                this.ruleList = ruleList;
                this.masks = masks;
            }
        }

        if (isRecalcRequirePriority()) { // 需重算优先级时，登记非独立多替代需求
            for (int idx = 0; idx < ctx.requireDatas().size(); ++idx) {
                RequireRowData requireData = ctx.requireDatas().fetchRow(idx);
                if (!MRPBenchMarkCalcUtil.isToIndependentRequire(requireData, calcMaterials)) {
                    sortRequireByPriority(idx);
                }
            }
        }
        return super.executeImpl();
    }

    private boolean isRecalcRequirePriority() {
        return ruleList != null && !ruleList.isEmpty();
    }


    private void sortRequireByPriority(int idx) {
        if (isRecalcRequirePriority()) {
            MapWrapper mapWrapper = RequirePriorityComparatorByIdx.
                    getMapWrapper(ctx, ruleList, requireDim, idx);
            if (priorityTreeSet == null) {
                priorityTreeSet = new TreeSet<>(new PriorityCalculationHelper.PriorityComparator(masks, ruleList));
            }
            priorityTreeSet.add(mapWrapper);
        }
    }

    @Override
    protected void cycleOccupy(Iterator<Comparable<?>> priorityIter, ColumnDatas rCol) {
        super.cycleOccupy(priorityIter, rCol);
    }

    /**
     * 替代需求平衡后，再按低位码平衡无替代需求
     */
    @Override
    protected void replaceRequireBalance(List<Comparable<?>> requires, ColumnDatas rCol,
                                         MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg) {

        super.replaceRequireBalance(requires, rCol, mrpCalQty4SupplyOrg);
        normalRequireAfterCalc(material2requires,
                mrpCalQty4SupplyOrg, false, false);
    }

    @Override
    protected void beforeReplaceRequireBalance(List<List<Integer>> requireList) {
        super.beforeReplaceRequireBalance(requireList);
        List<List<Set<String>>> allLevelOldMaterials = benchMarkBalanceStruct.getAllLevelOldMaterials();

        Set<String> otherMaterials = benchMarkBalanceStruct.getOtherMaterials();
        if (allLevelOldMaterials != null && otherMaterials != null) {


            Set<String> priorityMaterials = new HashSet<>(4);
            for (List<Set<String>> levelOldMaterials : allLevelOldMaterials) {
                for (Set<String> mids : levelOldMaterials) {
                    Set<String> newMids = new HashSet<>(mids);
                    newMids.retainAll(otherMaterials);
                    boolean isContain = !newMids.isEmpty();
                    if (isContain) {
                        break;
                    } else {
                        priorityMaterials.addAll(mids);
                    }
                }
            }
            if (!priorityMaterials.isEmpty()) {
                Map<String, List<Integer>> mid2Requires = groupRequireByMaterial(requireList, priorityMaterials);
                int[] prioritys = ctx.getSupplyPrioritys();
                prioritys = getPrioritys(prioritys);
                Set<Integer> normalRequires = new HashSet<>(7);
                for (Map.Entry<Integer, Set<String>> entry : sortBenchMarkMaterialByLLc.entrySet()) {
                    Set<String> llcMids = entry.getValue();
                    for (String mid : llcMids) {
                        List<Integer> requires = mid2Requires.get(mid);
                        if (requires != null) {
                            for (Integer idx : requires) {
                                RequireRowData requireData = ctx.requireDatas().fetchRow(idx);

                                BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                                        getBenchMarkBalanceSubStruct(requireData, benchMarkBalanceStruct);
                                BenchMarkMaterialStruct.Node requireNode = getRequireNode(requireData, benchMarkBalanceSubStruct);
                                if (requireNode != null) {
                                    String repalceKey = benchMarkBalanceSubStruct.
                                            getmBenchMarkMaterialStruct().getReplaceKey();
                                    Set<Integer> subReplacePrioritySet = new HashSet<>(2);
                                    subReplacePrioritySet.add(requireNode.getPriority());
                                    List<Integer> levelFirstIdxs = new ArrayList<>(1);
                                    levelFirstIdxs.add(idx);
                                    benchRequireBalanceByPriority(levelFirstIdxs, benchMarkBalanceSubStruct, prioritys, mrpCalQty4SupplyOrg,
                                            requireNode.getPriority(), subReplacePrioritySet, repalceKey, material2requires, false);
                                } else {
                                    singleRequireBalance(requireData, idx, prioritys, mrpCalQty4SupplyOrg);
                                    normalRequires.add(idx);
                                }
                            }

                        }
                    }
                }
                if (!normalRequires.isEmpty()) {
                    for (List<Integer> requires : requireList) {
                        requires.removeIf(normalRequires::contains);
                    }
                }
            }
        }
    }

    private Map<String, List<Integer>> groupRequireByMaterial(List<List<Integer>> requireList,
                                                              Set<String> priorityMaterials) {
        Map<String, List<Integer>> mid2Requires = new HashMap<>(priorityMaterials.size());
        for (List<Integer> requires : requireList) {
            for (Integer idx : requires) {
                RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
                String mid = MRPUtil.convert(requireRowData.
                        getValue(DefaultField.RequireField.MATERIAL.getName()), "");
                if (priorityMaterials.contains(mid)) {
                    BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                            getBenchMarkBalanceSubStruct(requireRowData, benchMarkBalanceStruct);
                    BenchMarkMaterialStruct.Node requireNode = getRequireNode(requireRowData, benchMarkBalanceSubStruct);
                    if (requireNode != null) {
                        List<Integer> levelFirstIdxs = getLevelFirstIdxs(requireRowData, idx);
                        for (Integer i : levelFirstIdxs) {
                            RequireRowData rowData = ctx.requireDatas().fetchRow(i);

                            String levelMid = MRPUtil.convert(rowData.
                                    getValue(DefaultField.RequireField.MATERIAL.getName()), "");
                            if (priorityMaterials.contains(levelMid)) {
                                List<Integer> list = mid2Requires.computeIfAbsent(levelMid, k -> new ArrayList<>(7));
                                list.add(i);
                            }
                        }
                    } else {
                        List<Integer> list = mid2Requires.computeIfAbsent(mid, k -> new ArrayList<>(7));
                        list.add(idx);
                    }
                }
            }
        }
        return mid2Requires;
    }

    @Override
    protected void afterReplaceRequireBalance(MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg) {
        // 平衡前面暂未计算的依赖需求
        normalRequireAfterCalc(noCalcDenpendRequires, mrpCalQty4SupplyOrg, true, false);

    }

    private RequirePriorityComparatorByIdx getRequirePriorityComparatorByIdx() {
        PriorityCalculationHelper.PriorityComparator priorityComparator = null;
        if (isRecalcRequirePriority()) {
            priorityComparator = new PriorityCalculationHelper.PriorityComparator(masks, ruleList);
        }
        return new RequirePriorityComparatorByIdx(ctx, priorityComparator, requireDim);
    }

    private void normalRequireAfterCalc(Map<String, List<Integer>> material2requires,
                                        MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg,
                                        boolean lastBalance, boolean isMarkCancel) {
        int[] prioritys = ctx.getSupplyPrioritys();
        prioritys = getPrioritys(prioritys);
        RequirePriorityComparatorByIdx requirePriorityComparatorByIdx = getRequirePriorityComparatorByIdx();
        if (!material2requires.isEmpty()) {
            for (Map.Entry<Integer, Set<String>> entry : sortBenchMarkMaterialByLLc.entrySet()) {
                List<Integer> llcRIdxs = new ArrayList<>(2);
                for (String mid : entry.getValue()) {
                    Map<String, List<Integer>> addAdjustRequires =
                            adjustDependRequire(material2requires.get(mid), lastBalance, isMarkCancel);
                    fillAdjustDependRequire(addAdjustRequires, requirePriorityComparatorByIdx, material2requires);

                    List<Integer> rIdxs = material2requires.get(mid);
                    if (rIdxs != null) {
                        llcRIdxs.addAll(rIdxs);
                    }
                }
                llcRIdxs.sort(requirePriorityComparatorByIdx);
                for (Integer idx : llcRIdxs) {
                    RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
                    normalSingleRequireBalance(requireRowData, requireRowData.getRowIdx(), prioritys,
                            mrpCalQty4SupplyOrg, material2requires, lastBalance);
                }

                if (lastBalance) { // 去中央仓平衡
                    centerWarehouseMatch();
                }
            }
        }
        material2requires.clear();
    }

    protected void normalSingleRequireBalance(RequireRowData requireData, int idx, int[] prioritys,
                                              MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg,
                                              Map<String, List<Integer>> material2requires, boolean lastBalance) {

        BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                getBenchMarkBalanceSubStruct(requireData, normalBenchMarkBalanceStruct);
        BenchMarkMaterialStruct.Node requireNode = getRequireNode(requireData, benchMarkBalanceSubStruct);

        sortRequireByPriority(idx);
        if (requireNode != null) {
            if (requireNode.isCalculated()) {
                return;
            }
            String replaceRequireKey = requireData.
                    getString(RequireField.__REPLACE_REQUIRE_KEY__.getName());
            ReplaceStruct replaceStruct = getReplaceStructByReplaceRequireKey(replaceRequireKey);
            if (replaceStruct != null) {

                if (requireData.getValue(RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName()) == null) {
                    return;
                } else if (replaceStruct.isBenchMarkReplace() || replaceStruct.isVirReplace()) {

                    List<ReplaceMaterialStruct> replaceMaterialStructList = sortReplaceStructList(replaceStruct);

                    List<BenchMarkMaterialStruct.Node> nodeList = new ArrayList<>(replaceMaterialStructList.size());
                    for (ReplaceMaterialStruct struct : replaceMaterialStructList) {
                        if (struct.getRequireRowData() != null && struct.getRequireRowData().getRowIdx() >= 0) {
                            BenchMarkMaterialStruct.Node node = benchMarkBalanceSubStruct.getNodeByRequire(struct.getRequireRowData().getRowIdx());
                            if (node != null) {
                                nodeList.add(node);
                            }
                        }
                    }

                    Map<String, List<Integer>> replace2BenchRequires = new HashMap<>(2);
                    Map<String, Integer> rep2Maxlevel = new HashMap<>(2);
                    for (BenchMarkMaterialStruct.Node rNode : nodeList) {
                        Queue<BenchMarkMaterialStruct.Node> nodeQueue = new LinkedList<>(rNode.getAllChildren());
                        while (!nodeQueue.isEmpty()) {
                            BenchMarkMaterialStruct.Node node = nodeQueue.poll();
                            node.setBenchMarkLink(false);
                            nodeQueue.addAll(node.getAllChildren());
                        }
                        RequireRowData rowData = ctx.requireDatas().fetchRow(rNode.getRequireIdx());
                        markChildBenchLink(rNode, rowData, replace2BenchRequires, rep2Maxlevel);
                    }

                    childBenchRequireBalance(benchMarkBalanceSubStruct, replace2BenchRequires,
                            rep2Maxlevel, prioritys, mrpCalQty4SupplyOrg,
                            material2requires, lastBalance);
                } else { // 非多级、非虚拟替代
                    requireNode.setCalculated(true);
                    super.singleRequireBalance(requireData, idx, prioritys, mrpCalQty4SupplyOrg);
                }

            } else { // 无替代
                requireNode.setCalculated(true);
                ctx.putLocalParam(LocalParamField.__IS_BENCH_MARK_NORMAL_MATCH__.name(), "1");
                super.singleRequireBalance(requireData, idx, prioritys, mrpCalQty4SupplyOrg);
                ctx.putLocalParam(LocalParamField.__IS_BENCH_MARK_NORMAL_MATCH__.name(), "0");
            }
        } else {
            List<MRPRequireAdjustStep.SplitActionInfo> splitActionInfos = getSplitActionInfos(requireData);

            if (splitActionInfos != null && !lastBalance) { // 延迟调整依赖需求

                noCalcDenpendRequires.computeIfAbsent(MRPUtil.convert(
                        requireData.getValue(RequireField.MATERIAL.getName()), ""), k -> new ArrayList<>(2))
                        .add(idx);
            } else {

                String exe = String.valueOf((Object) requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()));
                if (!MRPUtil.hasException(exe)) {
                    logger.warn(String.format("mrprunner-benchmarkreplace-normalSingleRequireBalance row: %s", requireData));
                }
                super.singleRequireBalance(requireData, idx, prioritys, mrpCalQty4SupplyOrg);
            }
        }
    }

    @Override
    protected void singleRequireBalance(RequireRowData requireData, int idx, int[] prioritys,
                                        MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg) {
        singleRequireBalance(requireData, idx, prioritys, mrpCalQty4SupplyOrg, material2requires, false,false);
    }

    protected void singleRequireBalance(RequireRowData requireData, int idx, int[] prioritys,
                                        MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg,
                                        Map<String, List<Integer>> material2requires,
                                        boolean containAllRequire, boolean lastBalance) {
        BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                getBenchMarkBalanceSubStruct(requireData, benchMarkBalanceStruct);
        if (containAllRequire && benchMarkBalanceSubStruct == null) {
            benchMarkBalanceSubStruct =
                    getBenchMarkBalanceSubStruct(requireData, normalBenchMarkBalanceStruct);
        }
        BenchMarkMaterialStruct.Node requireNode = getRequireNode(requireData, benchMarkBalanceSubStruct);
        if (requireNode != null) {

            List<Integer> levelFirstIdxs = getLevelFirstIdxs(requireData, idx);

            List<Integer> subReplacePriority = getSubReplacePriority(requireData);
            Set<Integer> subReplacePrioritySet = new HashSet<>(subReplacePriority);
            String repalceKey = benchMarkBalanceSubStruct.getmBenchMarkMaterialStruct().getReplaceKey();
            if (requireNode.isChildBenchMarkLink() && requireNode.getChildReplaceKey() != null) {// 当前节点是多级多替代依赖的子节点，使用多级多替代的替代类型
                repalceKey = requireNode.getChildReplaceKey();
            }

            for (Integer priority : subReplacePriority) {
                // 按替代优先级逐个计算
                benchRequireBalanceByPriority(levelFirstIdxs, benchMarkBalanceSubStruct, prioritys, mrpCalQty4SupplyOrg,
                        priority, subReplacePrioritySet, repalceKey,
                        material2requires, lastBalance);
            }

            benchRequireBalanceByPriority(levelFirstIdxs, benchMarkBalanceSubStruct, prioritys, mrpCalQty4SupplyOrg,
                    -1, subReplacePrioritySet, repalceKey, material2requires,
                    lastBalance);

        } else {
            String material = String.valueOf((Object)
                    requireData.getValue(RequireField.MATERIAL.getName()));
            List<Integer> index = material2requires.computeIfAbsent(material, k -> new ArrayList<>()
            );
            index.add(idx);
        }
    }

    private List<Integer> getLevelFirstIdxs(RequireRowData requireData, int idx) {
        String nextIdxStr = MRPUtil.convert(requireData.getValue(RequireField.__BENCHMARK_CHILD_REQUIRE_KEY__.getName()), "");// 同级多替代，按编号
        List<Integer> levelFirstIdxs = new ArrayList<>(3);
        levelFirstIdxs.add(idx);
        for (String i : nextIdxStr.split("\u0001")) {
            if (NumberUtils.isNumber(i)) {
                levelFirstIdxs.add(Integer.parseInt(i));
            }
        }
        return levelFirstIdxs;
    }

    private List<Integer> getSubReplacePriority(RequireRowData requireData) {
        List<Integer> subReplacePriority = new ArrayList<>(2);
        String replaceRequireKey =
                requireData.getString(RequireField.__REPLACE_REQUIRE_KEY__.getName());
        ReplaceStruct replaceStruct = getReplaceStructByReplaceRequireKey(replaceRequireKey);
        if (replaceStruct != null) {
            if (ReplaceMethod.SUBSTITUTE.getValue().equals(
                    replaceStruct.getMainReplaceM().getReplaceMethod())) {
                subReplacePriority.add(replaceStruct.getMainReplaceM().getPriority());
            }
            for (ReplaceMaterialStruct struct : replaceStruct.getReplaceMs()) {
                if (ReplaceMethod.SUBSTITUTE.getValue().equals(
                        struct.getReplaceMethod())) {
                    subReplacePriority.add(struct.getPriority());
                }
            }
        }
        return subReplacePriority;
    }

    private void benchRequireBalanceByPriority(List<Integer> levelFirstIdxs,
                                               BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct,
                                               int[] prioritys, MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg,
                                               int priority, Set<Integer> subReplacePriority,
                                               String repalceKey, Map<String, List<Integer>> material2requires,
                                               boolean lastBalance) {
        boolean isSubCalc = subReplacePriority.contains(priority);
        ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct subStruct =
                replaceDataBalanceStruct.getSubStruct(repalceKey);

        boolean isBenchOldMaterial = subStruct != null && isSubCalc &&
                isNotLastReplaceRequire(subStruct.getReplaceStruct(), priority);
        boolean isFirstCalcNoReplaceRequire = isBenchOldMaterial && isFirstCalcNoReplaceRequireImpl();

        for (Integer idx : levelFirstIdxs) {
            benchRequireBalanceByIdx(idx, benchMarkBalanceSubStruct, prioritys,
                    mrpCalQty4SupplyOrg, priority, subReplacePriority, isFirstCalcNoReplaceRequire,
                    true, isBenchOldMaterial, material2requires,
                    lastBalance);
        }

        if (levelFirstIdxs.size() > 1) {

            for (int i = 1; i < levelFirstIdxs.size(); i++) {// 从第2个开始，按非多替代链接的节点计算
                Integer idx = levelFirstIdxs.get(i);
                benchRequireBalanceByIdx(idx, benchMarkBalanceSubStruct, prioritys,
                        mrpCalQty4SupplyOrg, priority, subReplacePriority, false, false, false,
                        material2requires, lastBalance);
            }

            ctx.putLocalParam(LocalParamField.NO_BENCH_NETDEMAND_QTYS.name(), null);
        }
    }


    private boolean isNotLastReplaceRequire(ReplaceStruct replaceStruct, int priority) {
        if (replaceStruct != null) {

            List<ReplaceMaterialStruct> replaceMaterialStructs = sortReplaceStructList(replaceStruct);
            for (int i = 0; i < replaceMaterialStructs.size() - 1; ++i) {// 最后一个替代不考虑
                ReplaceMaterialStruct struct = replaceMaterialStructs.get(i);
                if (priority == struct.getPriority()) {
                    return !isRealByQtySub(struct.getRequireRowData());
                }
            }
        }
        return false;
    }


    private void benchRequireBalanceByIdx(Integer idx,
                                          BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct,
                                          int[] prioritys, MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg,
                                          int priority, Set<Integer> subReplacePriority,
                                          boolean isFirstCalcNoReplaceRequire, boolean isBenchLink,
                                          boolean isBenchOldMaterial,
                                          Map<String, List<Integer>> material2requires,
                                          boolean lastBalance) {
        boolean isSubCalc = subReplacePriority.contains(priority);
        List<Integer> replaceRequires = new ArrayList<>(4);
        RequireRowData requireData = ctx.requireDatas().fetchRow(idx);
        BenchMarkMaterialStruct.Node node = benchMarkBalanceSubStruct.getNodeByRequire(idx);
        if (!checkNodeByReplacePriority(isSubCalc, priority,
                subReplacePriority, node, isBenchLink)) {
            replaceRequires.add(idx);
        }
        String idxStr = MRPUtil.convert(requireData.getValue(
                RequireField.__BENCHMARK_SUB_REQUIRE_KEY__.getName()), "");
        for (String i : idxStr.split("\u0001")) {
            if (NumberUtils.isNumber(i)) {
                int ridx = Integer.parseInt(i);
                if (!isSubReplaceRequire(ridx)) {
                    BenchMarkMaterialStruct.Node childNode = benchMarkBalanceSubStruct.getNodeByRequire(ridx);
                    if (!checkNodeByReplacePriority(isSubCalc, priority,
                            subReplacePriority, childNode, isBenchLink)) {
                        replaceRequires.add(ridx);
                    }
                }
            }
        }

        if (!replaceRequires.isEmpty()) {

            if (!isBenchLink) {
                Map<String, Integer> rep2Maxlevel = new HashMap<>(2);
                Map<String, List<Integer>> replace2BenchRequires = initChildBenchRequire(replaceRequires, benchMarkBalanceSubStruct, rep2Maxlevel);

                childBenchRequireBalance(benchMarkBalanceSubStruct, replace2BenchRequires,
                        rep2Maxlevel, prioritys, mrpCalQty4SupplyOrg,
                        material2requires, lastBalance);
            }

            markRequireCalculated(benchMarkBalanceSubStruct, replaceRequires);
            if (isBenchLink && isBenchOldMaterial) {
                markBenchOldMaterial(replaceRequires);
            }

            beforeBenchRequireBalance(replaceRequires,
                    prioritys, mrpCalQty4SupplyOrg, isFirstCalcNoReplaceRequire, material2requires,
                    lastBalance);

            createReplaceSubRequireBySupplyNet(mrpCalQty4SupplyOrg, replaceRequires);
            singleMixReplaceRequireBalance(prioritys, replaceRequires);
        }
    }

    private void childBenchRequireBalance(
            BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct,
            Map<String, List<Integer>> replace2BenchRequires, Map<String, Integer> rep2Maxlevel,
            int[] prioritys, MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg,
            Map<String, List<Integer>> material2requires,
            boolean lastBalance) {
        for (Map.Entry<String, List<Integer>> entry : replace2BenchRequires.entrySet()) {
            Integer maxLevel = rep2Maxlevel.getOrDefault(entry.getKey(), -1);
            StringBuilder sb = new StringBuilder();
            StringBuilder childSb = new StringBuilder();
            int benchFirst = -1;
            List<Integer> rList = new ArrayList<>(entry.getValue());
            Queue<List<Integer>> queue = new LinkedList<>();
            queue.add(rList);
            while (!queue.isEmpty()) {
                rList = queue.poll();
                sb.setLength(0);
                if (rList.isEmpty()) {
                    continue;
                }
                List<Integer> childList = new ArrayList<>(2);
                Integer first = rList.get(0);
                BenchMarkMaterialStruct.Node firstNode = benchMarkBalanceSubStruct.getNodeByRequire(first);
                if (firstNode == null || firstNode.getLevel() > maxLevel) {
                    break;
                }
                addAllChildRequires(firstNode, childList);
                if (benchFirst < 0) {
                    benchFirst = first;
                } else {
                    if (childSb.length() > 0) {
                        childSb.append('\u0001');
                    }
                    childSb.append(first);
                }
                for (int i = 1; i < rList.size(); ++i) {
                    if (sb.length() > 0) {
                        sb.append('\u0001');
                    }
                    Integer rIdx = rList.get(i);
                    sb.append(rIdx);
                    BenchMarkMaterialStruct.Node rNode = benchMarkBalanceSubStruct.getNodeByRequire(rIdx);
                    addAllChildRequires(rNode, childList);
                }
                ctx.requireDatas().updateValue(
                        RequireField.__BENCHMARK_SUB_REQUIRE_KEY__.getName(),
                        first, sb.toString());
                queue.add(childList);
            }
            if (benchFirst >= 0) {
                ctx.requireDatas().updateValue(
                        RequireField.__BENCHMARK_CHILD_REQUIRE_KEY__.getName(),
                        benchFirst, childSb.toString());
                singleRequireBalance(ctx.requireDatas().fetchRow(benchFirst), benchFirst, prioritys,
                        mrpCalQty4SupplyOrg, material2requires, true,
                        lastBalance);
            }
        }
    }

    private void addAllChildRequires(BenchMarkMaterialStruct.Node node, List<Integer> childList) {
        if (node != null) {
            for (BenchMarkMaterialStruct.Node c : node.getAllChildren()) {
                if (c.getRequireIdx() >= 0) {
                    childList.add(c.getRequireIdx());
                }
            }
        }
    }

    public static class ChildBenchMarkNodeWriteBack implements MRPBenchMarkCalcUtil.IBenchMarkNodeWriteBack {

        private final String repKey;
        private final Integer priority;

        public ChildBenchMarkNodeWriteBack(String repKey, Integer priority) {
            this.repKey = repKey;
            this.priority = priority;
        }

        @Override
        public void writeBackNode(BenchMarkMaterialStruct.Node c) {
            c.setBenchMarkLink(true);
            c.setChildBenchMarkLink(true);
            c.setChildPriority(priority);
            c.setChildReplaceKey(repKey);
        }
    }

    private Map<String, List<Integer>> initChildBenchRequire(List<Integer> replaceRequires,
                                                             BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct,
                                                             Map<String, Integer> rep2Maxlevel) {
        Map<String, List<Integer>> replace2BenchRequires = new LinkedHashMap<>(2);
        Iterator<Integer> ites = replaceRequires.listIterator();
        while (ites.hasNext()) {
            Integer rIdx = ites.next();
            RequireRowData rowData = ctx.requireDatas().fetchRow(rIdx);
            String repKey = rowData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
            ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct =
                    replaceDataBalanceStruct.getSubStruct(repKey);
            BenchMarkMaterialStruct.Node rNode = benchMarkBalanceSubStruct.getNodeByRequire(rIdx);
            if (replaceDataBalanceSubStruct != null && rNode != null) {
                ReplaceStruct replaceStruct = replaceDataBalanceSubStruct.getReplaceStruct();
                if ((replaceStruct.isBenchMarkReplace() || replaceStruct.isVirReplace())) {
                    markChildBenchLink(rNode, rowData, replace2BenchRequires, rep2Maxlevel);
                    ites.remove(); //标记为子节点多替代后移除
                }
            }
        }
        return replace2BenchRequires;
    }

    private void markChildBenchLink(BenchMarkMaterialStruct.Node rNode, RequireRowData rowData,
                                    Map<String, List<Integer>> replace2BenchRequires,
                                    Map<String, Integer> rep2Maxlevel) {
        String repKey = rowData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        Integer priority = MRPUtil.convert(rowData.getValue(RequireField.REPLACEPRIORITY.getName()), 0);


        ChildBenchMarkNodeWriteBack childBenchMarkNodeWriteBack = new ChildBenchMarkNodeWriteBack(repKey, priority);

        Map<Long, Set<String>> org2benchMark = mrpmDependentReqStep.getOrgBenchMarkByRequire(rowData);


        Long requireOrgId = MRPUtil.convert(rowData.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
        rowData.update(RequireField.__BENCH_TYPE__.getName(), BenchType.BENCH_REPLACE_MATERIAL.getValue());

        List<BenchMarkMaterialStruct.Node> benchMarkNodes = MRPBenchMarkCalcUtil.findBenchMarkNodeByMaterial(ctx,
                org2benchMark, requireOrgId, rNode, calcMaterials);
        int maxLevele = MRPBenchMarkCalcUtil.rewriteBenchMarkLink(ctx, mrpmDependentReqStep, benchMarkNodes,
                calcMaterials, rNode, childBenchMarkNodeWriteBack);

        List<Integer> rList = replace2BenchRequires.computeIfAbsent(repKey, k -> new ArrayList<>(2));
        rList.add(rNode.getRequireIdx());
        Integer max = rep2Maxlevel.getOrDefault(repKey, -1);
        max = Math.max(max, maxLevele);
        rep2Maxlevel.put(repKey, max);
    }

    private void markRequireCalculated(BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct, List<Integer> replaceRequires) {
        for (Integer idx : replaceRequires) {
            BenchMarkMaterialStruct.Node childNode = benchMarkBalanceSubStruct.getNodeByRequire(idx);
            if (childNode != null) {
                childNode.setCalculated(true);
            }
        }
    }

    private void markBenchOldMaterial(List<Integer> replaceRequires) {
        for (Integer idx : replaceRequires) {
            ctx.requireDatas().updateValue(RequireField.__BENCH_OLD_MATERIAL__.getName(), idx, true);
        }
    }


    private void beforeBenchRequireBalance(List<Integer> replaceRequires,
                                           int[] prioritys,
                                           MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg,
                                           boolean isFirstCalcNoReplaceRequire,
                                           Map<String, List<Integer>> material2requires,
                                           boolean lastBalance) {
        RequirePriorityComparator requirePriorityComparator = new RequirePriorityComparator(ctx);
        RequirePriorityComparatorByIdx requirePriorityComparatorByIdx = getRequirePriorityComparatorByIdx();

        PriorityCalculationHelper.PriorityComparator priorityComparator = requirePriorityComparatorByIdx.getPriorityComparator();
        for (Integer repIdx : replaceRequires) {
            RequireRowData require1 = ctx.requireDatas().fetchRow(repIdx);

            String material = String.valueOf((Object) require1.getValue(RequireField.MATERIAL.getName()));
            Map<String, List<Integer>> addAdjustRequires =
                    adjustDependRequire(material2requires.get(material));
            fillAdjustDependRequire(addAdjustRequires, requirePriorityComparatorByIdx, material2requires);

            List<Integer> requireIndex = material2requires.get(material);
            if (requireIndex != null) {
                List<Integer> newRequireIdxs = new ArrayList<>(requireIndex);
                Set<Integer> removeIdxs = new HashSet<>(2);
                for (Integer idx : newRequireIdxs) {
                    if (repIdx.equals(idx)) {
                        continue;
                    }
                    RequireRowData require2 = ctx.requireDatas().fetchRow(idx);
                    if ((isFirstCalcNoReplaceRequire &&
                            require2.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName()) == null) ||
                            compareRequire(require1, require2, requirePriorityComparator, priorityComparator) > 0) {
                        BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                                getBenchMarkBalanceSubStruct(require2, normalBenchMarkBalanceStruct);
                        BenchMarkMaterialStruct.Node requireNode =
                                getRequireNode(require2, benchMarkBalanceSubStruct);
                        if (requireNode != null) {
                            BenchMarkMaterialStruct.Node parentNode = requireNode.getParent();
                            if (parentNode != null) {
                                // 父依赖需求有异常或尚未平衡时跳过
                                String exe = MRPUtil.convert(ctx.requireDatas().
                                                getValue(RequireField.EXCEPTIONNUMBER.getName(),
                                                        parentNode.getRequireIdx()),
                                        "");
                                if (MRPUtil.hasException(exe) ||
                                        ctx.requireDatas().getValue(DefaultField.RequireField.__BALANCE_CALC_SEQ__.getName(),
                                                parentNode.getRequireIdx()) == null) {
                                    continue;
                                }
                            }

                            removeIdxs.add(idx);
                            normalSingleRequireBalance(require2, idx, prioritys, mrpCalQty4SupplyOrg, material2requires, lastBalance);
                        }
                    }
                }
                requireIndex.removeIf(removeIdxs::contains);
            }


            // 记录使用原物料的需求
            if (isFirstCalcNoReplaceRequire && isBenchReCalc) {
                IntBitSet addOldMaterial = benchOldMaterialRequires.computeIfAbsent(
                        MRPSupplyOptService.getRequireKeyByOrg(require1),
                        k -> BitSetFactory.createIntBitSet()
                );
                addOldMaterial.set(repIdx);

            }
        }
    }


    @Override
    protected void beforeSingleSubReplaceBalance(int[] prioritys, MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg,
                                                 ReplaceStruct replaceStruct, RequireRowData requireRowData,
                                                 Integer replacePriority) {
        boolean isFirstCalcNoReplaceRequire = isFirstCalcNoReplaceRequireImpl() &&
                isNotLastReplaceRequire(replaceStruct, replacePriority);
        if (isFirstCalcNoReplaceRequire && isBenchReCalc) {
            IntBitSet addOldMaterial = benchOldMaterialRequires.computeIfAbsent(
                    MRPSupplyOptService.getRequireKeyByOrg(requireRowData),
                    k -> BitSetFactory.createIntBitSet()
            );
            addOldMaterial.set(requireRowData.getRowIdx());

            List<Integer> idxs = getAllGrossOrgRequire(requireRowData);
            for (Integer idx : idxs) {
                RequireRowData next = ctx.requireDatas().fetchRow(idx);

                IntBitSet addOldMaterialNext = benchOldMaterialRequires.computeIfAbsent(
                        MRPSupplyOptService.getRequireKeyByOrg(next),
                        k -> BitSetFactory.createIntBitSet()
                );
                addOldMaterialNext.set(idx);
            }
        }

    }


    private int compareRequire(RequireRowData require1, RequireRowData require2,
                               RequirePriorityComparator requirePriorityComparator,
                               PriorityCalculationHelper.PriorityComparator priorityComparator) {
        if (priorityComparator != null) {
            MapWrapper mapWrapper1 = RequirePriorityComparatorByIdx.getMapWrapper(ctx, ruleList, requireDim, require1.getRowIdx());
            MapWrapper mapWrapper2 = RequirePriorityComparatorByIdx.getMapWrapper(ctx, ruleList, requireDim, require2.getRowIdx());
            return priorityComparator.compare(mapWrapper1, mapWrapper2);
        }
        return requirePriorityComparator.compare(require1, require2);
    }

    private void fillAdjustDependRequire(Map<String, List<Integer>> addAdjustRequires, RequirePriorityComparatorByIdx requirePriorityComparatorByIdx,
                                         Map<String, List<Integer>> material2requires) {
        if (!addAdjustRequires.isEmpty()) {
            for (Map.Entry<String, List<Integer>> entry : addAdjustRequires.entrySet()) {
                List<Integer> allRequires = material2requires.computeIfAbsent(entry.getKey(),
                        k -> new ArrayList<>(2));
                allRequires.addAll(entry.getValue());
                allRequires.sort(requirePriorityComparatorByIdx);
                if (isRecalcRequirePriority()) {
                    for (Integer idx : entry.getValue()) {
                        sortRequireByPriority(idx);
                    }
                }
            }
        }
    }

    private Map<String, List<Integer>> adjustDependRequire(List<Integer> requireIndex) {
        return adjustDependRequire(requireIndex, false, false);
    }

    private Map<String, List<Integer>> adjustDependRequire(List<Integer> requireIndex,
                                                           boolean isConsiderCancel, boolean isMarkCancel) {
        Map<String, List<Integer>> addAdjustRequires = new HashMap<>(2);
        if (requireIndex == null) {
            return addAdjustRequires;
        }
        Iterator<Integer> requireIts = requireIndex.listIterator();
        while (requireIts.hasNext()) {
            Integer idx = requireIts.next();

            RequireRowData require2 = ctx.requireDatas().fetchRow(idx);

            BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                    getBenchMarkBalanceSubStruct(require2, normalBenchMarkBalanceStruct);
            BenchMarkMaterialStruct.Node requireNode =
                    getRequireNode(require2, benchMarkBalanceSubStruct);
            List<MRPRequireAdjustStep.SplitActionInfo> splitActionInfos = getSplitActionInfos(require2);
            if (requireNode == null && splitActionInfos != null) { // 需求存在待调整的供需
                MRPBenchMarkCalcUtil.BenchMarkRequireFillParam benchMarkRequireFillParam = new MRPBenchMarkCalcUtil.BenchMarkRequireFillParam(ctx,
                        mrpmDependentReqStep, replaceDataBalanceStruct, benchMarkBalanceStruct,
                        normalBenchMarkBalanceStruct, new HashMap<>(0), true, calcMaterials,
                        new HashSet<>(0));
                // 标记取消时，整单不拆分且未锁定的来源供应登记调整信息
                if (isConsiderCancel && isMarkCancel
                        && !splitActionInfos.isEmpty() && MRPRequireAdjustStep.
                        isSplitNoNeAdjustSupply(ctx)) {
                    Integer spIdx = normalBenchMarkBalanceStruct.getIdxBySrcBill(MRPBenchMarkCalcUtil.getRequireSrcBillId(require2).toString());

                    if (spIdx != null) {
                        RowData supply = ctx.supplyDatas().fetchRow(spIdx);
                        BillSplitStrategy splitStrategy = MRPUtil.getStrategy(ctx, supply, BillSplitStrategy.NONE);
                        boolean isLocked = MRPUtil.convert(supply.getValue(
                                DefaultField.SupplyField.__IS_OCCUPIED__.name()), Boolean.FALSE);
                        if (!isLocked && BillSplitStrategy.WHOLE == splitStrategy &&
                                supply.getValue(SupplyField.ADJUST_SOURCE_BILLNO.getName()) == null) {
                            MRPRequireAdjustStep.registDataAdjustInfo(ctx, adjusts, supply, BillAdjustStrategy.NONE, false);
                        }
                    }
                }

                IntBitSet index = BitSetFactory.createIntBitSet();
                index.set(idx);
                List<RowData> splitRows = new ArrayList<>(1);

                IntBitSet adjustBit = MRPRequireAdjustStep.adjustRequireOnce(ctx, splitRows, index, splitActionInfos);

                if (!splitActionInfos.isEmpty() && adjustBit.get(idx)) { // 需求已调整
                    require2 = ctx.requireDatas().fetchRow(idx);
                    String exe = MRPUtil.convert(require2.getValue(RequireField.EXCEPTIONNUMBER.getName()), "");
                    if (exe.contains("113")) {
                        BenchMarkBalanceStruct.BenchMarkBalanceSubStruct normalSubStruct =
                                MRPBenchMarkCalcUtil.fillNormalBenchMarkRequire(benchMarkRequireFillParam, require2);
                        MRPBenchMarkCalcUtil.fillBenchMarkRequireByBenchMarkStruct(benchMarkRequireFillParam, normalSubStruct, false, true);
                        MRPBenchMarkCalcUtil.addNormalRequireChildNode(ctx, require2, normalSubStruct, addAdjustRequires);
                    } else {
                        if (isConsiderCancel) {
                            markRequireCancelByParentSupplyCancel(require2, idx, isMarkCancel, requireIts);
                        }
                    }

                    int[] newRIdxs = ctx.requireDatas().fill(splitRows.toArray(new RowData[0]));
                    for (int newRIdx : newRIdxs) {
                        RequireRowData splitRequire = ctx.requireDatas().fetchRow(newRIdx);
                        String material = String.valueOf((Object) splitRequire.getValue(RequireField.MATERIAL.getName()));
                        List<Integer> list = addAdjustRequires.computeIfAbsent(material, k -> new ArrayList<>(newRIdxs.length));
                        list.add(newRIdx);

                        BenchMarkBalanceStruct.BenchMarkBalanceSubStruct normalSubStruct =
                                MRPBenchMarkCalcUtil.fillNormalBenchMarkRequire(benchMarkRequireFillParam, splitRequire);
                        MRPBenchMarkCalcUtil.fillBenchMarkRequireByBenchMarkStruct(benchMarkRequireFillParam, normalSubStruct, false, true);
                        MRPBenchMarkCalcUtil.addNormalRequireChildNode(ctx, splitRequire, normalSubStruct, addAdjustRequires);
                    }

                } else if (isConsiderCancel) {
                    markRequireCancelByParentSupplyCancel(require2, idx, isMarkCancel, requireIts);
                }
            }
        }
        return addAdjustRequires;
    }

    private void markRequireCancelByParentSupplyCancel(RequireRowData require2, int idx, boolean isMarkCancel
            , Iterator<Integer> requireIts) {
        if (isMarkCancel) {
            require2.update(RequireField.EXCEPTIONNUMBER.getName(),
                    MRPUtil.appendExceptionNumber(
                            require2.getString(RequireField.EXCEPTIONNUMBER.getName()), "114"));

            require2.update(RequireField.EXCEPTIONMESSAGE.getName(),
                    MRPUtil.appendExceptionMsg(
                            require2.getString(RequireField.EXCEPTIONMESSAGE.getName()), MRPRequireAdjustStep.getCancelTip()));


            // 未调整且未锁定的来源供应登记为作废
            Integer spIdx = normalBenchMarkBalanceStruct.getIdxBySrcBill(MRPBenchMarkCalcUtil.getRequireSrcBillId(require2).toString());
            if (spIdx != null) {
                RowData supply = ctx.supplyDatas().fetchRow(spIdx);
                if (supply.getValue(SupplyField.ADJUST_SOURCE_BILLNO.getName()) == null &&
                        !MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__IS_OCCUPIED__.name()), Boolean.FALSE)) {
                    MRPRequireAdjustStep.registDataAdjustInfo(ctx, adjusts, supply, BillAdjustStrategy.CANCEL, false);
                }
                require2.update(RequireField.ADJUST_SOURCE_BILLNO.getName(),
                        supply.getValue(SupplyField.ADJUST_SOURCE_BILLNO.getName()));
            }
            DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx);
            if (rsMapping != null) {
                if (rsMapping.getSupplys() != null) {
                    for (RowData supply : rsMapping.getSupplys()) {
                        ctx.supplyDatas().unlock(Collections.singleton(supply.getRowIdx()));
                    }
                }
                removeRsMapping(idx, rsMapping);
            }
        } else {

            String m = String.valueOf((Object) require2.getValue(RequireField.MATERIAL.getName()));
            parentCancelDenpendRequires.computeIfAbsent(m, k -> new ArrayList<>(2)).add(idx);
            requireIts.remove();
        }
    }


    private List<MRPRequireAdjustStep.SplitActionInfo> getSplitActionInfos(RequireRowData requireData) {

        boolean isDepend = MRPUtil.convert(requireData.getValue(
                DefaultField.RequireField.ISDEPENDENT.getName()), Boolean.FALSE) &&
                !MRPUtil.convert(requireData.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE);
        if (isDepend) {

            Long billId = MRPBenchMarkCalcUtil.getRequireSrcBillId(requireData);
            return adjusts.get(billId.toString());
        }
        return null;
    }

    private boolean checkNodeByReplacePriority(boolean isSubCalc, int priority,
                                               Set<Integer> subReplacePriority,
                                               BenchMarkMaterialStruct.Node childNode,
                                               boolean isBenchLink) {
        if (childNode == null || isBenchLink != childNode.isBenchMarkLink()) {
            return true;
        } else if (childNode.isCalculated()) {
            return true;
        } else {
            int nodePriority = childNode.isChildBenchMarkLink() ? childNode.getChildPriority() : childNode.getPriority();
            if (isSubCalc && nodePriority != priority) {
                return true;
            }
            if (!isSubCalc && subReplacePriority.contains(nodePriority)) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected void afterReplaceOp() {

        List<DynamicObject> saves = new ArrayList<>(100);
        int[] prioritys = ctx.getSupplyPrioritys();
        prioritys = getPrioritys(prioritys);
        Map<String, Map<String, String>> parentMaterial2PlanOrderEntryCache = new HashMap<>(4);
        RequirePriorityComparatorByIdx requirePriorityComparatorByIdx = getRequirePriorityComparatorByIdx();

        String calcTag = String.format("createBenchMarkReplaceLog.size-%s", benchMarkBalanceStruct.size());
        afterReplaceOpByBenchMarkBalanceStruct(calcTag, benchMarkBalanceStruct,
                prioritys, parentMaterial2PlanOrderEntryCache, saves,
                requirePriorityComparatorByIdx);

        calcTag = String.format("createNormalBenchMarkReplaceLog.size-%s", normalBenchMarkBalanceStruct.size());
        afterReplaceOpByBenchMarkBalanceStruct(calcTag, normalBenchMarkBalanceStruct,
                prioritys, parentMaterial2PlanOrderEntryCache, saves,
                requirePriorityComparatorByIdx);
        putPlanOrderCacheAndSaveReplaceLog(parentMaterial2PlanOrderEntryCache, saves);

        IntBitSet benchRequires = BitSetFactory.createIntBitSet();
        if (isBenchReCalc) {

            benchRequires.or(getAllReplaceRequires(benchMarkBalanceStruct));
            benchRequires.or(getAllReplaceRequires(normalBenchMarkBalanceStruct));
        }

        benchMarkBalanceStruct.clear();
        normalBenchMarkBalanceStruct.clear();
        super.afterReplaceOp();

        normalRequireAfterCalc(parentCancelDenpendRequires, mrpCalQty4SupplyOrg, true, true);
        afterReplaceOpByBenchMarkBalanceStruct(calcTag, normalBenchMarkBalanceStruct,
                prioritys, parentMaterial2PlanOrderEntryCache, saves,
                requirePriorityComparatorByIdx);
        putPlanOrderCacheAndSaveReplaceLog(parentMaterial2PlanOrderEntryCache, saves);

        if (isBenchReCalc) {

            benchRequires.or(getAllReplaceRequires(normalBenchMarkBalanceStruct));

        }
        normalBenchMarkBalanceStruct.clear();

        boolean isNeedReCalc = !isBenchReCalc ? false :
                (!benchOldMaterialRequires.isEmpty() && isNeedReCalc(benchRequires));
        ctx.putLocalParam(LocalParamField.IS_RE_CALC_BALANCE.name(), isNeedReCalc);

        if (isNeedReCalc) {
            adjusts.clear();
            allParentMaterial2PlanOrderEntryCache.clear();

            allReplaceLogs.clear();
        } else {
            if (isBenchReCalc) {

                if (!allParentMaterial2PlanOrderEntryCache.isEmpty() || !allReplaceLogs.isEmpty()) {
                    super.putPlanOrderCacheAndSaveReplaceLog(allParentMaterial2PlanOrderEntryCache, allReplaceLogs);
                }
                super.saveCollaborates();
            }

            MRPRequireAdjustStep.flushAdjustInfos(ctx, adjusts);

            if (priorityTreeSet != null && !priorityTreeSet.isEmpty()) {
                int priority = priorityTreeSet.size();
                for (MapWrapper mapWrapper : priorityTreeSet) {
                    DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(mapWrapper.getRow());
                    if (rsMapping != null) {
                        rsMapping.getRequire().update(RequireField.__PRIORITY_LEVEL__.getName(), priority);
                        ctx.requireDatas().updateValue(RequireField.__PRIORITY_LEVEL__.getName(), mapWrapper.getRow(), priority--);
                    }
                }
            }
        }
    }


    private boolean isNeedReCalc(IntBitSet benchRequires) {

        List<DataBalanceTable.RSMapping> allList = ctx.calcBalanceDetails().getUnVisitedMappings();

        Map<String, BigDecimal> remainNetDemandQtys = new HashMap<>(benchOldMaterialRequires.size());
        // 先求出同组其他无替代需求的剩余净需求
        for (DataBalanceTable.RSMapping rsMapping : allList) {
            RequireRowData requireRowData = rsMapping.getRequire();
            String keyByDemandGroup = MRPSupplyOptService.getRequireKeyByOrg(requireRowData);

            IntBitSet oldMaterialRequires = benchOldMaterialRequires.get(keyByDemandGroup);
            if (oldMaterialRequires != null) {
                BigDecimal rQty = DataBalanceUtil.calcNetDemand(rsMapping);
                boolean isNoReplaceRequire = requireRowData.
                        getString(RequireField.__REPLACE_REQUIRE_KEY__.getName()) == null;
                if (!benchRequires.get(requireRowData.getRowIdx()) &&
                        !oldMaterialRequires.get(requireRowData.getRowIdx()) &&
                        isNoReplaceRequire &&
                        rQty.compareTo(BigDecimal.ZERO) > 0 &&
                        !MRPUtil.hasException(
                                MRPUtil.convert(requireRowData.getValue(RequireField.EXCEPTIONNUMBER.getName()), ""))) {
                    BigDecimal allRQty = remainNetDemandQtys.getOrDefault(keyByDemandGroup, BigDecimal.ZERO);
                    allRQty = allRQty.add(rQty);
                    remainNetDemandQtys.put(keyByDemandGroup, allRQty);
                }
            }
        }

        MRPSupplyOptService mrpSupplyOptService = new MRPSupplyOptService(ctx);
        Map<String, BigDecimal> origRemainNetDemandQtys = new HashMap<>(remainNetDemandQtys);

        // 减去原物料需求已占用的可优化供应
        for (Map.Entry<String, IntBitSet> entry : benchOldMaterialRequires.entrySet()) {
            IntBitSet oldMaterialRequires = entry.getValue();
            BigDecimal rQty = remainNetDemandQtys.getOrDefault(entry.getKey(), BigDecimal.ZERO);
            if (rQty.compareTo(BigDecimal.ZERO) > 0) {
                Iterator<Integer> its = oldMaterialRequires.iterator();
                while (its.hasNext()) {

                    Integer idx = its.next();
                    DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx);
                    if (rsMapping != null && rsMapping.getSupplys() != null) {
                        for (RowData supply : rsMapping.getSupplys()) {
                            if (mrpSupplyOptService.isOptSupply(supply)) {
                                BigDecimal sQty = MRPUtil.convert(supply.getValue(
                                        DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                                rQty = rQty.subtract(sQty);
                            }
                        }
                    }
                }
                rQty = rQty.compareTo(BigDecimal.ZERO) > 0 ? rQty : BigDecimal.ZERO;
                remainNetDemandQtys.put(entry.getKey(), rQty);
            }
        }

        // 计算需预留的净需求量
        Map<String, BigDecimal> reserveNetDemandQtys = new HashMap<>(origRemainNetDemandQtys.size());
        for (Map.Entry<String, BigDecimal> entry : origRemainNetDemandQtys.entrySet()) {
            BigDecimal origQty = entry.getValue();
            BigDecimal rQty = remainNetDemandQtys.getOrDefault(entry.getKey(), BigDecimal.ZERO);
            BigDecimal reserveQty = origQty.subtract(rQty);
            if (reserveQty.compareTo(BigDecimal.ZERO) > 0) {

                reserveNetDemandQtys.put(entry.getKey(), reserveQty);
            }
        }


        boolean isLastReCalc = MRPUtil.convert(ctx.getLocalParams(LocalParamField.IS_LAST_RE_CALC_BALANCE.name()), Boolean.FALSE);
        boolean isNeedReCalc = !reserveNetDemandQtys.isEmpty();
        if (isNeedReCalc && isLastReCalc) {
            isNeedReCalc = false;
            logger.warn(String.format("mrprunner-benchmarkreplace-isLastReCalc benchMarkGroupNo: %s,reserveNetDemandQtys: %s",
                    ctx.getLocalParams(LocalParamField.BENCH_MARK_GROUPNO.name()), JSON.toJSONString(reserveNetDemandQtys)));
        }

        Map<String, BigDecimal> preReserveNetDemandQtys =
                ctx.getBenchReserveNetDemandQtys();
        if (isNeedReCalc && preReserveNetDemandQtys != null) {

            for (Map.Entry<String, BigDecimal> entry : preReserveNetDemandQtys.entrySet()) {
                BigDecimal preQty = entry.getValue();
                BigDecimal curQty = reserveNetDemandQtys.getOrDefault(entry.getKey(), BigDecimal.ZERO);
                curQty = curQty.add(preQty);
                reserveNetDemandQtys.put(entry.getKey(), curQty);
            }
        }
        ctx.setBenchReserveNetDemandQtys(reserveNetDemandQtys);
        return isNeedReCalc;
    }

    private IntBitSet getAllReplaceRequires(BenchMarkBalanceStruct benchMarkBalanceStruct) {
        IntBitSet benchRequires = BitSetFactory.createIntBitSet();
        for (BenchMarkBalanceStruct.BenchMarkBalanceSubStruct balanceSubStruct : benchMarkBalanceStruct.getAllBenchMarkBalanceSubStruct()) {
            if (balanceSubStruct.getmBenchMarkMaterialStruct().getReplaceId() > 0L &&
                    balanceSubStruct.getmBenchMarkMaterialStruct().isBenchReplace()) { // 如果存在多级多替代
                Set<Integer> allRequires = balanceSubStruct.getAllRequireIdxs();

                for (Integer idx : allRequires) {
                    BenchMarkMaterialStruct.Node node = balanceSubStruct.getNodeByRequire(idx);
                    if (node != null && node.isBenchMarkLink()) {
                        RequireRowData requireData = ctx.requireDatas().fetchRow(idx);

                        List<Integer> nextIdxs = getAllGrossOrgRequire(requireData);
                        benchRequires.set(idx);
                        for (Integer next : nextIdxs) {
                            benchRequires.set(next);
                        }
                    }

                }
            }

        }
        return benchRequires;
    }

    @Override
    protected void putPlanOrderCacheAndSaveReplaceLog(Map<String, Map<String, String>> parentMaterial2PlanOrderEntryCache, List<DynamicObject> saves) {

        if (isBenchReCalc) {

            allParentMaterial2PlanOrderEntryCache.putAll(parentMaterial2PlanOrderEntryCache);
            allReplaceLogs.addAll(saves);
            parentMaterial2PlanOrderEntryCache.clear();
            saves.clear();
        } else {
            super.putPlanOrderCacheAndSaveReplaceLog(parentMaterial2PlanOrderEntryCache, saves);
        }
    }

    @Override
    protected void saveDynamicObj(List<DynamicObject> saves) {

        if (isBenchReCalc) {

            allReplaceLogs.addAll(saves);
            saves.clear();
        } else {
            super.saveDynamicObj(saves);
        }
    }

    @Override
    protected void saveCollaborates() {
        if (isBenchReCalc) {

        } else {
            super.saveCollaborates();
        }
    }

    private void afterReplaceOpByBenchMarkBalanceStruct(String calcTag,
                                                        BenchMarkBalanceStruct benchMarkBalanceStruct,
                                                        int[] prioritys,
                                                        Map<String, Map<String, String>> parentMaterial2PlanOrderEntryCache,
                                                        List<DynamicObject> saves,
                                                        RequirePriorityComparatorByIdx requirePriorityComparatorByIdx) {

        try (TraceSpan ts = Tracer.create("MRPMDataBalanceByBenchMarkReplaceStep.afterReplaceOp." + calcTag, calcTag)) {
            for (BenchMarkBalanceStruct.BenchMarkBalanceSubStruct balanceSubStruct :
                    benchMarkBalanceStruct.getAllBenchMarkBalanceSubStruct(requirePriorityComparatorByIdx)) {


                afterDoHandleBenchMarkReplaceNode(balanceSubStruct, saves,
                        parentMaterial2PlanOrderEntryCache, mrpCalQty4SupplyOrg, prioritys);


            }
        }
    }

    private void afterDoHandleBenchMarkReplaceNode(BenchMarkBalanceStruct.BenchMarkBalanceSubStruct balanceSubStruct,
                                                   List<DynamicObject> saves,
                                                   Map<String, Map<String, String>> parentMaterial2PlanOrderEntryCache,
                                                   MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg, int[] prioritys) {

        BenchMarkMaterialStruct mBenchMarkMaterialStruct = balanceSubStruct.getmBenchMarkMaterialStruct();
        List<BenchMarkMaterialStruct> benchMarkMaterialStructList = new ArrayList<>(balanceSubStruct.
                getBenchMarkMaterialStructList().size() + 1);
        benchMarkMaterialStructList.add(mBenchMarkMaterialStruct);
        benchMarkMaterialStructList.addAll(balanceSubStruct.getBenchMarkMaterialStructList());

        ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct subStruct =
                replaceDataBalanceStruct.removeSubStruct(mBenchMarkMaterialStruct.getReplaceKey());
        Map<String, BigDecimal> replaceKey2netDemandQty = new LinkedHashMap<>();

        List<ReplaceMaterialStruct> replaceMList = new ArrayList<>(0);
        if (subStruct != null) {
            ReplaceStruct replaceStruct = subStruct.getReplaceStruct();
            replaceMList = sortReplaceStructList(replaceStruct);
            BigDecimal netDemandQty = balanceSubStruct.getQty();


            if (balanceSubStruct.isHavRelyRequireOccupyQty(
                    mBenchMarkMaterialStruct.getReplaceKey())) {
                handleReplaceNetDemandByChildBenchLink(
                        balanceSubStruct, subStruct, replaceMList, replaceKey2netDemandQty,
                        mBenchMarkMaterialStruct.getReplaceKey(), netDemandQty);
            } else {
                handleReplaceNetDemand(netDemandQty, subStruct, replaceMList, replaceKey2netDemandQty);
            }
        } else {
            if (balanceSubStruct.getQty().compareTo(BigDecimal.ZERO) > 0) {
                RequireRowData require = ctx.requireDatas().fetchRow(mBenchMarkMaterialStruct.getRequireNode().getRequireIdx());
                replaceKey2netDemandQty.put(ReplaceUtil.getReplaceKey(ctx, require), balanceSubStruct.getQty());
            }
        }

        Set<Integer> innerIdxs = new HashSet<>(2);
        afterDoHandleBenchMarkNode(benchMarkMaterialStructList, innerIdxs, balanceSubStruct, subStruct, replaceKey2netDemandQty);

        if (subStruct != null) { // 整合分录后重新生成替代，记录替代平衡记录
            List<Integer> netDemandIdxs = new ArrayList<>(2);

            List<RequireRowData> newChildren = new ArrayList<>(2);
            handleReplaceRsMapping(netDemandIdxs, newChildren, subStruct,
                    replaceMList, replaceKey2netDemandQty);

            createReplaceLogAndRestorePlanOrder(subStruct, newChildren,
                    saves, parentMaterial2PlanOrderEntryCache);

            replaceLastMatch(netDemandIdxs);
        } else {

            for (Integer idx : innerIdxs) {
                RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
                String replaceKey = ReplaceUtil.getReplaceKey(ctx, requireRowData);
                BigDecimal netDemandQty = replaceKey2netDemandQty.getOrDefault(replaceKey, BigDecimal.ZERO);
                DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx);
                if (rsMapping != null) {
                    rsMapping.getRequire().update(RequireField.QTY.getName(), netDemandQty);
                    rsMapping.getRequire().update(RequireField.__SUPPLY_QTY__.getName(),
                            balanceSubStruct.getOrigQty());
                } else {
                    ctx.requireDatas().updateValue(RequireField.QTY.getName(), idx,
                            balanceSubStruct.getOrigQty());
                    ctx.calcBalanceDetails().addMapping(ctx.requireDatas().fetchRow(idx),
                            new ArrayList<>(0), DataBalanceTable.MatchType.LESS);
                }
            }
        }

        for (Integer innerIdx : innerIdxs) {
            innerRequireAfterDoByIdx(innerIdx, true);
        }

        for (BenchMarkMaterialStruct benchMarkMaterialStruct : benchMarkMaterialStructList) {
            BenchMarkMaterialStruct.Node requireNode = benchMarkMaterialStruct.getRequireNode();
            afterDoHandleBenchMarkChildNode(balanceSubStruct, requireNode, saves,
                    mrpCalQty4SupplyOrg, prioritys);

            for (BenchMarkMaterialStruct.Node node : benchMarkMaterialStruct.getAllSubRequireNode()) {
                afterDoHandleBenchMarkChildNode(balanceSubStruct, node, saves,
                        mrpCalQty4SupplyOrg, prioritys);
            }
        }
    }


    private void afterDoHandleBenchMarkNode(List<BenchMarkMaterialStruct> benchMarkMaterialStructList,
                                            Set<Integer> innerIdxs,
                                            BenchMarkBalanceStruct.BenchMarkBalanceSubStruct balanceSubStruct,
                                            ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct subStruct,
                                            Map<String, BigDecimal> replaceKey2netDemandQty) {
        for (BenchMarkMaterialStruct benchMarkMaterialStruct : benchMarkMaterialStructList) { // 多级多替代循环替代，整合原材料需求占用

            BenchMarkMaterialStruct.Node requireNode = benchMarkMaterialStruct.getRequireNode();
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(requireNode.getRequireIdx());
            String replaceKey = ReplaceUtil.getReplaceKey(ctx, requireRowData);
            innerIdxs.add(requireNode.getRequireIdx());
            for (BenchMarkMaterialStruct.Node subNode : benchMarkMaterialStruct.getAllSubRequireNode()) {
                innerIdxs.add(subNode.getRequireIdx());
            }

            BigDecimal level = getBenchReplaceChildSupplyQty(balanceSubStruct, requireNode);

            BigDecimal qty = replaceKey2netDemandQty.getOrDefault(replaceKey, BigDecimal.ZERO);
            qty = qty.add(level);
            if (subStruct != null) {
                subStruct.addOccupyQtyByRepMaterialKey(replaceKey, level);
            }

            replaceKey2netDemandQty.put(replaceKey, qty);
        }
    }

    private BigDecimal getBenchReplaceChildSupplyQty(BenchMarkBalanceStruct.BenchMarkBalanceSubStruct balanceSubStruct, BenchMarkMaterialStruct.Node requireNode) {
        BigDecimal qty = BigDecimal.ZERO;
        Map<Long, BenchMarkMaterialStruct.ChildNode> org2Children = requireNode.getOrg2Children();
        for (Map.Entry<Long, BenchMarkMaterialStruct.ChildNode> entry : org2Children.entrySet()) {
            BigDecimal level = balanceSubStruct.getMaxCpsOccupyQtyByParentAndOrg(entry.getKey()
                    , requireNode.getRequireIdx());
            qty = qty.add(level);
        }
        return qty;
    }

    private void afterDoHandleBenchMarkChildNode(
            BenchMarkBalanceStruct.BenchMarkBalanceSubStruct balanceSubStruct,
            BenchMarkMaterialStruct.Node requireNode,
            List<DynamicObject> saves,
            MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg,
            int[] prioritys) {
        Queue<BenchMarkMaterialStruct.Node> nodeQueue = new LinkedList<>();
        nodeQueue.add(requireNode);

        while (!nodeQueue.isEmpty()) {
            BenchMarkMaterialStruct.Node nextNode = nodeQueue.poll();
            RequireRowData requireData = ctx.requireDatas().fetchRow(nextNode.getRequireIdx());
            List<Integer> idxs = getAllGrossOrgRequire(requireData);
            idxs.add(nextNode.getRequireIdx());
            Map<Long, Integer> org2idx = new HashMap<>(2);
            for (Integer idx : idxs) {
                RequireRowData r = ctx.requireDatas().fetchRow(idx);
                Long supplyOrg = MRPUtil.convert(r.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
                if (supplyOrg <= 0) {
                    supplyOrg = MRPUtil.convert(r.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L);
                }
                org2idx.put(supplyOrg, idx);
            }

            Set<Integer> innerIdxs = new HashSet<>(2);
            for (Map.Entry<Long, Integer> entry : org2idx.entrySet()) {
                DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(entry.getValue());
                BenchMarkMaterialStruct.ChildNode childNode = nextNode.getChildNodeByOrg(entry.getKey());

                BigDecimal rQty = rsMapping == null ? BigDecimal.ZERO :
                        MRPUtil.convert(rsMapping.getRequire().getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
                innerIdxs.clear();
                if (rQty.compareTo(BigDecimal.ZERO) > 0 && rsMapping != null) {
                    rsMapping.setBenchMarkMapping(true);
                    rsMapping.setrQty(rQty);
                    rsMapping.setMt(DataBalanceTable.MatchType.LESS);
                    rsMapping.setBom(null);

                    Integer mAttr = MRPUtil.convert(rsMapping.getRequire().
                            getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.PURCHASEDPART.getValue());
                    if (MaterialAttribute.PURCHASEDPART.getValue() != mAttr) {
                        if (childNode != null && childNode.getBomIdx() >= 0) {
                            rsMapping.setBom(ctx.bomDatas().fetchRow(childNode.getBomIdx()));
                        } else if (!DataBalanceUtil.isNotExpendDependRequire(ctx, rsMapping.getRequire())) {
                            String msg = MRPUtil.appendExceptionMsg(
                                    rsMapping.getRequire().getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()),
                                    ResManager.loadKDString("不存在制造BOM", "MRPMDataBalanceByBenchMarkReplaceStep_0", "mmc-mrp-mservice-calcnode")
                            );
                            rsMapping.getRequire().update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
                            String num = MRPUtil.appendExceptionNumber(
                                    rsMapping.getRequire().getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()),
                                    "30"
                            );
                            rsMapping.getRequire().update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(),
                                    num);
                        }
                    }

                    if (childNode == null) {
                        continue;
                    }
                    for (BenchMarkMaterialStruct.Node node : childNode.getNoReplaceChild()) {
                        BigDecimal dependQty = node.getParentRatio().multiply(rQty, 10, RoundingMode.DOWN);
                        if (dependQty.compareTo(BigDecimal.ZERO) > 0) {
                            RequireRowData dependRequire = node.getRequireData();
                            if (node.getRequireIdx() >= 0) {
                                innerIdxs.add(node.getRequireIdx());
                                dependRequire = ctx.requireDatas().fetchRow(node.getRequireIdx());
                                dependRequire = dependRequire.clone();
                                dependRequire.setRowIdx(-1);
                                dependRequire.update(RequireField.__IS_EXPANDABLE__.getName(), Boolean.FALSE);
                                DataBalanceTable.RSMapping dependMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(node.getRequireIdx());
                                dependQty = setQtyPrecisionByUnit(dependQty, dependRequire);
                                if (dependMapping != null) {
                                    BigDecimal supplyQty = BigDecimal.ZERO;

                                    if (dependMapping.getSupplys() != null) {
                                        for (RowData s : dependMapping.getSupplys()) {
                                            supplyQty = supplyQty.add(MRPUtil.convert(s.getValue(
                                                    DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO));
                                        }
                                    }
                                    MRPUtil.UnitPrecisionParam unitPrecisionParam =
                                            MRPUtil.getUnitPrecisionParam(dependMapping.getRequire().getValue(DefaultField.RequireField.BASEUNIT.getName()),
                                                    ctx);
                                    if (MRPCalculateService.areAlmostEqual(dependQty, supplyQty,
                                            unitPrecisionParam.scale, unitPrecisionParam.roundingMode)) {
                                        dependQty = supplyQty;
                                    } else if (dependMapping.getMt() == DataBalanceTable.MatchType.EQUAL &&
                                            MRPCalculateService.areAlmostEqual(dependQty, supplyQty,
                                                    Math.max(unitPrecisionParam.scale - 2, 0), unitPrecisionParam.roundingMode)) {
                                        dependQty = supplyQty;
                                    }
                                    BigDecimal netQty = dependQty.subtract(supplyQty);
                                    dependMapping.getRequire().update(RequireField.QTY.getName(), netQty);
                                    dependMapping.getRequire().update(RequireField.__SUPPLY_QTY__.getName(),
                                            dependQty);
                                    if (!node.isBenchMarkLink() && netQty.compareTo(BigDecimal.ZERO) > 0) {
                                        reCalcRelyNormalRequire(node, dependQty, supplyQty);
                                    }
                                } else if (node.isBenchMarkLink()) {
                                    ctx.requireDatas().updateValue(RequireField.QTY.getName(), node.getRequireIdx(),
                                            dependQty);
                                    ctx.calcBalanceDetails().addMapping(ctx.requireDatas().fetchRow(node.getRequireIdx()),
                                            new ArrayList<>(0), DataBalanceTable.MatchType.LESS);
                                } else {
                                    reCalcRelyNormalRequire(node, dependQty, BigDecimal.ZERO);
                                }

                                nodeQueue.offer(node);
                            } else if (dependRequire != null) {
                                dependQty = setQtyPrecisionByUnit(dependQty, dependRequire);
                                dependRequire.update(RequireField.__IS_EXPANDABLE__.getName(), Boolean.TRUE);
                            }
                            if (dependRequire != null) {
                                dependRequire.update(RequireField.QTY.getName(), dependQty);
                                dependRequire.update(RequireField.__SUPPLY_QTY__.getName(), dependQty);
                                calcStandQty(dependQty, dependRequire);
                                rsMapping.addBenchMarkDependRequire(dependRequire);
                            }
                        }
                    }

                    for (Map<Integer, List<BenchMarkMaterialStruct.Node>> p2Nodes : childNode.getReplaceChild()) {
                        List<BenchMarkMaterialStruct.Node> nodeList = new ArrayList<>(2);
                        for (Map.Entry<Integer, List<BenchMarkMaterialStruct.Node>> pEntry : p2Nodes.entrySet()) {
                            for (BenchMarkMaterialStruct.Node pNode : pEntry.getValue()) {
                                if (pNode.getRequireIdx() < 0 && pNode.getRequireData() != null) {
                                    BigDecimal mQty = MRPUtil.convert(
                                            pNode.getRequireData().getValue(RequireField.QTY.getName())
                                            , BigDecimal.ZERO);
                                    BigDecimal dependQty = pNode.getParentRatio().multiply(rQty, 10,
                                            RoundingMode.DOWN);
                                    if (dependQty.compareTo(BigDecimal.ZERO) > 0) {
                                        dependQty = setQtyPrecisionByUnit(dependQty, pNode.getRequireData());
                                        pNode.getRequireData().update(RequireField.QTY.getName(), dependQty);
                                        pNode.getRequireData().update(RequireField.__IS_EXPANDABLE__.getName(),
                                                Boolean.TRUE);
                                        calcStandQty(dependQty, pNode.getRequireData());
                                        Object json = pNode.getRequireData().getValue(
                                                RequireField.__REPLACE_STRUCT__.getName());
                                        if (json != null) {
                                            updateReplaceRequireQty(pNode.getRequireData(), dependQty, mQty);
                                            rsMapping.addBenchMarkDependRequire(pNode.getRequireData());
                                        }
                                    }
                                } else if (pNode.getRequireIdx() >= 0) {
                                    innerIdxs.add(pNode.getRequireIdx());
                                    nodeList.add(pNode);
                                    nodeQueue.offer(pNode);
                                }
                            }
                        }

                        if (!nodeList.isEmpty()) {
                            BenchMarkMaterialStruct.Node node = nodeList.get(0);
                            BigDecimal dependQty = node.getParentRatio().multiply(rQty, 10, RoundingMode.DOWN);
                            if (dependQty.compareTo(BigDecimal.ZERO) > 0) {
                                RequireRowData r = ctx.requireDatas().fetchRow(node.getRequireIdx());
                                MRPUtil.UnitPrecisionParam unitPrecisionParam = MRPUtil.
                                        getUnitPrecisionParam(r.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);
                                String replaceRequireKey = r.getString(RequireField.__REPLACE_REQUIRE_KEY__.getName());
                                ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct =
                                        replaceDataBalanceStruct.getSubStruct(replaceRequireKey);

                                if (replaceDataBalanceSubStruct != null) {

                                    BigDecimal qty = replaceDataBalanceSubStruct.getQty();
                                    BigDecimal origQty = replaceDataBalanceSubStruct.getOriQty();
                                    BigDecimal supplyQty = origQty.subtract(qty);
                                    if (MRPCalculateService.areAlmostEqual(dependQty, supplyQty,
                                            unitPrecisionParam.scale, unitPrecisionParam.roundingMode)) {
                                        dependQty = supplyQty;
                                    } else {
                                        dependQty = dependQty.setScale(unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
                                    }

                                    Map<String, BigDecimal> replaceKey2netDemandQty = new HashMap<>(4);
                                    if (!node.isBenchMarkLink()) { // 如果非多级多替代物料替代，还是需要求出净需求
                                        replaceDataBalanceSubStruct.setQty(dependQty.subtract(supplyQty), dependQty);

                                        int repIdx = replaceDataBalanceSubStruct.getReplaceStruct().
                                                getMainReplaceM().getRequireRowData().getRowIdx();

                                        for (BenchMarkMaterialStruct.Node rNode : nodeList) {
                                            if (rNode.getRequireIdx() >= 0) {
                                                ctx.requireDatas().updateValue(RequireField.QTY.getName(),
                                                        rNode.getRequireIdx(), replaceDataBalanceSubStruct.getQty());
                                            }
                                        }

                                        ctx.putLocalParam(LocalParamField.__IS_NOT_BENCH_LAST_MATCH__.name(), "1");
                                        super.singleRequireBalance(ctx.requireDatas().fetchRow(repIdx),
                                                repIdx, prioritys, mrpCalQty4SupplyOrg);
                                        centerWarehouseMatch();
                                        ctx.putLocalParam(LocalParamField.__IS_NOT_BENCH_LAST_MATCH__.name(), "0");

                                        qty = replaceDataBalanceSubStruct.getQty();
                                        origQty = replaceDataBalanceSubStruct.getOriQty();
                                        supplyQty = origQty.subtract(qty);
                                    }

                                    for (BenchMarkMaterialStruct.Node rNode : nodeList) {
                                        BigDecimal level = getBenchReplaceChildSupplyQty(balanceSubStruct, rNode);

                                        RequireRowData nodeRequire = ctx.requireDatas().fetchRow(rNode.getRequireIdx());
                                        Fraction ratio = ReplaceUtil.getMainReplaceRatio(nodeRequire);
                                        ratio = ratio.multiply(rNode.getRatio());
                                        level = ratio.multiply(level, 10, RoundingMode.DOWN);
                                        supplyQty = supplyQty.add(level);

                                        String replaceKey = ReplaceUtil.getReplaceKey(ctx, nodeRequire);
                                        replaceKey2netDemandQty.put(replaceKey, level);
                                        replaceDataBalanceSubStruct.addOccupyQtyByRepMaterialKey(replaceKey, level);
                                    }
                                    if (MRPCalculateService.areAlmostEqual(dependQty, supplyQty,
                                            unitPrecisionParam.scale, unitPrecisionParam.roundingMode)) {
                                        dependQty = supplyQty;
                                    }
                                    BigDecimal netDemandQty = dependQty.subtract(supplyQty);
                                    replaceDataBalanceSubStruct.setQty(netDemandQty, dependQty);
                                    boolean isHavRelyRequireOccupyQty = balanceSubStruct.
                                            isHavRelyRequireOccupyQty(replaceRequireKey);

                                    ReplaceStruct replaceStruct = replaceDataBalanceSubStruct.getReplaceStruct();
                                    List<ReplaceMaterialStruct> replaceMList = sortReplaceStructList(replaceStruct);
                                    if (isHavRelyRequireOccupyQty && netDemandQty.compareTo(BigDecimal.ZERO) > 0) {
                                        Map<String, BigDecimal> newReplaceKey2netDemandQty = new HashMap<>(2);
                                        handleReplaceNetDemandByChildBenchLink(balanceSubStruct,
                                                replaceDataBalanceSubStruct, replaceMList,
                                                newReplaceKey2netDemandQty, replaceRequireKey,
                                                netDemandQty);

                                        for (Map.Entry<String, BigDecimal> key2qtyEntry : newReplaceKey2netDemandQty.entrySet()) {
                                            BigDecimal sumNetDemandQty = replaceKey2netDemandQty.getOrDefault(key2qtyEntry.getKey(), BigDecimal.ZERO);
                                            sumNetDemandQty = sumNetDemandQty.add(key2qtyEntry.getValue());
                                            replaceKey2netDemandQty.put(key2qtyEntry.getKey(), sumNetDemandQty);
                                        }
                                    } else {
                                        handleReplaceNetDemand(netDemandQty, replaceDataBalanceSubStruct,
                                                replaceMList, replaceKey2netDemandQty);
                                    }

                                    List<Integer> netDemandIdxs = new ArrayList<>(2);

                                    List<RequireRowData> dataList = new ArrayList<>(2);
                                    handleReplaceRsMapping(netDemandIdxs, dataList, replaceDataBalanceSubStruct,
                                            replaceMList, replaceKey2netDemandQty);
                                    replaceLastMatch(netDemandIdxs);
                                    List<RequireRowData> result = ReplaceUtil.restorePlanOrderByReplaceLog(dataList,
                                            replaceDataBalanceSubStruct.getReplaceStruct(),
                                            replaceDataBalanceSubStruct.getOriQty(), ctx);
                                    saves.addAll(ReplaceUtil.createReplaceLog(ctx, replaceDataBalanceSubStruct.getReplaceStruct(),
                                            result, replaceDataBalanceSubStruct.getOriQty()));
                                    saveDynamicObj(saves);
                                    for (RequireRowData dependRequire : result) {
                                        dependRequire.update(RequireField.__IS_EXPANDABLE__.getName(), Boolean.FALSE);
                                        rsMapping.addBenchMarkDependRequire(dependRequire);
                                    }
                                    replaceDataBalanceStruct.removeSubStruct(replaceRequireKey);
                                }
                            }
                        }
                    }
                } else {

                    if (rsMapping != null && (rsMapping.getSupplys() == null || rsMapping.getSupplys().isEmpty())) {
                        String exe = MRPUtil.convert(
                                rsMapping.getRequire().getValue(RequireField.EXCEPTIONNUMBER.getName()),
                                "");
                        if (!MRPUtil.hasException(exe)) { //无异常无供应分配
                            removeRsMapping(entry.getValue(), rsMapping);
                        }
                    }
                    if (childNode == null) {
                        continue;
                    }
                    for (BenchMarkMaterialStruct.Node node : childNode.getNoReplaceChild()) {
                        removeChildRsMpping(node, nodeQueue);
                        innerIdxs.add(node.getRequireIdx());
                    }
                    for (Map<Integer, List<BenchMarkMaterialStruct.Node>> p2Nodes : childNode.getReplaceChild()) {
                        for (Map.Entry<Integer, List<BenchMarkMaterialStruct.Node>> pEntry : p2Nodes.entrySet()) {
                            for (BenchMarkMaterialStruct.Node pNode : pEntry.getValue()) {
                                removeChildRsMpping(pNode, nodeQueue);
                                innerIdxs.add(pNode.getRequireIdx());
                            }
                        }
                    }
                }

                for (Integer innerIdx : innerIdxs) {
                    innerRequireAfterDoByIdx(innerIdx, true);
                }
            }
        }

    }

    private void reCalcRelyNormalRequire(BenchMarkMaterialStruct.Node node, BigDecimal origQty, BigDecimal supplyQty) {
        BigDecimal netQty = origQty.subtract(supplyQty);
        List<Integer> subReplaceRequireIdxs = new ArrayList<>(2);
        Object surplusObj = ctx.requireDatas().
                getValue(RequireField.__INTERNAL_SURPLUS_QTY__.getName(), node.getRequireIdx());
        if (surplusObj != null) {
            BigDecimal surplus = supplyQty;
            List<Integer> grossIdxs = getAllGrossOrgRequire(ctx.requireDatas().fetchRow(node.getRequireIdx()));
            for (Integer grossIdx : grossIdxs) {
                surplus = surplus.add(getRsMappingOccupySumSQty(ctx.calcBalanceDetails().getMappingByRequireRowIdx(grossIdx)));
            }

            ctx.requireDatas().updateValue(RequireField.__INTERNAL_SURPLUS_QTY__.getName(),
                    node.getRequireIdx(), origQty.subtract(surplus));
        }
        ctx.requireDatas().updateValue(RequireField.QTY.getName(), node.getRequireIdx(), netQty);
        subReplaceRequireIdxs.add(node.getRequireIdx());
        replaceLastMatch(subReplaceRequireIdxs);
    }

    private void handleReplaceNetDemandByChildBenchLink(BenchMarkBalanceStruct.BenchMarkBalanceSubStruct balanceSubStruct,
                                                        ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct subStruct,
                                                        List<ReplaceMaterialStruct> replaceMList,
                                                        Map<String, BigDecimal> replaceKey2netDemandQty,
                                                        String key, BigDecimal defQty) {
        if (balanceSubStruct.isHavRelyRequireNetDemandQty(key)) {
            Map<String, BigDecimal> map = balanceSubStruct.getRelyRequire2NetDemandQtyMap(key);
            for (Map.Entry<String, BigDecimal> entry : map.entrySet()) {
                replaceKey2netDemandQty.put(entry.getKey(), entry.getValue());
            }
        } else {

            handleReplaceNetDemand(balanceSubStruct.getRelyQty(key, defQty), subStruct,
                    replaceMList, replaceKey2netDemandQty, true);
        }


        Iterator<Map.Entry<String, BigDecimal>> entryIterator =
                replaceKey2netDemandQty.entrySet().iterator();
        Map<String, Object> replaceKey2UnitId = new HashMap<>(replaceMList.size());
        for (ReplaceMaterialStruct struct : replaceMList) {
            RequireRowData r = struct.getRequireRowData();
            replaceKey2UnitId.put(ReplaceUtil.getReplaceKey(ctx, struct),
                    r.getValue(DefaultField.RequireField.BASEUNIT.getName()));
        }

        while (entryIterator.hasNext()) {
            Map.Entry<String, BigDecimal> entry = entryIterator.next();

            BigDecimal relyOccupyQty = balanceSubStruct.getRelyRequireOccupyQtyByReplaceKey(key,
                    entry.getKey());
            BigDecimal vQty = entry.getValue();
            MRPUtil.UnitPrecisionParam unitPrecisionParam = MRPUtil.getUnitPrecisionParam(replaceKey2UnitId.get(entry.getKey()), ctx);
            if (vQty.compareTo(relyOccupyQty) >= 0
                    && !MRPCalculateService.areAlmostEqual(vQty, relyOccupyQty,
                    unitPrecisionParam.scale, unitPrecisionParam.roundingMode)) {
                vQty = vQty.subtract(relyOccupyQty);
                entry.setValue(vQty);

                subStruct.addOccupyQtyByRepMaterialKey(entry.getKey(), vQty);
            } else {
                entryIterator.remove();
            }
        }

    }

    private void calcBenchChildReplaceQty(RequireRowData repRow, BigDecimal curMQty, BigDecimal mQty) {
        repRow.setRowIdx(-1);
        BigDecimal repQty = MRPUtil.convert(repRow.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
        repQty = MRPUtil.multiply(curMQty, repQty).
                divide(mQty, 10, BigDecimal.ROUND_HALF_DOWN);
        repRow.update(RequireField.QTY.getName(), repQty);
        repRow.update(RequireField.__IS_EXPANDABLE__.getName(), Boolean.TRUE);
        calcStandQty(repQty, repRow);
    }

    private void updateReplaceRequireQty(RequireRowData requireRowData, BigDecimal curMQty, BigDecimal mQty) {

        ReplaceStruct replaceStruct = ReplaceUtil.getReplaceStructByRequire(requireRowData);
        if (replaceStruct != null) {
            List<ReplaceMaterialStruct> list = new ArrayList<>(1 + (replaceStruct.getReplaceMs() == null ? 0 : replaceStruct.getReplaceMs().size()));
            list.add(replaceStruct.getMainReplaceM());
            if (replaceStruct.getReplaceMs() != null) {
                list.addAll(replaceStruct.getReplaceMs());
            }
            for (ReplaceMaterialStruct struct : list) {
                if (struct.getRequireRowData() != null) {

                    RequireRowData repRow = struct.getRequireRowData();
                    calcBenchChildReplaceQty(repRow, curMQty, mQty);
                }

                if (struct.getRepMaterials() != null) {
                    for (RequireRowData repRow : struct.getRepMaterials().values()) {
                        calcBenchChildReplaceQty(repRow, curMQty, mQty);
                    }
                }

            }
            String json = SerializableUtils.toSerializedString(replaceStruct);
            requireRowData.update(RequireField.__REPLACE_STRUCT__.getName(), json);
        }
    }


    private void removeChildRsMpping(BenchMarkMaterialStruct.Node node, Queue<BenchMarkMaterialStruct.Node> nodeQueue) {
        if (node.getRequireIdx() >= 0) {
            DataBalanceTable.RSMapping dependMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(node.getRequireIdx());
            if (dependMapping != null) {
                removeRsMapping(node.getRequireIdx(), dependMapping);
            }
            RequireRowData r = ctx.requireDatas().fetchRow(node.getRequireIdx());
            String replaceRequireKey = r.getString(RequireField.__REPLACE_REQUIRE_KEY__.getName());
            replaceDataBalanceStruct.removeSubStruct(replaceRequireKey);
            nodeQueue.offer(node);
        }
    }

    @Override
    protected boolean isGlobalQtyOptimum() {
        return false;
    }

    @Override
    protected boolean isConsiderCenterWarehouseRequire(DataBalanceTable.MatchType matchType, RequireRowData requireData) {

        BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                getBenchMarkBalanceSubStruct(requireData, benchMarkBalanceStruct);
        if (benchMarkBalanceSubStruct == null) {
            benchMarkBalanceSubStruct = getBenchMarkBalanceSubStruct(requireData, normalBenchMarkBalanceStruct);
        }
        BenchMarkMaterialStruct.Node requireNode = getRequireNode(requireData, benchMarkBalanceSubStruct);

        if (requireNode != null && (requireNode.isChildBenchMarkLink() || !requireNode.isBenchMarkLink())) {

            return true;
        }

        return super.isConsiderCenterWarehouseRequire(matchType, requireData);
    }

    @Override
    protected boolean enableRsMappingOptAdjust() {
        // 多替代不启用供需关系优化调整
        return false;
    }

    @Override
    protected boolean isNoReplaceRequire(Set<String> subReplaceOldMaterials, RequireRowData requireData) {
        BenchMarkBalanceStruct.BenchMarkBalanceSubStruct benchMarkBalanceSubStruct =
                getBenchMarkBalanceSubStruct(requireData, benchMarkBalanceStruct);
        BenchMarkMaterialStruct.Node requireNode = getRequireNode(requireData, benchMarkBalanceSubStruct);
        return requireNode == null && isNoReplaceRequire(requireData);
    }
}
