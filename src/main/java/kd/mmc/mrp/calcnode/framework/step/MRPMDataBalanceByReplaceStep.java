package kd.mmc.mrp.calcnode.framework.step;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.algo.MRPCalculateService;
import kd.mmc.mrp.calcnode.framework.step.comparator.RequirePriorityComparator;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.replace.GroupRepType;
import kd.mmc.mrp.model.enums.replace.ReplaceMethod;
import kd.mmc.mrp.model.enums.replace.ReplaceStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.ByQtyStruct;
import kd.mmc.mrp.model.struct.Fraction;
import kd.mmc.mrp.model.struct.ReplaceDataBalanceStruct;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.mservice.algorithm.IMRPReplaceExt;
import kd.mmc.mrp.utils.EnhancedFractionConverter;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

import org.apache.commons.lang.math.NumberUtils;

/**
 * mrp直通式，替换件独立运算
 */
public class MRPMDataBalanceByReplaceStep extends MRPMDataBalanceNewStep {
    protected ReplaceDataBalanceStruct replaceDataBalanceStruct;
    protected String materialId = "";

    // 处理优化替代件缺料计算
    protected Set<Integer> generalReplaceRequireIdxs = new LinkedHashSet<>();
    // 存储替代件缺料使优先级分配时使用的供应
    protected Map<Integer, List<Integer>> rep2supplys = new HashMap<>(2);
    // 优先级match时，指定供应日期
    protected Long curSupplyDate = 0L;

    protected MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg = new MRPCalQty4SupplyOrgStep(this.ctx);

    public MRPMDataBalanceByReplaceStep(IMRPEnvProvider ctx, boolean isReplaceBalance, String materialId, ReplaceDataBalanceStruct replaceDataBalanceStruct) {
		super(ctx, isReplaceBalance);
		this.materialId = materialId;
		this.replaceDataBalanceStruct = replaceDataBalanceStruct;
	}

    @Override
    protected IMRPResult executeImpl() {
        return super.executeImpl();
    }

    @Override
    protected void cycleOccupy(Iterator<Comparable<?>> priorityIter, ColumnDatas rCol) {
        List<Comparable<?>> requires = new ArrayList<>();
        ctx.requireDatas();

        while (priorityIter.hasNext()) {
            requires.add(priorityIter.next());
        }

        // 替代：计划订单优先匹配
        calcInvPlanEmptyRequire();

        // 标记中心仓
        batchCycleMergeStruct.clear();
        isCenterWarehouseCycle = !isCenterWareHouseByOrgPriority();

        generalReplaceRequireIdxs.clear();

        isReplaceBalance = true;
        isNullValueMatch = true;
        replaceRequireBalance(requires, rCol, mrpCalQty4SupplyOrg);
        centerWarehouseMatch();

        afterReplaceRequireBalance(mrpCalQty4SupplyOrg);

        if (!generalReplaceRequireIdxs.isEmpty()) {
            // 优化替代件缺料计算
            generalReplaceOptimumDataBalance(new ArrayList<>(generalReplaceRequireIdxs));
        }

        invPlanCycleMergeRequireCalc(ctx, batchCycleMergeStruct);
        afterReplaceOp();

        executeRsMappingOptAdjust();

        purChaseOptImpl();
        afterCycleOccupy();
    }

    protected void executeRsMappingOptAdjust() {
        // 无供应按优先级重匹配供应
        boolean optRSMapping = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.OPT_REQUIRE_RE_MATCH_SUPPLY_BY_PRIORITY), Boolean.FALSE);

        if (optRSMapping && enableRsMappingOptAdjust()) {
            DataBalanceTable dataBalanceTable = ctx.calcBalanceDetails();
            List<DataBalanceTable.RSMapping> rsMappings = dataBalanceTable.getUnVisitedMappings();

            List<Integer> optRequires = new ArrayList<>(7);
            for (DataBalanceTable.RSMapping mapping : rsMappings) {
                if (mapping.getSupplys() == null || mapping.getSupplys().isEmpty()) {
                    // 跳过 采购/委外
                    continue;
                }
                optRequires.add(mapping.getRequire().getRowIdx());
            }
            new MRPRSMappingOptAdjustStep(this.ctx, optRequires, ctx.calcBalanceDetails().getCalcSeq()).execute();
        }
    }

    protected void afterReplaceRequireBalance(MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg) {
    }

    protected void replaceRequireBalance(List<Comparable<?>> requires, ColumnDatas rCol, MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg) {
        StringBuilder key = new StringBuilder();
        RequirementDataTable requireTbl = ctx.requireDatas();
        int[] prioritys = ctx.getSupplyPrioritys();
        prioritys = getPrioritys(prioritys);

        // 若首次计算非替代物料，则优先闭口
        List<List<Integer>> requireList = new ArrayList<>(requires.size());
        boolean isFirstCalcNoReplaceRequire = isFirstCalcNoReplaceRequireImpl();
        Set<String> subReplaceOldMaterials = new HashSet<>(2);
        // 获取所有的节点，并记录节点中的按量取代物料
        for (ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct : replaceDataBalanceStruct.getAllSubStruct()) {
            ReplaceStruct replaceStruct = replaceDataBalanceSubStruct.getReplaceStruct();
            List<ReplaceMaterialStruct> replaceMs = sortReplaceStructList(replaceStruct);
            for (int i = 0; i < replaceMs.size() - 1; i++) {
                // 前面这一层的原主料
                ReplaceMaterialStruct replaceMaterialStruct = replaceMs.get(i);
                if (replaceMaterialStruct.getRequireRowData() != null &&
                        ReplaceMethod.SUBSTITUTE.getValue().equals(replaceMaterialStruct.getReplaceMethod()) && !isRealByQtySub(replaceMaterialStruct.getRequireRowData())) {
                    if (isFirstCalcNoReplaceRequire) {
                        subReplaceOldMaterials.add(replaceMaterialStruct.getMaterial());
                    }
                    // 标记旧物料，防止后面占用错误
                    replaceMaterialStruct.getRequireRowData().update(DefaultField.RequireField.__BENCH_OLD_MATERIAL__.getName(), true);
                }
            }
        }

        for (Comparable<?> next : requires) {
            List<Integer> requireRowIdxs = rCol.get(next);
            sortRequireByDefault(requireTbl, key, requireRowIdxs);
            /**
             * 首次计算时，把非替代需求优先闭口
             */
            if (isFirstCalcNoReplaceRequire && !requireRowIdxs.isEmpty()) {
                Iterator<Integer> its = requireRowIdxs.listIterator();

                List<Integer> noRepalceRequires = new ArrayList<>(1);
                // 只取旧物料对应的非替代需求
                while (its.hasNext()) {
                    Integer idx = its.next();
                    RequireRowData requireData = ctx.requireDatas().fetchRow(idx);
                    if (isNoReplaceRequire(subReplaceOldMaterials, requireData)) {
                        noRepalceRequires.add(idx);
                        its.remove();
                    }
                }
                // 独立匹配非替代需求
                for (Integer idx : noRepalceRequires) {
                    RequireRowData requireData = requireTbl.fetchRow(idx);
                    singleRequireBalance(requireData, idx, prioritys, mrpCalQty4SupplyOrg);
                }
            }

            if (!requireRowIdxs.isEmpty()) {
                requireList.add(requireRowIdxs);
            }
        }

        beforeReplaceRequireBalance(requireList);

        for (List<Integer> requireRowIdxs : requireList) {
            ctx.testEnvStatus();
            for (Integer idx : requireRowIdxs) {
                RequireRowData requireData = requireTbl.fetchRow(idx);
                singleRequireBalance(requireData, idx, prioritys, mrpCalQty4SupplyOrg);
            }
        }
    }

    protected void beforeReplaceRequireBalance(List<List<Integer>> requireList) {
    }

    @Override
    protected boolean isByQtySubAndInDepend(RequireRowData requireData) {
        boolean isbyqty = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.ISBYQTY.getName()), Boolean.FALSE);
        boolean isDepend = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE);
        return isbyqty && !isDepend;
    }

    protected void singleRequireBalance(RequireRowData requireData, int idx, int[] prioritys, MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg) {
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());

        // 当前需求是否是替代件
        boolean isReplaceRequire = replaceRequireKey != null;
        if (isReplaceRequire) {
            ReplaceStruct replaceStruct = getReplaceStructByReplaceRequireKey(replaceRequireKey);
            if (replaceStruct == null) {
                return;
            }
            ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct =
                    replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
            boolean isCombination = replaceStruct.isCombination();
            String replacestra = replaceStruct.getReplaceStra();
            boolean isWholeStra = ReplaceStrategy.WHOLE.getValue().equals(replacestra) || ReplaceStrategy.WHOLE_AND_MIX.getValue().equals(replacestra);

            // 合并替代件的配置件需求
            List<Integer> replaceRequires = addReplaceRequire(replaceStruct, requireData, idx, generalReplaceRequireIdxs);

            if (isCombination) {
                // 重新计算组合替代的主料标记
                recalculateMainMaterialMark(replaceRequires, replaceStruct, replaceDataBalanceSubStruct);
            }

            // 去除组合替代的子需求
            replaceRequires.removeIf(this::isSubReplaceRequire);

            // 替代件需求层可享用供应，创建替代件散单的待引单标记
            createReplaceSubRequireBySupplyNet(mrpCalQty4SupplyOrg, replaceRequires);
            if (isWholeStra) {
                // 整单替代，匹配替代供应
                singleWholeReplaceRequireBalance(prioritys, replaceRequires, replaceDataBalanceSubStruct);
            } else {
                // 部分替代
                singleMixReplaceRequireBalance(prioritys, replaceRequires);
            }
        } else {
            // 普通需求节点，创建替代件散单的待引单标记
            createReplaceSubRequireBySupplyNet(mrpCalQty4SupplyOrg, idx);
            modifyOccupy(samePeriodOccupy(Collections.singletonList(idx)));

            // 开启替代优化且考虑特殊需求行时，纳入全局优化
            boolean consideredSpecialRequire = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.REPLACE_OPT_CONSIDERED_SPECIAL_REQUIRE), Boolean.FALSE);
            boolean isGlobalQtyOptimum = isGlobalQtyOptimum();
            if (isGlobalQtyOptimum && consideredSpecialRequire) {
                generalReplaceRequireIdxs.add(idx);
            }
        }
    }

    protected List<Integer> addReplaceRequire(ReplaceStruct replaceStruct, RequireRowData requireData, int idx, Set<Integer> generalReplaceRequireIdxs) {
        boolean isCombination = replaceStruct.isCombination();
        String replacestra = replaceStruct.getReplaceStra();

        String idxStr = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName()), "");
        List<Integer> replaceRequires = new ArrayList<>(4);
        addRequireIdxByReplaceGroup(replaceStruct, replaceRequires, generalReplaceRequireIdxs, isCombination, replacestra, idx);
        for (String i : idxStr.split("\u0001")) {
            if (NumberUtils.isNumber(i)) {
                int ridx = Integer.parseInt(i);
                addRequireIdxByReplaceGroup(replaceStruct, replaceRequires, generalReplaceRequireIdxs, isCombination, replacestra, ridx);
            }
        }
        return replaceRequires;
    }

    protected void singleWholeReplaceRequireBalance(int[] prioritys, List<Integer> replaceRequires, ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct) {
        List<Integer> single = new ArrayList<>(1);
        RequirementDataTable requireTbl = ctx.requireDatas();

        // 优先处理主料，主料匹配供应不够，才去考虑替代件
        for (Integer i : replaceRequires) {
            RequireRowData r1 = requireTbl.fetchRow(i);
            // 获取当前层供应
            BigDecimal supplyQty = DataBalanceUtil.calcUsableSupplyQty(r1, ctx, isCenterWarehouseCycle);
            List<Integer> idxs = getGrossOrgRequire(r1);
            // 获取当前层生成的总装需求的供应
            while (!idxs.isEmpty()) {
                // copy
                List<Integer> srcIdxs = new ArrayList<>(idxs);
                idxs.clear();

                for (Integer n : srcIdxs) {
                    RequireRowData rSub = requireTbl.fetchRow(n);
                    supplyQty = supplyQty.add(DataBalanceUtil.calcUsableSupplyQty(rSub, ctx, isCenterWarehouseCycle));
                    idxs.addAll(getGrossOrgRequire(rSub));
                }
            }

            // 供应量需要扣减按量取代数量
            supplyQty = getRQtyByQtySubstitute(r1, supplyQty);
            // 供应满足需求
            if ((MRPUtil.convert(r1.getBigDecimal(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO)).compareTo(supplyQty) <= 0) {
                singleWholeReplaceRequireModifyOccupy(single, i);
                // 只能取到第一个
                break;
            }
        }

        if (replaceDataBalanceSubStruct.getQty().compareTo(BigDecimal.ZERO) > 0) {
            ReplaceStruct replaceStruct = replaceDataBalanceSubStruct.getReplaceStruct();
            // 整单替代时，只取一个需求下发
            if (ReplaceStrategy.WHOLE.getValue().equals(replaceStruct.getReplaceStra())) {
                if (!replaceRequires.isEmpty()) {
                    // 优先取第一个非按量取代的需求，否则取最后一个
                    int curIdx = -1;
                    for (Integer r : replaceRequires) {
                        String replacemethod = String.valueOf((Object) requireTbl.getValue(DefaultField.RequireField.REPLACEMETHOD.getName(), r));
                        if (!ReplaceMethod.SUBSTITUTE.getValue().equals(replacemethod)) {
                            curIdx = r;
                            break;
                        } else {
                            curIdx = r;
                        }
                    }
                    singleWholeReplaceRequireModifyOccupy(single, curIdx);
                    return;
                }
            } else {
                singleMixReplaceRequireBalance(prioritys, replaceRequires);
            }
        }
    }

    private void singleWholeReplaceRequireModifyOccupy(List<Integer> single, int idx) {
        // 占用期间设置整单替代计算标记
        single.clear();
        single.add(idx);

        ctx.putLocalParam(LocalParamField.__IS_WHOLE_REPLACE_CALC__.name(), "1");
        modifyOccupy(samePeriodOccupy(single));
        ctx.putLocalParam(LocalParamField.__IS_WHOLE_REPLACE_CALC__.name(), "0");
        single.clear();

        RequireRowData requireData = ctx.requireDatas().fetchRow(idx);
        // 供应量优先取映射中的供应数量
        String exe = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "");
        DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx);
        BigDecimal supplyQty = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
        if (rsMapping != null) {
            supplyQty = MRPUtil.convert(rsMapping.getRequire().getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
        }
        // 按量取代且无例外、无117例外时，继续生成按量取代数量
        if (!isRealByQtySub(requireData) || MRPUtil.hasException(exe) || exe.contains("117")) {
            putRQtyByQtySubstitute(requireData, supplyQty);
            return;
        }
        // 存在匹配不足的情况
        Map<Integer, BigDecimal> innerRequireIdxs = new HashMap<>(2);

        // begin-fetch recursive deep retrieval
        Map<Integer, BigDecimal> lastInnerRequireIdxs = new HashMap<>(2);

        BigDecimal rQty = byQtyInner2SupplyQty.containsKey(idx) ?
                getRQtyByQtySubstitute(requireData, supplyQty.subtract(byQtyInner2SupplyQty.getOrDefault(idx, BigDecimal.ZERO))) :
                getRQtyByQtySubstitute(requireData, MRPUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO));
        if (rQty.compareTo(BigDecimal.ZERO) > 0) {
            // 沿内部调拨关系找到最末级需求
            innerRequireIdxs.put(idx, rQty);
            while (!innerRequireIdxs.isEmpty()) {
                // NOTE 当前需求对供应父需求是1：N的， 所以需要维护这1:N的关系
                Map<Integer, BigDecimal> nextRequireIdxs = new HashMap<>(2);
                for (Map.Entry<Integer, BigDecimal> entry : innerRequireIdxs.entrySet()) {
                    if (entry.getKey() < 0) {
                        continue;
                    }
                    RequireRowData rowData = ctx.requireDatas().fetchRow(entry.getKey());
                    BigDecimal qty = entry.getValue();
                    String internalUuid = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName()), "");
                    if (StringUtils.isNotEmpty(internalUuid)) {
                        String[] strings = internalUuid.split("\u0001");
                        if (strings.length > 0) {
                            for (String str : strings) {
                                if (str.contains("#")) {
                                    String[] k1 = str.split("#");
                                    int n = Integer.parseInt(k1[0]);
                                    BigDecimal ratio = new BigDecimal(k1[1]);
                                    nextRequireIdxs.put(n, MRPUtil.multiply(qty, ratio));
                                }
                            }
                        } else {
                            lastInnerRequireIdxs.put(entry.getKey(), entry.getValue());
                        }
                    } else {
                        lastInnerRequireIdxs.put(entry.getKey(), entry.getValue());
                    }
                }
                innerRequireIdxs.clear();
                innerRequireIdxs.putAll(nextRequireIdxs);
            }

            for (Map.Entry<Integer, BigDecimal> entry : lastInnerRequireIdxs.entrySet()) {
                RequireRowData rowData = ctx.requireDatas().fetchRow(entry.getKey());
                // 最末级需求生成按量取代计划订单
                addQtySubstitutePlanOrder(ctx.calcBalanceDetails(), rowData, new ArrayList<>(), entry.getValue());
                afterAddQtySubstitutePlanOrder(rowData, entry.getValue());
            }
        } else {
            afterAddQtySubstitutePlanOrder(requireData, BigDecimal.ZERO);
        }

        // 传递对内部供应的占用情况
        byQtyInner2SupplyQty.remove(idx);

        putRQtyByQtySubstitute(requireData, supplyQty);
    }

    /**
     * 部分替代时、从离成品最近的层级进行匹配
     *
     * @param prioritys        供应优先级
     * @param replaceRequires  替代栈
     */
    protected void singleMixReplaceRequireBalance(int[] prioritys, List<Integer> replaceRequires) {
        // 替代总量优先 or 替代优先级优先
        boolean isReplaceTotalQtyPriority = isReplaceTotalQtyPriority();

        // 先处理按量取代的需求，再处理其余需求
        List<Integer> subReplaceRequires = new ArrayList<>(2);
        for (Iterator<Integer> ites = replaceRequires.listIterator(); ites.hasNext(); ) {
            Integer idx = ites.next();
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
            String replaceMethod = String.valueOf((Object) requireRowData.getValue(DefaultField.RequireField.REPLACEMETHOD.getName()));
            Integer replacePriority = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()), 0);

            if (ReplaceMethod.SUBSTITUTE.getValue().equals(replaceMethod)) {
                String replaceRequireKey = requireRowData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
                ReplaceStruct replaceStruct = getReplaceStructByReplaceRequireKey(replaceRequireKey);

                beforeSingleSubReplaceBalance(prioritys, mrpCalQty4SupplyOrg, replaceStruct, requireRowData, replacePriority);

                singleWholeReplaceRequireModifyOccupy(subReplaceRequires, idx);
                ites.remove();
            }
        }
        if (!replaceRequires.isEmpty()) {
            if (isReplaceTotalQtyPriority || prioritys.length <= 0 || replaceRequires.size() == 1) {
                singleReplaceRequireBySupplySum(replaceRequires);
            } else {
                singleReplaceRequireByPriority(prioritys, replaceRequires);
            }
        }
    }

    protected void beforeSingleSubReplaceBalance(int[] prioritys, MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg, ReplaceStruct replaceStruct, RequireRowData requireRowData, Integer replacePriority) {
    }

    protected void singleReplaceRequireBySupplySum(List<Integer> replaceRequires) {
        // 替代总量优先
        modifyOccupy(samePeriodOccupy(replaceRequires));

        List<Integer> otherOrgRequires = otherOrgRequireIdxs.pollAll();
        if (!otherOrgRequires.isEmpty()) {
            // 其他组织需求优先闭口
            singleReplaceRequireBySupplySum(otherOrgRequires);
        }
    }

    protected void singleReplaceRequireByPriority(int[] prioritys, List<Integer> replaceRequires) {
        ctx.putLocalParam(LocalParamField.__IS_SKIP_REQUIRE__.name(), "1");
        // 跳过需求，仅记录各需求可用的供应
        modifyOccupy(samePeriodOccupy(replaceRequires));
        ctx.putLocalParam(LocalParamField.__IS_SKIP_REQUIRE__.name(), "0");

        Map<Integer, TreeSet<Long>> supplyByPriority = new HashMap<>();
        for (Map.Entry<Integer, List<Integer>> entry : rep2supplys.entrySet()) {
            for (Integer supplyIdx : entry.getValue()) {
                RowData supply = ctx.supplyDatas().fetchRow(supplyIdx);
                Integer priority = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()), 0);
                supplyByPriority.computeIfAbsent(priority, k -> new TreeSet<>())
                        .add(MRPUtil.convert(supply.getValue(DefaultField.SupplyField.DATE.getName()), 0L));
            }
        }
        isReplaceBalance = false;
        DataBalanceTable dataBalanceTable = ctx.calcBalanceDetails();
        for (int priority : prioritys) {
            currentPriotiry = priority;
            TreeSet<Long> supplyDates = supplyByPriority.get(priority);
            if (supplyDates != null) {
                // 按供应日期依次匹配
                for (Long date : supplyDates) {
                    curSupplyDate = date;
                    for (Integer requireIdx : replaceRequires) {
                        RequireRowData requireRowData = ctx.requireDatas().fetchRow(requireIdx);
                        String excNum = String.valueOf((Object) requireRowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
                        if (!MRPUtil.hasException(excNum)) {
                            modifyOccupyRecord(requireRowData, dataBalanceTable);
                        }
                    }
                }
            } else {
                // 无指定优先级供应，依次匹配
                curSupplyDate = 0L;
                modifyOccupy(samePeriodOccupy(replaceRequires));
            }
        }
        isReplaceBalance = true;
        rep2supplys.clear();
        curSupplyDate = 0L;

        List<Integer> otherOrgRequires = otherOrgRequireIdxs.pollAll();
        if (!otherOrgRequires.isEmpty()) {
            // 其他组织需求优先闭口
            singleReplaceRequireByPriority(prioritys, otherOrgRequires);
        }
    }

    @Override
    protected boolean isSkipRequire(IMRPEnvProvider ctx, RequireRowData requireData, List<Integer> supplys) {
        boolean isSkipRequire = MRPUtil.convert(ctx.getLocalParams(LocalParamField.__IS_SKIP_REQUIRE__.name()), Boolean.FALSE);
        if (isSkipRequire) {
            rep2supplys.put(requireData.getRowIdx(), supplys);
            return true;
        }

        return super.isSkipRequire(ctx, requireData, supplys);
    }

    @Override
    protected boolean isMatchSupply(IMRPEnvProvider ctx, RequireRowData requireData, RowData supply) {
        boolean isMatchSupply = super.isMatchSupply(ctx, requireData, supply);
        if (!isMatchSupply) {
            return false;
        }

        // 优先级匹配指定供应日期的供应
        if (curSupplyDate <= 0L) {
            return true;
        }
        Long suuplyDate = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.DATE.getName()), 0L);
        return curSupplyDate.equals(suuplyDate);
    }

    @Override
    protected List<Integer> findSupplys(boolean isCenterWarehouseCycle, RowData requireData, IMRPEnvProvider ctx) {
        return rep2supplys.containsKey(requireData.getRowIdx()) ? new ArrayList<>(rep2supplys.get(requireData.getRowIdx()))
                : super.findSupplys(isCenterWarehouseCycle, requireData, ctx);
    }

    private void addRequireIdxByReplaceGroup(ReplaceStruct replaceStruct, List<Integer> replaceRequires,
                                             Set<Integer> generalReplaceRequireIdxs, boolean isCombination, String replacestra, int ridx) {
        RequireRowData requireRowData = ctx.requireDatas().fetchRow(ridx);
        String replacemethod = String.valueOf((Object) requireRowData.getValue(DefaultField.RequireField.REPLACEMETHOD.getName()));
        if (isOptReplaceRequire(isCombination, replacestra)) {
            if (ReplaceMethod.REPLACE.getValue().equals(replacemethod)) {
                generalReplaceRequireIdxs.add(ridx);
            } else {
                int priority = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()), 0);
                List<ReplaceMaterialStruct> replaceMaterialStructs = sortReplaceStructList(replaceStruct);
                if (!replaceMaterialStructs.isEmpty()) {
                    ReplaceMaterialStruct lastStruct = replaceMaterialStructs.get(replaceMaterialStructs.size() - 1);
                    if (lastStruct.getPriority() == priority) {
                        generalReplaceRequireIdxs.add(ridx);
                    }
                }
            }
        }
        replaceRequires.add(ridx);
    }

    private boolean isOptReplaceRequire(boolean isCombination, String replacestra) {
        // 配置优化
        boolean isGlobalQtyOptimum = isGlobalQtyOptimum();
        return isGlobalQtyOptimum && !isCombination && ReplaceStrategy.MIX.getValue().equals(replacestra);
    }

    /**
     * 是否组合替代的子需求
     */
    protected boolean isSubReplaceRequire(int ridx) {
        Integer subKey = MRPUtil.convert(ctx.requireDatas()
                .getValue(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName(), ridx), -1);
        if (subKey != null && subKey >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 匹配供应之后，重新计算替代组分量
     * 按可用供应与需求的比例重新标记主料，并重设替代比例
     */
    private void recalculateMainMaterialMark(List<Integer> wholeReplaceList, ReplaceStruct replaceStruct, ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct) {
        boolean isFlexPropMatch = (boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        RequirementDataTable requireTbl = ctx.requireDatas();
        boolean isRecalculate = false;

        Map<String, ReplaceMaterialStruct> replaceMaterialStructMap = new HashMap<>(wholeReplaceList.size());
        // 是否无替代件或者无替代关系的主需求行
        Integer mainIdx = null;

        // 遍历所有的替代件分量
        // 如果当前需求存在供应，对比替代组的需求与主料需求，按可用供应比重新选取主料
        for (Integer i : wholeReplaceList) {
            RequireRowData requireData = requireTbl.fetchRow(i);
            ReplaceMaterialStruct replaceMaterialStruct = ReplaceUtil.getReplaceMaterialStructByReplaceRequire(ctx, replaceStruct, requireData, isFlexPropMatch);
            if (replaceMaterialStruct != null) {
                if (replaceMaterialStruct.isMarkMainMaterial() || replaceMaterialStruct.getRepMaterials().isEmpty()) {
                    requireData.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), true);
                    replaceMaterialStruct.getRequireRowData().update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), true);

                    for (Map.Entry<String, RequireRowData> entry : replaceMaterialStruct.getRepMaterials().entrySet()) {
                        RequireRowData row = entry.getValue();
                        row.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), false);
                        requireTbl.updateValue(DefaultField.RequireField.ISREPLACEPLANMM.getName(), row.getRowIdx(), false);
                    }
                } else {
                    boolean isMinGroup = !GroupRepType.MAX_CPS.getValue().equals(replaceMaterialStruct.getGroupRepClass());

                    requireData.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), true);
                    replaceMaterialStruct.getRequireRowData().update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), true);

                    BigDecimal supplyQty = DataBalanceUtil.calcUsableSupplyQty(requireData, ctx, isCenterWarehouseCycle);
                    supplyQty = getRQtyByQtySubstitute(requireData, supplyQty);
                    BigDecimal requireQty = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                    // 初始化 可用供应比
                    BigDecimal groupRatio = requireQty.compareTo(BigDecimal.ZERO) > 0 ? supplyQty.divide(requireQty, 10, RoundingMode.HALF_DOWN) : BigDecimal.ZERO;
                    String groupKey = null;

                    for (Map.Entry<String, RequireRowData> entry : replaceMaterialStruct.getRepMaterials().entrySet()) {
                        RequireRowData row = entry.getValue();
                        if (row.getRowIdx() >= 0) {
                            row = ctx.requireDatas().fetchRow(row.getRowIdx());
                            entry.setValue(row);
                        }
                        row.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), false);
                        Object spOrg = row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName());
                        if (spOrg == null) {
                            row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
                        }
                        supplyQty = DataBalanceUtil.calcUsableSupplyQty(row, ctx, isCenterWarehouseCycle);
                        requireQty = MRPUtil.convert(row.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                        BigDecimal ratio = requireQty.compareTo(BigDecimal.ZERO) > 0 ? supplyQty.divide(requireQty, 10, RoundingMode.HALF_DOWN) : BigDecimal.ZERO;

                        // 寻找可用供应比最小值
                        if (isMinGroup) {
                            if (groupRatio.compareTo(ratio) > 0) {
                                groupKey = entry.getKey();
                                groupRatio = ratio;
                            }
                        } else {
                            // 寻找可用供应比最大值
                            if (groupRatio.compareTo(ratio) < 0) {
                                groupKey = entry.getKey();
                                groupRatio = ratio;
                            }
                        }

                    }
                    if (groupKey != null) {
                        // 去掉
                        RequireRowData row = replaceMaterialStruct.getRepMaterials().remove(groupKey);
                        int oldIdx = row.getRowIdx();
                        row = requireTbl.fetchRow(oldIdx);
                        Object mainRequireKey = row.getValue(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName());
                        Object idxStr = requireData.getValue(DefaultField.RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName());

                        // 重新设置索引
                        row.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), true);
                        row.update(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName(), null);
                        row.update(DefaultField.RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName(), idxStr);

                        requireData.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), false);
                        requireData.update(DefaultField.RequireField.__MAIN_REPLACE_RATIO__.getName(), null);
                        requireData.update(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName(), mainRequireKey);
                        requireData.update(DefaultField.RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName(), null);

                        Object[] rowV = row.getValues();
                        Object[] requireV = requireData.getValues();

                        requireTbl.getSrcDatas().getDatas().update(i, rowV);
                        requireTbl.getSrcDatas().getDatas().update(oldIdx, requireV);

                        requireData = requireTbl.fetchRow(i);
                        row = requireTbl.fetchRow(oldIdx);

                        // 安全起见引用新的
                        replaceMaterialStruct.getRepMaterials().put(ReplaceUtil.getReplaceKey(ctx, row), row);
                        replaceMaterialStruct.setRequireRowData(requireData);
                        replaceMaterialStruct.setMaterial(String.valueOf((Object) requireData.getValue(DefaultField.RequireField.MATERIAL.getName())));
                        replaceMaterialStruct.setMaterialAuxproperty((long) MRPUtil.convert(requireData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L));

                        isRecalculate = true;
                    }
                }
                replaceMaterialStructMap.put(ReplaceUtil.getReplaceKey(ctx, replaceMaterialStruct), replaceMaterialStruct);
            }
            // 记录无替代关系的主需求行
            if (ReplaceUtil.isNoReplaceMaterialAndMainMaterial(ctx, replaceStruct, requireData)) {
                mainIdx = i;
            }
        }

        if (isRecalculate && mainIdx != null) {
            RequireRowData requireData = requireTbl.fetchRow(mainIdx);
            // 需要更新一遍总的需求
            replaceDataBalanceSubStruct.setQty(MRPUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO));
            // 统一重新设置比例
            for (Integer i : wholeReplaceList) {
                RequireRowData row = requireTbl.fetchRow(i);
                Fraction ratio;
                if (mainIdx.equals(i)) {
                    ratio = Fraction.ONE;
                } else {
                    // requireData 重设过，这里要用 mainIdx 的，不能混淆了。
                    ratio = EnhancedFractionConverter.convertToFraction(
                            MRPUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO),
                            MRPUtil.convert(row.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO));
                }

                ReplaceMaterialStruct replaceMaterialStruct = replaceMaterialStructMap.get(ReplaceUtil.getReplaceKey(ctx, row));
                if (replaceMaterialStruct != null) {
                    row.update(DefaultField.RequireField.__MAIN_REPLACE_RATIO__.getName(), ratio);
                    replaceMaterialStruct.getRequireRowData().update(DefaultField.RequireField.__MAIN_REPLACE_RATIO__.getName(), ratio);
                }
            }
        }
    }

    protected ReplaceStruct getReplaceStructByReplaceRequireKey(String replaceRequireKey) {
        ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct =
                replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
        ReplaceStruct replaceStruct = null;
        if (replaceDataBalanceSubStruct != null) {
            replaceStruct = replaceDataBalanceSubStruct.getReplaceStruct();
        }
        return replaceStruct;
    }

    protected void afterReplaceOp() {
        List<DynamicObject> saves = new ArrayList<>(100);
        Map<String /* parentKey */, Map<String, String> /* RequireParentKey @ PlanOrderJSONStr */> parentMaterial2PlanOrderEntryCache = new HashMap<>(4);
        // 按需求优先级排序
        RequirePriorityComparator requirePriorityComparator = new RequirePriorityComparator(ctx);
        String calcTag = String.format("createReplaceLog.size-%s", replaceDataBalanceStruct.size());
        try (TraceSpan ts = Tracer.create("MRPMDataBalanceByReplaceStep.afterReplaceOp." + calcTag, calcTag)) {
            for (ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct subStruct : replaceDataBalanceStruct.getAllSubStruct(requirePriorityComparator)) {
                List<RequireRowData> newChildren = createRequireGenPlanOrder(subStruct);
                createReplaceLogAndRestorePlanOrder(subStruct, newChildren, saves, parentMaterial2PlanOrderEntryCache);
            }
        }
        putPlanOrderCacheAndSaveReplaceLog(parentMaterial2PlanOrderEntryCache, saves);
        replaceDataBalanceStruct.clear();
        innerRequireAfterDo();
    }

    protected void putPlanOrderCacheAndSaveReplaceLog(Map<String, Map<String, String>> parentMaterial2PlanOrderEntryCache, List<DynamicObject> saves) {
        writeReplacePlanOrderCache(parentMaterial2PlanOrderEntryCache);
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            saves.clear();
        }
    }

    protected void createReplaceLogAndRestorePlanOrder(ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct subStruct,
                                                       List<RequireRowData> newChildren, List<DynamicObject> saves,
                                                       Map<String, Map<String, String>> parentMaterial2PlanOrderEntryCache) {
        RequireRowData requireData = subStruct.getReplaceStruct().getMainReplaceM().getRequireRowData();
        String parentMaterial = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.__PARENT_MATERIAL__.getName()));
        // 根据替代日志，还原到原计划订单中
        String replaceKey = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.__REPLACE_KEY__.getName()));
        List<RequireRowData> result = ReplaceUtil.restorePlanOrderByReplaceLog(newChildren, subStruct.getReplaceStruct(), subStruct.getOriQty(), ctx);
        // 创建替代信息表
        saves.addAll(ReplaceUtil.createReplaceLog(ctx, subStruct.getReplaceStruct(), result, subStruct.getOriQty()));
        saveDynamicObj(saves);

        Map<String, String> planOrderEntryCache = parentMaterial2PlanOrderEntryCache.computeIfAbsent(parentMaterial, k -> new HashMap<>(16));
        List<Object[]> resultValues = new ArrayList<>(result.size());
        for (RequireRowData require : result) {
            resultValues.add(require.getValues());
        }

        // replace_key + 替代方案 作为键
        String key = MRPRuntimeConsts.getGroupKey(replaceKey,
                String.valueOf((Object) requireData.getValue(DefaultField.RequireField.REPLACEPLAN.getName())));
        planOrderEntryCache.put(key,
                JSON.toJSONString(resultValues, SerializerFeature.DisableCircularReferenceDetect));
    }

    private int writeCount = 0;

    protected void writeReplacePlanOrderCache(Map<String, Map<String, String>> parentMaterial2PlanOrderEntryCache) {
        String cacheKey = MRPRuntimeConsts.getGroupKey(ctx.getMRPContextId(), materialId, String.valueOf(writeCount));
        String calcTag = String.format("restorePlanOrder.size-%s", parentMaterial2PlanOrderEntryCache.size());
        try (TraceSpan ts = Tracer.create("MRPMDataBalanceByReplaceStep.afterReplaceOp." + calcTag, calcTag)) {
            for (Map.Entry<String, Map<String, String>> entry : parentMaterial2PlanOrderEntryCache.entrySet()) {
                MRPCacheManager.getInst().putSubData(ctx, MRPRuntimeConsts.getReplacePlanOrderKey(entry.getKey()), cacheKey, JSON.toJSONString(entry.getValue()));
            }
        }
        parentMaterial2PlanOrderEntryCache.clear();
        writeCount++;
    }

    protected void saveDynamicObj(List<DynamicObject> saves) {
        if (saves.size() >= 5000) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            saves.clear();
        }
    }

    protected List<RequireRowData> createRequireGenPlanOrder(ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct subStruct) {
        Map<String, BigDecimal> replaceKey2netDemandQty = new HashMap<>(4);
        return createRequireGenPlanOrder(subStruct, replaceKey2netDemandQty, subStruct.getQty());
    }

    protected List<RequireRowData> createRequireGenPlanOrder(ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct subStruct,
                                                             Map<String, BigDecimal> replaceKey2netDemandQty, BigDecimal qty) {
        ReplaceStruct replaceStruct = subStruct.getReplaceStruct();
        List<ReplaceMaterialStruct> replaceMList = sortReplaceStructList(replaceStruct);
        // 获取剩余未满足的物料平衡
        handleReplaceNetDemand(qty, subStruct, replaceMList, replaceKey2netDemandQty);

        // 剩余未满足的供应归位
        List<Integer> netDemandIdxs = new ArrayList<>(2);
        // 重新创建需求
        List<RequireRowData> newChildren = new ArrayList<>(2);
        handleReplaceRsMapping(netDemandIdxs, newChildren, subStruct, replaceMList, replaceKey2netDemandQty);

        // 针对剩余物料平衡匹配再次进行匹配
        replaceLastMatch(netDemandIdxs);
        return newChildren;
    }

    protected void replaceLastMatch(List<Integer> netDemandIdxs) {
        // 处理剩余需求平衡
        ctx.putLocalParam(LocalParamField.__IS_REPLACE_LAST_MATCH__.name(), "1");
        // 剩余需求再次创建替代件散单标记并闭口
        createReplaceSubRequireBySupplyNet(mrpCalQty4SupplyOrg, netDemandIdxs);
        modifyOccupy(samePeriodOccupy(netDemandIdxs));
        centerWarehouseMatch();
        ctx.putLocalParam(LocalParamField.__IS_REPLACE_LAST_MATCH__.name(), "0");
    }

    protected List<ReplaceMaterialStruct> sortReplaceStructList(ReplaceStruct replaceStruct) {
        List<ReplaceMaterialStruct> replaceMs = replaceStruct.getReplaceMs();
        List<ReplaceMaterialStruct> replaceMList = new ArrayList<>(replaceMs.size() + 1);
        replaceMList.add(replaceStruct.getMainReplaceM());
        replaceMList.addAll(replaceMs);
        replaceMList.sort((o1, o2) -> o1.getPriority() - o2.getPriority());
        return replaceMList;
    }

    protected boolean considerAdvDays(List<ReplaceMaterialStruct> replaceMList) {
        // 部分替代是否考虑提前期
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean considerAdvDays = (boolean) planModel.getPlanDataByParam("isconsideradvdays", false);
        if (!considerAdvDays) {
            return false;
        }
        for (ReplaceMaterialStruct struct : replaceMList) {
            RequireRowData row = struct.getRequireRowData();
            int value = (int) MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), 10070);
            if (MaterialAttribute.PURCHASEDPART.getValue() != value
                    && MaterialAttribute.STORAGEPART.getValue() != value) {
                return false;
            }
        }
        return true;
    }

    private Long getPlanDateByRequireData(RequireRowData row, BigDecimal qty) {
        List<Integer> idxs = getGrossOrgRequire(row);
        List<Integer> lastIdxs = new ArrayList<>(1);
        // begin-fetch recursive deep retrieval
        while (!idxs.isEmpty()) {
            // copy
            List<Integer> srcIdxs = new ArrayList<>(idxs);
            idxs.clear();

            for (Integer n : srcIdxs) {
                RequireRowData rSub = ctx.requireDatas().fetchRow(n);
                List<Integer> next = getGrossOrgRequire(rSub);
                if (next.isEmpty()) {
                    lastIdxs.add(n);
                } else {
                    idxs.addAll(next);
                }
            }
        }

        if (lastIdxs.isEmpty()) {
            lastIdxs.add(row.getRowIdx());
        }
        long date = Long.MAX_VALUE;
        for (Integer idx : lastIdxs) {
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx).clone();
            MRPUtil.calcDate(requireRowData, qty, ctx);

            Long orderDate = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.__ORDER_DATE__.getName()), ctx.getPlanDate().getTime());
            date = Math.min(date, orderDate);
        }
        return date;
    }

    protected static class ReplaceNetDemandResult {
        private boolean isRatioSplit = false;
        private ReplaceMaterialStruct lastReplaceStruct = null;
        /**
         * 比例分量
         */
        private List<ReplaceMaterialStruct> splitReplaceStructs = new ArrayList<>(2);
        private BigDecimal allRatio = BigDecimal.ZERO;
        /**
         * 优化比例
         */
        private Map<ReplaceMaterialStruct, BigDecimal> replaceMaterialStructBigDecimalMap = null;

        public ReplaceNetDemandResult() {
        }

        public boolean isRatioSplit() {
            return isRatioSplit;
        }

        public void setRatioSplit(boolean ratioSplit) {
            isRatioSplit = ratioSplit;
        }

        public ReplaceMaterialStruct getLastReplaceStruct() {
            return lastReplaceStruct;
        }

        public void setLastReplaceStruct(ReplaceMaterialStruct lastReplaceStruct) {
            this.lastReplaceStruct = lastReplaceStruct;
        }

        public List<ReplaceMaterialStruct> getSplitReplaceStructs() {
            return splitReplaceStructs;
        }

        public void setSplitReplaceStructs(List<ReplaceMaterialStruct> splitReplaceStructs) {
            this.splitReplaceStructs = splitReplaceStructs;
        }

        public BigDecimal getAllRatio() {
            return allRatio;
        }

        public void setAllRatio(BigDecimal allRatio) {
            this.allRatio = allRatio;
        }

        public Map<ReplaceMaterialStruct, BigDecimal> getReplaceMaterialStructBigDecimalMap() {
            return replaceMaterialStructBigDecimalMap;
        }

        public void setReplaceMaterialStructBigDecimalMap(Map<ReplaceMaterialStruct, BigDecimal> replaceMaterialStructBigDecimalMap) {
            this.replaceMaterialStructBigDecimalMap = replaceMaterialStructBigDecimalMap;
        }
    }

    protected ReplaceNetDemandResult getReplaceNetDemandResult(ReplaceStruct replaceStruct, List<ReplaceMaterialStruct> replaceMList, BigDecimal rQty) {
        boolean isRatioSplit = false;
        // 上一个正常需求比例
        ReplaceMaterialStruct lastReplaceStruct = null;
        /**
         * 比例分量
         */
        List<ReplaceMaterialStruct> splitReplaceStructs = new ArrayList<>(2);
        BigDecimal allRatio = BigDecimal.ZERO;
        boolean considerAdvDays = considerAdvDays(replaceMList);

        TreeMap<Long, List<ReplaceMaterialStruct>> date2struct = new TreeMap<>();
        for (ReplaceMaterialStruct struct : replaceMList) {
            // 排除按量取代已分配占用
            if (ReplaceMethod.SUBSTITUTE.getValue().equals(struct.getReplaceMethod())) {
                lastReplaceStruct = struct;
                continue;
            }
            if (!struct.isRatioSplit() || ReplaceStrategy.WHOLE.getValue().equals(replaceStruct.getReplaceStra())) {
                lastReplaceStruct = struct;
                break;
            }

            isRatioSplit = true;
            if (considerAdvDays) {
                Long orderDate = getPlanDateByRequireData(struct.getRequireRowData(), getRealRQty(struct.getRequireRowData(), MRPUtil.multiply(rQty, struct.getReplaceRatio())));
                if (ctx.getPlanDate().getTime() <= orderDate) {
                    allRatio = allRatio.add(struct.getReplaceRatio());
                    splitReplaceStructs.add(struct);
                }
                date2struct.computeIfAbsent(orderDate, k -> new ArrayList<>(2))
                        .add(struct);
            } else {
                if (struct.getReplaceRatio().compareTo(BigDecimal.ZERO) > 0) {
                    allRatio = allRatio.add(struct.getReplaceRatio());
                    splitReplaceStructs.add(struct);
                }
            }
        }

        if (isRatioSplit && allRatio.compareTo(BigDecimal.ZERO) <= 0 && considerAdvDays) {
            // 无可用比例时，取下单日期最晚的一组
            if (splitReplaceStructs.isEmpty()) {
                List<ReplaceMaterialStruct> list = date2struct.isEmpty() ? null : date2struct.get(date2struct.lastKey());
                if (list != null && !list.isEmpty()) {
                    splitReplaceStructs.addAll(list);
                }
            }
            for (ReplaceMaterialStruct struct : splitReplaceStructs) {
                if (struct.getReplaceRatio().compareTo(BigDecimal.ZERO) > 0) {
                    allRatio = allRatio.add(struct.getReplaceRatio());
                }
            }

            // 仍无比例时均分
            if (!splitReplaceStructs.isEmpty() && allRatio.compareTo(BigDecimal.ZERO) <= 0) {
                allRatio = new BigDecimal("100");
                BigDecimal avRatio = allRatio.divide(new BigDecimal(splitReplaceStructs.size()), 2, RoundingMode.HALF_DOWN);
                BigDecimal sumRatio = BigDecimal.ZERO;
                for (int i = 0; i < splitReplaceStructs.size(); i++) {
                    ReplaceMaterialStruct struct = splitReplaceStructs.get(i);
                    struct.setReplaceRatio(avRatio);
                    if (splitReplaceStructs.size() == i + 1) {
                        struct.setReplaceRatio(allRatio.subtract(sumRatio));
                    }
                    sumRatio = sumRatio.add(avRatio);
                }
            }
            splitReplaceStructs.removeIf(replaceMaterialStruct -> replaceMaterialStruct.getReplaceRatio().compareTo(BigDecimal.ZERO) <= 0);
        }

        // 所有可替代物料建议量为0，重新取第一个替代方式为替换的物料填补。
        if (isRatioSplit && splitReplaceStructs.isEmpty()) {
            for (ReplaceMaterialStruct struct : replaceMList) {
                if (ReplaceMethod.REPLACE.getValue().equals(struct.getReplaceMethod())) {
                    splitReplaceStructs.add(struct);
                    struct.setReplaceRatio(new BigDecimal("100"));
                    allRatio = struct.getReplaceRatio();
                    break;
                }
            }
        }

        IMRPReplaceExt imrpReplaceExt = ctx.getMrpReplaceExtPlugin();
        Map<ReplaceMaterialStruct, BigDecimal> replaceMaterialStructBigDecimalMap = imrpReplaceExt != null ? imrpReplaceExt.getReplaceAllocationRatio(ctx, replaceStruct, rQty) : null;
        if (replaceMaterialStructBigDecimalMap != null && !replaceMaterialStructBigDecimalMap.isEmpty()) {
            isRatioSplit = true;
            splitReplaceStructs.clear();
            splitReplaceStructs.addAll(replaceMaterialStructBigDecimalMap.keySet());
        }

        ReplaceNetDemandResult replaceNetDemandResult = new ReplaceNetDemandResult();

        replaceNetDemandResult.setAllRatio(allRatio);
        replaceNetDemandResult.setLastReplaceStruct(lastReplaceStruct);
        replaceNetDemandResult.setRatioSplit(isRatioSplit);
        replaceNetDemandResult.setSplitReplaceStructs(splitReplaceStructs);
        replaceNetDemandResult.setReplaceMaterialStructBigDecimalMap(replaceMaterialStructBigDecimalMap);
        return replaceNetDemandResult;
    }

    protected void handleReplaceNetDemand(BigDecimal rQty, ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct subStruct,
                                          List<ReplaceMaterialStruct> replaceMList, Map<String, BigDecimal> replaceKey2netDemandQty) {
        handleReplaceNetDemand(rQty, subStruct, replaceMList, replaceKey2netDemandQty, false);
    }

    protected void handleReplaceNetDemand(BigDecimal rQty, ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct subStruct,
                                          List<ReplaceMaterialStruct> replaceMList, Map<String, BigDecimal> replaceKey2netDemandQty, boolean onlyAddNetDemandQty) {
        ReplaceStruct replaceStruct = subStruct.getReplaceStruct();
        ReplaceNetDemandResult replaceNetDemandResult = getReplaceNetDemandResult(replaceStruct, replaceMList, rQty);
        boolean isRatioSplit = replaceNetDemandResult.isRatioSplit();
        ReplaceMaterialStruct lastReplaceStruct = replaceNetDemandResult.getLastReplaceStruct();
        List<ReplaceMaterialStruct> splitReplaceStructs = replaceNetDemandResult.getSplitReplaceStructs();
        BigDecimal allRatio = replaceNetDemandResult.getAllRatio();
        Map<ReplaceMaterialStruct, BigDecimal> replaceMaterialStructBigDecimalMap = replaceNetDemandResult.getReplaceMaterialStructBigDecimalMap();

        if (!isRatioSplit && lastReplaceStruct != null) {
            createNetDemandByRQty(subStruct, lastReplaceStruct, replaceKey2netDemandQty, setQtyPrecisionByUnit(rQty, lastReplaceStruct.getRequireRowData()), onlyAddNetDemandQty);
        } else if (isRatioSplit && !splitReplaceStructs.isEmpty()) {
            BigDecimal surplusRQty = rQty;
            for (int i = 0; i < splitReplaceStructs.size() - 1; i++) {
                ReplaceMaterialStruct struct = splitReplaceStructs.get(i);
                BigDecimal replaceRatio = struct.getReplaceRatio();
                BigDecimal newRQty;
                if (replaceMaterialStructBigDecimalMap != null && replaceMaterialStructBigDecimalMap.get(struct) != null) {
                    newRQty = replaceMaterialStructBigDecimalMap.get(struct);
                } else {
                    newRQty = MRPUtil.multiply(rQty, replaceRatio).divide(allRatio, 10, BigDecimal.ROUND_HALF_DOWN);
                }
                newRQty = setQtyPrecisionByUnit(newRQty, struct.getRequireRowData());
                surplusRQty = surplusRQty.subtract(newRQty);
                createNetDemandByRQty(subStruct, struct, replaceKey2netDemandQty, newRQty, onlyAddNetDemandQty);
            }
            lastReplaceStruct = splitReplaceStructs.get(splitReplaceStructs.size() - 1);
            createNetDemandByRQty(subStruct, lastReplaceStruct, replaceKey2netDemandQty, surplusRQty, onlyAddNetDemandQty);
        }
    }

    protected void handleReplaceRsMapping(List<Integer> netDemandIdxs, List<RequireRowData> newChildren, ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct subStruct,
                                          List<ReplaceMaterialStruct> replaceMList, Map<String, BigDecimal> replaceKey2netDemandQty) {
        for (ReplaceMaterialStruct struct : replaceMList) {
            String replaceKey = ReplaceUtil.getReplaceKey(ctx, struct);
            BigDecimal occupyRQty = subStruct.getOccupyQtyByRepMaterialKey(replaceKey);
            BigDecimal netDemandQty = replaceKey2netDemandQty.getOrDefault(replaceKey, BigDecimal.ZERO);
            BigDecimal byQty = subStruct.getByQtyByRepMaterialKey(replaceKey);
            // 针对按量取代的分配情况
            if (byQty != null) {
                removeByQtyOrderSupply(struct);
                Fraction ratio = ReplaceUtil.getMainReplaceRatio(struct.getRequireRowData());
                netDemandQty = netDemandQty.add(ratio.multiply(byQty, 10, RoundingMode.DOWN));
            }

            if (occupyRQty.compareTo(BigDecimal.ZERO) > 0) {
                boolean isVirRequire = MRPUtil.convert(struct.getRequireRowData().getValue(DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName()), Boolean.FALSE);
                if (isVirRequire && occupyRQty.compareTo(netDemandQty) > 0) {
                    // 分开建立 超出净需求的部分 和 净需求部分

                    // 超出净需求的部分，跳过供应
                    createRequireByReplaceMaterialStruct(subStruct, struct, occupyRQty.subtract(netDemandQty), newChildren, true, true);
                    if (netDemandQty.compareTo(BigDecimal.ZERO) > 0) {
                        // 净需求部分
                        createRequireByReplaceMaterialStruct(subStruct, struct, netDemandQty, newChildren, true, false);
                    }
                } else {
                    createRequireByReplaceMaterialStruct(subStruct, struct, occupyRQty, newChildren, true, false);
                }

                DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(struct.getRequireRowData().getRowIdx());
                // 修改需求行数量，重新建立供应占用
                if (rsMapping != null) {
                    rsMapping.getRequire().update(DefaultField.RequireField.QTY.getName(), getRealRQty(rsMapping.getRequire(), netDemandQty));
                    rsMapping.getRequire().update(DefaultField.RequireField.__SUPPLY_QTY__.getName(), getRealRQty(rsMapping.getRequire(), occupyRQty));
                } else if (struct.getRequireRowData().getRowIdx() >= 0) {
                    // 为需求建立一条无供应的映射
                    ctx.requireDatas().updateValue(DefaultField.RequireField.QTY.getName(), struct.getRequireRowData().getRowIdx(), getRealRQty(struct.getRequireRowData(), occupyRQty));

                    ctx.calcBalanceDetails().addMapping(ctx.requireDatas().fetchRow(struct.getRequireRowData().getRowIdx()), new ArrayList<>(0), DataBalanceTable.MatchType.LESS);
                }

                if (struct.getRepMaterials() != null) {
                    for (Map.Entry<String, RequireRowData> entry : struct.getRepMaterials().entrySet()) {
                        DataBalanceTable.RSMapping subMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(entry.getValue().getRowIdx());
                        BigDecimal qty = getSubReplaceRequireQtyByMainReplaceRequire(occupyRQty, struct.getRequireRowData(), subStruct, entry.getValue());

                        if (subMapping != null) {
                            BigDecimal origQty = qty.add(subStruct.getOccupyQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, entry.getValue())));
                            subMapping.getRequire().update(DefaultField.RequireField.QTY.getName(), qty);
                            subMapping.getRequire().update(DefaultField.RequireField.__SUPPLY_QTY__.getName(), origQty);
                        }

                        ctx.requireDatas().updateValue(DefaultField.RequireField.QTY.getName(), entry.getValue().getRowIdx(), qty);
                        if (qty.compareTo(BigDecimal.ZERO) > 0) {
                            // 替代件需求平衡（平衡供应）
                            netDemandIdxs.add(entry.getValue().getRowIdx());
                        }
                    }
                }
            } else {
                DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(struct.getRequireRowData().getRowIdx());
                // 无供应
                if (rsMapping != null) {
                    // 按量取代且带117例外时清零数量，否则去除占用
                    if (isRealByQtySub(rsMapping.getRequire()) &&
                            String.valueOf((Object) rsMapping.getRequire().getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName())).contains("117")) {
                        rsMapping.getRequire().update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);
                        rsMapping.getRequire().update(DefaultField.RequireField.__SUPPLY_QTY__.getName(), BigDecimal.ZERO);
                    } else {
                        // 去除占用
                        removeRsMapping(struct.getRequireRowData().getRowIdx(), rsMapping);
                    }
                }
                if (struct.getRepMaterials() != null) {
                    for (Map.Entry<String, RequireRowData> entry : struct.getRepMaterials().entrySet()) {
                        DataBalanceTable.RSMapping subMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(entry.getValue().getRowIdx());
                        if (subMapping != null) {
                            // 去除子占用
                            removeRsMapping(entry.getValue().getRowIdx(), subMapping);
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除按量取代需求上带115例外的供应，并把例外信息转到映射上
     */
    protected void removeByQtyOrderSupply(ReplaceMaterialStruct struct) {
        RequireRowData requireData = struct.getRequireRowData();
        List<Integer> idxs = getAllGrossOrgRequire(requireData);
        idxs.add(requireData.getRowIdx());

        for (Integer idx : idxs) {
            DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx);
            if (rsMapping != null && rsMapping.getSupplys() != null) {
                String[] exeMsg = new String[]{"", ""};
                rsMapping.getSupplys().removeIf(rowData -> {
                    String exe = MRPUtil.convert(rowData.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), "");
                    if (exe.contains("115")) {
                        exeMsg[0] = MRPUtil.convert(rowData.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()), "");
                        exeMsg[1] = MRPUtil.convert(rowData.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), "");
                        return true;
                    }
                    return false;
                });
                if (!exeMsg[1].isEmpty()) {
                    rsMapping.setExceptionMsg(exeMsg[0]);
                    rsMapping.setExceptionNumber(exeMsg[1]);
                }
            }
        }
    }

    protected void removeRsMapping(int rowIdx, DataBalanceTable.RSMapping rsMapping) {
        ctx.calcBalanceDetails().removeRsMapping(rowIdx, rsMapping);
    }

    private void createNetDemandByRQty(ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct subStruct,
                                       ReplaceMaterialStruct struct, Map<String, BigDecimal> replaceKey2netDemandQty,
                                       BigDecimal rQty, boolean onlyAddNetDemandQty) {
        if (rQty.compareTo(BigDecimal.ZERO) > 0) {
            String replaceKey = ReplaceUtil.getReplaceKey(ctx, struct);
            replaceKey2netDemandQty.put(replaceKey, rQty.add(replaceKey2netDemandQty.getOrDefault(replaceKey, BigDecimal.ZERO)));
            if (!onlyAddNetDemandQty) {
                subStruct.addOccupyQtyByRepMaterialKey(replaceKey, rQty);
            }
        }
    }

    private BigDecimal getRealRQty(RequireRowData requireData, BigDecimal rQty) {
        Fraction ratio = ReplaceUtil.getMainReplaceRatio(requireData);
        MRPUtil.UnitPrecisionParam unitPrecisionParam = MRPUtil.getUnitPrecisionParam(requireData.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);
        return ratio.dividedBy(rQty, unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
    }

    private void createRequireByReplaceMaterialStruct(ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct,
                                                      ReplaceMaterialStruct struct, BigDecimal rQty, List<RequireRowData> newChildren) {
        createRequireByReplaceMaterialStruct(replaceDataBalanceSubStruct, struct, rQty, newChildren, false, false);
    }

    private void createRequireByReplaceMaterialStruct(ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct,
                                                      ReplaceMaterialStruct struct, BigDecimal rQty, List<RequireRowData> newChildren,
                                                      boolean isFillRequire, boolean isJumpSupply) {
        RequireRowData requireData = struct.getRequireRowData();

        if (isFillRequire) {
            requireData = requireData.clone();
            requireData = DataBalanceUtil.fillDependentRequire(requireData.getBomRow(), requireData, this.ctx);
            requireData.update(DefaultField.RequireField.ISJUMPSUPPLY.getName(), isJumpSupply);
        }

        BigDecimal qty = getRealRQty(requireData, rQty);

        requireData.update(DefaultField.RequireField.QTY.getName(), qty);
        calcStandQty(qty, requireData);

        newChildren.add(requireData);
        createSubRequireByReplaceMaterialStruct(replaceDataBalanceSubStruct, struct, newChildren, isFillRequire, isJumpSupply);
    }

    private void createSubRequireByReplaceMaterialStruct(ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct,
                                                         ReplaceMaterialStruct struct, List<RequireRowData> newChildren,
                                                         boolean isFillRequire, boolean isJumpSupply) {
        RequireRowData requireData = struct.getRequireRowData();
        Fraction ratio = ReplaceUtil.getMainReplaceRatio(requireData);
        BigDecimal mQty = MRPUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        MRPUtil.UnitPrecisionParam unitPrecisionParam = MRPUtil.getUnitPrecisionParam(requireData.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);

        HashMap<String, RequireRowData> repMap = struct.getRepMaterials();
        if (repMap != null) {
            // 按主料已占用数量折算子料数量
            BigDecimal qty = replaceDataBalanceSubStruct.getOccupyQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(this.ctx, struct));
            qty = ratio.dividedBy(qty, unitPrecisionParam.scale, unitPrecisionParam.roundingMode);

            for (Map.Entry<String, RequireRowData> entry : repMap.entrySet()) {
                RequireRowData repRow = entry.getValue();
                if (isFillRequire) {
                    repRow = repRow.clone();
                    repRow = DataBalanceUtil.fillDependentRequire(repRow.getBomRow(), repRow, this.ctx);
                    repRow.update(DefaultField.RequireField.ISJUMPSUPPLY.getName(), isJumpSupply);
                }

                BigDecimal newQty = ReplaceUtil.calcReplaceMaterialQty(qty, mQty, repRow, ctx);

                repRow.update(DefaultField.RequireField.QTY.getName(), newQty);
                calcStandQty(newQty, repRow);

                newChildren.add(repRow);
            }
        }
    }

    protected void calcStandQty(BigDecimal qty, RequireRowData rowData) {
        boolean isScrapRation = ctx.isScrapRation();
        if (isScrapRation) {
            BigDecimal scraprate = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.getName()), BigDecimal.ZERO);
            BigDecimal fixedscrap = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.__FIXSCRAP__.getName()), BigDecimal.ZERO);
            String wastagerateformula = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()), "B");
            MRPUtil.UnitPrecisionParam unitPrecisionParam = MRPUtil.getUnitPrecisionParam(rowData.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);
            BigDecimal startQty = qty;
            if (wastagerateformula.equals("A")) {
                startQty = MRPUtil.multiply(qty.subtract(fixedscrap), BigDecimal.ONE.subtract(scraprate)).setScale(unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
            } else if (wastagerateformula.equals("B")) {
                startQty = qty.subtract(fixedscrap).divide(BigDecimal.ONE.add(scraprate), unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
            }
            rowData.update(DefaultField.RequireField.STAND_QTY.getName(), startQty);
        } else {
            rowData.update(DefaultField.RequireField.STAND_QTY.getName(), qty);
        }
    }

    private void generalReplaceOptimumDataBalance(List<Integer> generalReplaceRequireIdxs) {
        new MRPRepalceGlobalOptimumStep(ctx, isReplaceBalance, materialId, replaceDataBalanceStruct, generalReplaceRequireIdxs,ctx.calcBalanceDetails().getCalcSeq()).execute();
    }

    @Override
    protected boolean isFilterRequire(RequirementDataTable requireTbl, Integer rowIdx) {
        RequireRowData require = requireTbl.fetchRow(rowIdx);
        String replaceRequireKey = require.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        boolean isReplaceRequire = replaceRequireKey != null;
        // 过滤没有替代子需求键的替代需求
        return isReplaceRequire && require.getValue(DefaultField.RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName()) == null;
    }

    @Override
    protected void beforeSingleModifyOccupy(RequireRowData requireData, IMRPEnvProvider ctx) {
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct =
                replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
        boolean lastReplace = MRPUtil.convert(ctx.getLocalParams(LocalParamField.__IS_REPLACE_LAST_MATCH__.name()), Boolean.FALSE);

        if (lastReplace || replaceDataBalanceSubStruct == null) {
            super.beforeSingleModifyOccupy(requireData, ctx);
        } else {
            // 设置组合配置分量
            Integer idx = requireData.getInteger(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName());
            BigDecimal replaceQty;
            if (idx != null) {
                replaceQty = getSubReplaceRequireQty(requireData, replaceDataBalanceSubStruct, idx);
            } else {
                Fraction ratio = ReplaceUtil.getMainReplaceRatio(requireData);
                replaceQty = ratio.dividedBy(replaceDataBalanceSubStruct.getQty(), 10, RoundingMode.DOWN);
            }
            // 根据单位的精度设置分量
            replaceQty = setQtyPrecisionByUnit(replaceQty, requireData);
            // 如果已经按量取代了，则使用按量取代的值
            BigDecimal byOrderQty = replaceDataBalanceSubStruct.getByQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, requireData));
            replaceQty = byOrderQty != null ? byOrderQty : getRQtyByQtySubstitute(requireData, replaceQty);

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

    protected BigDecimal setQtyPrecisionByUnit(BigDecimal qty, RequireRowData requireData) {
        MRPUtil.UnitPrecisionParam unit = MRPUtil.getUnitPrecisionParam(requireData.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);
        return qty.setScale(unit.scale, unit.roundingMode);
    }

    protected BigDecimal getSubReplaceRequireQty(RequireRowData requireData, ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct, int idx) {
        RequireRowData mainRequire = ctx.requireDatas().fetchRow(idx);
        BigDecimal replaceQty = replaceDataBalanceSubStruct.getOccupyQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, mainRequire));
        if (replaceQty.compareTo(BigDecimal.ZERO) > 0) {
            replaceQty = getSubReplaceRequireQtyByMainReplaceRequire(replaceQty, mainRequire, replaceDataBalanceSubStruct, requireData);
        }
        return replaceQty;
    }

    protected BigDecimal getSubReplaceRequireQtyByMainReplaceRequire(BigDecimal replaceQty, RequireRowData mainRequire,
                                                                     ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct, RequireRowData requireData) {
        // 基于主料替代比例和分量比计算得到的替代数量
        Fraction ratio = ReplaceUtil.getMainReplaceRatio(mainRequire);
        BigDecimal mQty = MRPUtil.toBigDecimal(mainRequire.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        BigDecimal childQty = MRPUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        Fraction mQtyRatio = EnhancedFractionConverter.convertToFraction(mQty, childQty);

        ratio = ratio.multiply(mQtyRatio);
        replaceQty = ratio.dividedBy(replaceQty, 10, RoundingMode.DOWN);
        // 扣减子料已占用的数量
        return replaceQty.subtract(replaceDataBalanceSubStruct.getOccupyQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, requireData)));
    }

    @Override
    protected void addMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData,
                              DataBalanceTable.MatchType matchType) {
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        boolean lastReplace = MRPUtil.convert(ctx.getLocalParams(LocalParamField.__IS_REPLACE_LAST_MATCH__.name()), Boolean.FALSE);

        if (!occupyData.isEmpty() && StringUtils.isNotEmpty(replaceRequireKey) && !lastReplace) {
            ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct =
                    replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
            if (replaceDataBalanceSubStruct != null) {
                // 合并供应量
                BigDecimal sum = BigDecimal.ZERO;
                for (RowData s : occupyData) {
                    sum = sum.add(MRPUtil.toBigDecimal(s.getValue(DefaultField.SupplyField.QTY.getName())));
                }
                BigDecimal byOrderQty = replaceDataBalanceSubStruct.getByQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, requireData));
                if (byOrderQty != null) {
                    replaceDataBalanceSubStruct.subByQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, requireData), sum);
                } else {
                    // 记录替代数量
                    String replacemethod = requireData.getString(DefaultField.RequireField.REPLACEMETHOD.getName());
                    boolean isbyqty = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.ISBYQTY.getName()), Boolean.FALSE);
                    // 按量取代的内部子需求，需要记录一下内部的占用情况
                    boolean isInternalSubRequire = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.__IS_SUB_INTERNAL_.getName()), Boolean.FALSE);
                    isInternalSubRequire = isInternalSubRequire || requireData.getValue(DefaultField.RequireField.__INTERNAL_OCCUPY_SUPPLY__.getName()) != null;
                    if (ReplaceMethod.SUBSTITUTE.getValue().equals(replacemethod) && isbyqty && isInternalSubRequire) {
                        Integer srcIdx = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName()), requireData.getRowIdx()); // 对于主料
                        byQtyInner2SupplyQty.put(srcIdx, byQtyInner2SupplyQty.getOrDefault(srcIdx, BigDecimal.ZERO).add(sum));
                    }
                    Integer idx = requireData.getInteger(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName());
                    if (idx != null) {
                        replaceDataBalanceSubStruct.addOccupyQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, requireData), sum);
                    } else {
                        Fraction ratio = ReplaceUtil.getMainReplaceRatio(requireData);
                        MRPUtil.UnitPrecisionParam unit = MRPUtil.getUnitPrecisionParam(requireData.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);
                        BigDecimal setQtyPrecisionByUnit = ratio.multiply(sum, unit.scale, RoundingMode.UP);
                        BigDecimal subQty;
                        // 未达到总分量(单位精度后)时按实际折算数量扣减，否则扣减全部
                        if (setQtyPrecisionByUnit.compareTo(replaceDataBalanceSubStruct.getQty()) < 0 &&
                                !MRPCalculateService.areAlmostEqual(setQtyPrecisionByUnit, replaceDataBalanceSubStruct.getQty(), unit.scale, unit.roundingMode)) {
                            subQty = ratio.multiply(sum, unit.scale, unit.roundingMode);
                        } else {
                            subQty = replaceDataBalanceSubStruct.getQty();
                        }
                        replaceDataBalanceSubStruct.subQty(ReplaceUtil.getReplaceKey(ctx, requireData), subQty);
                    }
                }
            }
        }

        super.addMapping(detailTbl, requireData, occupyData, matchType);
    }

    /**
     * @param qty         按量取代数量
     */
    protected void addQtySubstitutePlanOrder(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData, BigDecimal qty) {
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        if (StringUtils.isNotEmpty(replaceRequireKey)) {
            ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct =
                    replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
            if (replaceDataBalanceSubStruct != null) {
                String replacemethod = requireData.getString(DefaultField.RequireField.REPLACEMETHOD.getName());
                boolean isbyqty = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.ISBYQTY.getName()), Boolean.FALSE);
                if (ReplaceMethod.SUBSTITUTE.getValue().equals(replacemethod) && isbyqty && !isFabricatedpart(requireData)) {
                    ByQtyStruct byQtyStruct = getByQtyStruct(requireData);
                    if (byQtyStruct != null && qty.compareTo(BigDecimal.ZERO) > 0) {
                        RowData supply = getPlanOrderSupply(ctx, requireData, qty);
                        supply.update(DefaultField.SupplyField.ORIGINQTY.getName(), supply.getValue(DefaultField.SupplyField.QTY.getName()));
                        supply.update(DefaultField.SupplyField.QTY.getName(), qty);
                        String msg = ResManager.loadKDString("按量取代用量不足，请补足用量。", "MRPMDataBalanceByReplaceStep_0", "mmc-mrp-mservice-calcnode");
                        supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), msg);
                        String num = "115";
                        supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), num);

                        supply = ctx.supplyDatas().fetchRow(ctx.supplyDatas().fill(supply));

                        List<Integer> sps = new ArrayList<>(1);
                        sps.add(supply.getRowIdx());
                        ctx.supplyDatas().lock(sps, requireData.getRowIdx());
                        occupyData.add(supply);
                        // 补充设置单据编号和订单ID属性
                        requireData.update(DefaultField.RequireField.__INVLEVEL_BILLNUMBER__.getName(), supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
                        requireData.update(DefaultField.RequireField.__PO_ID__.getName(),
                                supply.getValue(DefaultField.SupplyField.BILLID.getName()));
                        addMapping(detailTbl, requireData, occupyData, DataBalanceTable.MatchType.LESS);
                        requireData.update(DefaultField.RequireField.QTY.getName(), qty);
                    }
                }
            }
        }
    }

    /**
     * @param planOrderQty 计划订单数量
     */
    protected void afterAddQtySubstitutePlanOrder(RequireRowData requireData, BigDecimal planOrderQty) {
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        if (StringUtils.isNotEmpty(replaceRequireKey)) {
            ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
            if (replaceDataBalanceSubStruct != null) {
                replaceDataBalanceSubStruct.addByQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, requireData), planOrderQty);
            }
        }
    }

    /**
     * 替代总量优先 or 替代优先级优先
     *
     * @return true 总量优先   false  优先级优先
     */
    private boolean isReplaceTotalQtyPriority() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        String supplyPriorityModule = planModel.getPlanDataByParam("replacesppriority", "A");
        return "A".equals(supplyPriorityModule) || StringUtils.isEmpty(supplyPriorityModule);
    }

    protected boolean isGlobalQtyOptimum() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        return (boolean) planModel.getPlanDataByParam("isreplaceoptimum", false);
    }

    /**
     * 与首次计算非替代需求的配置保持一致
     */
    protected boolean enableRsMappingOptAdjust() {
        return isFirstCalcNoReplaceRequireImpl();
    }

    protected boolean isFirstCalcNoReplaceRequireImpl() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        return (boolean) planModel.getPlanDataByParam("isfirstcalcindepend", false);
    }

    protected boolean isNoReplaceRequire(Set<String> subReplaceOldMaterials, RequireRowData requireData) {
        String material = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        return subReplaceOldMaterials.contains(material) && isNoReplaceRequire(requireData);
    }

    protected boolean isNoReplaceRequire(RequireRowData requireData) {
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        boolean isReplaceRequire = replaceRequireKey != null;
        return !isReplaceRequire;
    }
}
