package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.calcnode.framework.step.queue.UniqueQueue;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.common.enums.ExceptionInfo;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.ModelUtil;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.struct.ByQtyStruct;
import kd.mmc.mrp.model.struct.CycleMergeStruct;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.mservice.batchpolicy.BatchCalcService;
import kd.mmc.mrp.mservice.batchpolicy.DirectLotBatchService;
import kd.mmc.mrp.mservice.batchpolicy.FixedBatchService;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.QuotaAllocationUtil;
import kd.mmc.mrp.vo.MergeCycleVo;

public class MRPMDataBalanceStep extends AbstractMRPSubStep {

    private static Log logger = LogFactory.getLog(MRPMDataBalanceStep.class);

    protected List<RequireRowData> collaborates = new ArrayList<>(7);

    protected List<RequireRowData> internalNetDemands = new ArrayList<>(7);

    protected List<RequireRowData> invInnerTransferDemands = new ArrayList<>(7);

    protected Set<Integer> addByQtyRequires = new HashSet<>(2);
    protected TreeMap<String, List<Integer>> sorted = new TreeMap<>();
    protected boolean isReplaceBalance = false;
    // 非替代匹配默认非空匹配。
    protected boolean isNullValueMatch = false;
    protected Map<String, BigDecimal> poNum2RequireQty;
    protected Map<String, Map<String, BigDecimal>> supplyOccupyQty;
    // 安全库存、再订货点的默认取值
    protected boolean lessOrEqualRestock = true;
    protected CycleMergeStruct batchCycleMergeStruct = new CycleMergeStruct();

    // 历史供应商配额比例
    protected Map<String, Map<String, BigDecimal>> historySupplierQty = new HashMap<>(2);

    protected Set<Integer> innerSrcRequireIdxs = new HashSet<>(2);
    protected Set<Integer> handledInnerSrcRequireIdxs = new HashSet<>(2);

    // 跨集团域内部组织需求。
    protected UniqueQueue<Integer> otherOrgRequireIdxs = new UniqueQueue<>();

    protected int calcSeq = 1;
    
    //保存释放按量取代供给量的数据
    protected Map<Integer, BigDecimal> byQtyInner2SupplyQty = new HashMap<>(0);

    public MRPMDataBalanceStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    /**
     *
     * @param ctx 引导器上下文对象
     * @param isReplaceBalance true:替代品匹配 false:非替代品匹配
     */
    public MRPMDataBalanceStep(IMRPEnvProvider ctx, boolean isReplaceBalance) {
        super(ctx);
        this.isReplaceBalance = isReplaceBalance;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected IMRPResult executeImpl() {
        String inv_plan_calc_settings = (String)ctx.getCfgValue(EnvCfgItem.INV_PLAN_CALC_SETTINGS);
        if(StringUtils.equalsIgnoreCase("EXCLUDE_ROP", inv_plan_calc_settings)){
            lessOrEqualRestock = false;
        }
        poNum2RequireQty = ctx.getPoNum2InvRequireQty();
        supplyOccupyQty = ctx.getSupplyOccupyQty();
        // * . 计算所需数据平衡
        RequirePriorityLevelModel requirePriorityLevelModel = getRequirePriorityLevelCol();
        cycleOccupy(requirePriorityLevelModel.getPriorityIter(), requirePriorityLevelModel.getrCol());

        // * 计算下层跨组织内部独立需求
        //按生成交易关系，循环生成需求，计算占用供给信息
        MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg = new MRPCalQty4SupplyOrg(ctx);
        collaborates.addAll(handleInnerGross(ctx, internalNetDemands, mrpCalQty4SupplyOrg));
        this.resolveInnerTransfer();
        collaborates.addAll(invInnerTransferDemands);
        // * . 清除本步骤使用的本地参数，返回计算结果
        ctx.removeLocalParam("kd.mmc.mrp.model.table.utils.DataBalanceUtil.getSupplyPlanScope");
        ctx.removeLocalParam("kd.mmc.mrp.model.table.utils.DataMatchUtils.findSupplysUtilImpl");
        ctx.removeLocalParam(LocalParamField.NO_BENCH_NETDEMAND_QTYS.name());
        ctx.removeLocalParam(LocalParamField.CHILD_BENCH_NETDEMAND_QTYS.name());
        return new MRPDataBalanceResult(collaborates);
    }

    /**
     * 内部交易转销售需求，拆分组织供给需求
     */
    protected List<RequireRowData> handleInnerGross(IMRPEnvProvider ctx, List<RequireRowData> internalNetDemands,
        MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg) {
        List<RequireRowData> collaborates = new ArrayList<>(internalNetDemands.size());
        collaborates.addAll(internalNetDemands);
        for (RequireRowData requireData : internalNetDemands) {
            requireData.update(RequireField.SUPPLYORGUNIT.getName(), null);
            requireData.update(RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), null);
            List<RequireRowData> result = mrpCalQty4SupplyOrg.splitRequireBySupplyNet(ctx, ctx.requireDatas(), requireData, false);
            collaborates.addAll(result);
        }
        return collaborates;
    }

    protected RequirePriorityLevelModel getRequirePriorityLevelCol() {
        //  获取优先级的列以及优先级循环顺序
        final PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
        final RequirementDataTable requireTbl = ctx.requireDatas();
        ColumnDatas rCol;
        Iterator<Comparable<?>> priorityIter;
        if (PriorityLevelApplyType.DYNAMIC == plat) {
            rCol = requireTbl.getCol(RequireField.__PRIORITY_LEVEL__.name());
            priorityIter = rCol.descendingIterator();
        } else {
            rCol = requireTbl.getCol(RequireField.DATE.getName());
            priorityIter = rCol.ascendingIterator();
        }
        return new RequirePriorityLevelModel(rCol,priorityIter);
    }

    public static class RequirePriorityLevelModel{
        private ColumnDatas rCol;
        private Iterator<Comparable<?>> priorityIter;

        public RequirePriorityLevelModel(ColumnDatas rCol, Iterator<Comparable<?>> priorityIter) {
            this.rCol = rCol;
            this.priorityIter = priorityIter;
        }

        public ColumnDatas getrCol() {
            return rCol;
        }

        public Iterator<Comparable<?>> getPriorityIter() {
            return priorityIter;
        }
    }

    /**
     * 按优先级循环，依次对需求进行同期占用和修正占用
     *
     * @param priorityIter 优先级循环多迭代器。支持按日期或按优先级排序的计算
     * @param rCol 需求表优先级列的列对象
     */
    @SuppressWarnings("unchecked")
    protected void cycleOccupy(final Iterator<Comparable<?>> priorityIter,final ColumnDatas rCol) {
        long redisAccTime = 0L;
        StringBuilder key = new StringBuilder();
        RequirementDataTable requireTbl = ctx.requireDatas();
        //  按优先级共享匹配供应满足需求计算
        List<Comparable<?>> requires = new ArrayList<>();
        while(priorityIter.hasNext()){
            requires.add(priorityIter.next());
        }

        // 先计算空需求的库存计划占用，循环合并的需求在循环结束后统一计算
        this.calcInvPlanEmptyRequire();
        batchCycleMergeStruct.clear();
        for (Comparable<?> next : requires) {
            long start = System.currentTimeMillis();
            ctx.testEnvStatus();
            redisAccTime += (System.currentTimeMillis() - start);
            List<Integer> requireRowIdxs = rCol.get(next);
            this.sortRequireByDefault(requireTbl, key, requireRowIdxs);
            modifyOccupy(samePeriodOccupy(requireRowIdxs));
        }
        // 处理按周期合并的需求
        invPlanCycleMergeRequireCalc(ctx, batchCycleMergeStruct);

        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(
                String.format("ctxid: %s, mrprunner-mrpmdatabalance-cacheacctime timecost: %s(ms)", ctx.getMRPContextId(), redisAccTime));
        }
    }

    /**
     * 首次数据平衡时，对库存计划的空需求进行占用计算
     */
    protected void calcInvPlanEmptyRequire() {
        boolean isFirstCalc = "1".equals(ctx.getLocalParams(LocalParamField.__IS_FIRST_DATA_BALANCE__.name()));
        if (!ctx.getInvPlanKey2Require().isEmpty() && isFirstCalc) {
            List<Integer> requireRowIdxs = new ArrayList<>(ctx.getInvPlanKey2Require().size());
            for (RequireRowData require : ctx.getInvPlanKey2Require().values()) {
                requireRowIdxs.add(require.getRowIdx());
            }
            modifyOccupy(samePeriodOccupy(requireRowIdxs));
        }
    }

    /**
     * 默认：依需求日期、数量、单据ID、分录ID、物料、父项物料、行号升序
     * @param requireTbl
     * @param key
     * @param requireRowIdxs
     */
    protected void sortRequireByDefault(RequirementDataTable requireTbl, StringBuilder key,
            List<Integer> requireRowIdxs) {
        PlanModel pm = ctx.getService(PlanModel.class);
        boolean isInvPlan = pm.isReorderPoint() || pm.isMaxMinInventory();
        boolean isbatchpolicy = (boolean) pm.getPlanDataByParam("isbatchpolicy", true);
        sorted.clear();
        List<Integer> sortRequireRowIdxs = new ArrayList<>(requireRowIdxs.size());
        for (Integer rowIdx : requireRowIdxs) {
            boolean is_inv_water_level = MRPUtil.convert(requireTbl.getValue(RequireField.IS_INV_WATER_LEVEL.getName(), rowIdx), Boolean.FALSE);
            boolean isInternalSubRequire = MRPUtil.convert(requireTbl.getValue(RequireField.__IS_SUB_INTERNAL_.getName(), rowIdx), Boolean.FALSE);
            // 锁定状态、水平线需求、内部独立子项物料不能进行平衡。
            if (requireTbl.isLock(rowIdx) || is_inv_water_level || isInternalSubRequire || isFilterRequire(requireTbl, rowIdx)) {
                continue;
            }
            RequireRowData require = requireTbl.fetchRow(rowIdx);
            boolean isNewInvRequire = InvPlanUtil.isNewInvRequire(ctx, require);
            // 水位平衡需区分物料批次规则获取对应的批量策略
            if (isInvPlan && isNewInvRequire ) {
                String batchpolicy = require.getString(RequireField.BATCHPOLICY.getName());
                boolean ispurquota = isPurchaseQuota(require);
                // 批量策略为C，且启用配额分配或批量策略参数时，进入周期合并计算
                if ("C".equals(batchpolicy) && (ispurquota || isbatchpolicy)) {
                    initCycleRequires(batchCycleMergeStruct, require);
                    continue;
                }
            }
            sortRequireRowIdxs.add(rowIdx);
            // 替代处理
            if (this.isByQtySubAndInDepend(require)) {
                BigDecimal qty = MRPUtil.convert(requireTbl.getValue(RequireField.QTY.getName(), rowIdx), BigDecimal.ZERO);
                // 汇总替代物料上一层需求量
                this.putRQtyByQtySubstitute(require, qty);
            }
        }
        requireRowIdxs.clear();
        sortRequireRowIdxs.sort((rowIdx1, rowIdx2) -> {
            // 1. 需求日期
            Long date1 = MRPUtil.convert(requireTbl.getValue(RequireField.DATE.getName(), rowIdx1), System.currentTimeMillis());
            Long date2 = MRPUtil.convert(requireTbl.getValue(RequireField.DATE.getName(), rowIdx2), System.currentTimeMillis());
            if (date1.compareTo(date2) != 0) {
                return date1.compareTo(date2);
            }
            // 2. 需求数量
            BigDecimal qty1 = MRPUtil.convert(requireTbl.getValue(RequireField.QTY.getName(), rowIdx1), BigDecimal.ZERO);
            BigDecimal qty2 = MRPUtil.convert(requireTbl.getValue(RequireField.QTY.getName(), rowIdx2), BigDecimal.ZERO);
            if (qty1.compareTo(qty2) != 0) {
                return qty1.compareTo(qty2);
            }
            // 3. 单据ID
            String billId1 = String.valueOf((Object) requireTbl.getValue(RequireField.BILLID.getName(), rowIdx1));
            String billId2 = String.valueOf((Object) requireTbl.getValue(RequireField.BILLID.getName(), rowIdx2));
            if (billId1.compareTo(billId2) != 0) {
                return billId1.compareTo(billId2);
            }
            // 4. 单据分录ID
            String entryId1 = String.valueOf((Object) requireTbl.getValue(RequireField.BILLENTRYID.getName(), rowIdx1));
            String entryId2 = String.valueOf((Object) requireTbl.getValue(RequireField.BILLENTRYID.getName(), rowIdx2));
            if (entryId1.compareTo(entryId2) != 0) {
                return entryId1.compareTo(entryId2);
            }
            // 5. 物料ID
            Long mId1 = MRPUtil.convert(requireTbl.getValue(RequireField.MATERIAL.getName(), rowIdx1), 0L);
            Long mId2 = MRPUtil.convert(requireTbl.getValue(RequireField.MATERIAL.getName(), rowIdx2), 0L);
            if (mId1.compareTo(mId2) != 0) {
                return mId1.compareTo(mId2);
            }
            // 6. 父级物料ID
            Long parentMId1 = MRPUtil.convert(requireTbl.getValue(RequireField.__REAL_PARENT_MATERIAL__.getName(), rowIdx1), 0L);
            Long parentMId2 = MRPUtil.convert(requireTbl.getValue(RequireField.__REAL_PARENT_MATERIAL__.getName(), rowIdx2), 0L);
            if (parentMId1.compareTo(parentMId2) != 0) {
                return parentMId1.compareTo(parentMId2);
            }
            // 7. 行号
            return rowIdx1.compareTo(rowIdx2);
        });
        requireRowIdxs.addAll(sortRequireRowIdxs);
        sorted.clear();
    }

    protected boolean isFilterRequire(RequirementDataTable requireTbl, Integer rowIdx) {
        return false;
    }

    protected void invPlanCycleMergeRequireCalc(IMRPEnvProvider ctx, CycleMergeStruct batchCycleMergeStruct){
        for(Map.Entry<Long, List<Integer>> specialentry : batchCycleMergeStruct.getSpecialRequires().entrySet()){
            List<Integer> specialList = specialentry.getValue();
            RequireRowData require = ctx.requireDatas().fetchRow(specialList.get(0));
            long specialperiod = require.getLong(RequireField.SPECIFIEDPERIOD.getName()) == null ? 0L :
                require.getLong(RequireField.SPECIFIEDPERIOD.getName());
                dealSpecialCycles(ctx, specialList, specialentry.getKey(), specialperiod);
        }
        for(Map.Entry<Long, List<Integer>> dynamicentry : batchCycleMergeStruct.getDynamicRequires().entrySet()){
            List<Integer> dynamicList = dynamicentry.getValue();
            RequireRowData require = ctx.requireDatas().fetchRow(dynamicList.get(0));
            Integer dynamicperiod = require.getInteger(RequireField.DYNAMICCYCLE.getName()) == null ? 0 :
                    require.getInteger(RequireField.DYNAMICCYCLE.getName()) ;
            dealDynamicCycles(ctx, dynamicList, dynamicentry.getKey(), dynamicperiod);
        }
        for(Map.Entry<Long, List<Integer>> fixedEntry : batchCycleMergeStruct.getFixedRequires().entrySet()){
            List<Integer> fixedList = fixedEntry.getValue();
            RequireRowData require = ctx.requireDatas().fetchRow(fixedList.get(0));
            Integer fixedperiod = require.getInteger(RequireField.FIXEDPERIOD.getName()) == null ? 0 :
                    require.getInteger(RequireField.FIXEDPERIOD.getName()) ;
            dealFixedCycles(ctx, fixedList, fixedEntry.getKey(), fixedperiod);
        }
    }

    private void dealSpecialCycles(IMRPEnvProvider ctx, List<Integer> specialList, Long mpId, Long specialperiod){
        sortRequire(ctx,specialList);
        Map<Long, List<Integer>> cycleDate2Require = new LinkedHashMap<>();
        List<MergeCycleVo> cycleList = MRPUtil.getMergeCycleVos(ctx,specialperiod);
        Iterator<MergeCycleVo> cycleIts = cycleList.iterator();
        Date nxdate = null;
        MergeCycleVo cycleVo = null;
        Date mergeDate = null;
        for (Integer idx : specialList) {
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
            nxdate = new Date(MRPUtil.convert(requireRowData.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()), 0L));
            if (cycleVo == null && cycleIts.hasNext()) {
                cycleVo = cycleIts.next();
            }
            if (cycleVo != null) {
                while (nxdate.compareTo(cycleVo.getEndDate()) > 0 && cycleIts.hasNext()) {
                    cycleVo = cycleIts.next();
                }

                if (nxdate.compareTo(cycleVo.getStartDate()) >= 0 && nxdate.compareTo(cycleVo.getEndDate()) <= 0) {
                    mergeDate = cycleVo.getMergeDate();
                } else {
                    mergeDate = nxdate;
                }
            } else {
                mergeDate = nxdate;
            }

            List<Integer> list = cycleDate2Require.computeIfAbsent(mergeDate.getTime(), k -> new ArrayList<>(2));
            list.add(idx);        
        }
        dealCycleRequires(cycleDate2Require, mpId);
         
    }

    private void dealDynamicCycles(IMRPEnvProvider ctx, List<Integer> dynamicList, Long mpId, Integer dynamicperiod) {
        sortRequire(ctx, dynamicList);
        Map<Long, List<Integer>> cycleDate2Require = new LinkedHashMap<>();
        Date nxdate = null;
        List<Long> dateSet = new ArrayList<>(2);
        for (Integer idx : dynamicList) {
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
            nxdate = new Date(MRPUtil.convert(requireRowData.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()), 0L));
            if (dateSet.isEmpty() || !dateSet.get(dateSet.size() - 1).equals(nxdate.getTime())) {
                dateSet.add(nxdate.getTime());
            }
            int i = (dateSet.size() - 1) % dynamicperiod;
            List<Integer> list =
                    cycleDate2Require.computeIfAbsent(dateSet.get(dateSet.size() - 1 - i), k -> new ArrayList<>(2));
            list.add(idx);
        }
        dealCycleRequires(cycleDate2Require, mpId);
    }

    private void dealFixedCycles(IMRPEnvProvider ctx, List<Integer> fixedList, Long mpId, Integer fixedperiod) {
        sortRequire(ctx, fixedList);
        Date startDate = null;
        Date nxdate = null;
        Date endDate = null;
        Map<Long, List<Integer>> cycleDate2Require = new LinkedHashMap<>();
        for (Integer idx : fixedList) {
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
            if (startDate == null) {
                startDate = new Date(MRPUtil.convert(requireRowData.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()), 0L));
            }
            nxdate = new Date(MRPUtil.convert(requireRowData.getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName()), 0L));
            endDate = MRPUtil.addDays(startDate, fixedperiod);

            while (nxdate.compareTo(endDate) >= 0) {
                startDate = MRPUtil.addDays(startDate, fixedperiod);
                endDate = MRPUtil.addDays(startDate, fixedperiod);
            }
            List<Integer> requires =
                    cycleDate2Require.computeIfAbsent(startDate.getTime(), k -> new ArrayList<>(7));
            requires.add(idx);
        }
        dealCycleRequires(cycleDate2Require, mpId);
    }

    private void dealCycleRequires(Map<Long, List<Integer>> cycleDate2Require, Long mpId) {
        for (Map.Entry<Long, List<Integer>> entry : cycleDate2Require.entrySet()) {
            Long dateTime = entry.getKey();
            modifyOccupy(samePeriodOccupy(entry.getValue())); // 合并周期内的需求先占用现有供应
            Map<Integer, List<RequireRowData>> idx2mergeRequires = batchCycleMergeStruct.getRequireByMpId(mpId);
            Map<Integer, Map<Integer, BigDecimal>> idx2SupplyRemainQty = batchCycleMergeStruct.getSupplyRemainQtyByMpId(mpId);
            if (idx2mergeRequires == null || idx2mergeRequires.isEmpty()) {// 没有需要合并的需求，则不需要做操作
                continue;
            }
            for (Map.Entry<Integer, List<RequireRowData>> mergeEntry : idx2mergeRequires.entrySet()) {
                List<RequireRowData> requires = mergeEntry.getValue();
                BigDecimal rQty = BigDecimal.ZERO;
                for (RequireRowData require : requires) {
                    if (!require.isBalanced()) {
                        rQty = rQty.add(require.getNewQrequireQty());
                    }
                }
                Map<Integer, BigDecimal> supplyIdx2remainQty = idx2SupplyRemainQty.getOrDefault(mergeEntry.getKey(), new HashMap<>(0));
                PlanTypeCalc planTypeCalc = getPlanTypeCalc(requires.get(0), ctx);
                List<RowData> newSupplys = new ArrayList<>(1);
                if (planTypeCalc != null) { // 等于null，说明计划方式不是再订货点、最大最小库存
                    BigDecimal remainQty = BigDecimal.ZERO;
                    for (Map.Entry<Integer, BigDecimal> remainEntry : supplyIdx2remainQty.entrySet()) {
                        RowData supply = ctx.supplyDatas().fetchRow(remainEntry.getKey());
                        BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
                        // 已被占用的供给按0处理。
                        if(MRPUtil.convert(supply.getValue(SupplyField.__IS_OCCUPIED__.getName()), Boolean.FALSE)) {
                            sQty = BigDecimal.ZERO;
                        }
                        if (sQty.compareTo(remainEntry.getValue()) < 0) {
                            remainEntry.setValue(sQty);
                            remainQty = remainQty.add(sQty);
                        } else {
                            remainQty = remainQty.add(remainEntry.getValue());
                        }
                    }
                    BatchCalcService batchCalcService = this.getBatchCalcService(requires.get(0));
                    this.invPlanRequireOccupySupply(planTypeCalc, batchCalcService, requires.get(0), supplyIdx2remainQty);
                    BigDecimal invQty = planTypeCalc.getPlanOrderQty(rQty, remainQty);
                    if (null != invQty && (invQty.compareTo(BigDecimal.ZERO) > 0 || ((invQty.compareTo(BigDecimal.ZERO) == 0)
                            && (!planTypeCalc.isEnough(remainQty))))) { // 有差异或库存不足时才进行操作
                        InvPlanBalanceParam invPlanBalanceParam = new InvPlanBalanceParam(batchCalcService, planTypeCalc, newSupplys);
                        invPlanBalanceParam.setOrigRequireNotOccupy(true);
                        invPlanBalanceParam.setRemainQty(remainQty);
                        invPlanBalanceParam.setSumSQty(remainQty);
                        invPlanBalanceParam.setSurplus(true);
                        invPlanBalanceParam.setDateTime(MRPUtil.getNetRequireDateTimeByCalendar(ctx, dateTime, requires.get(0)));
                        this.invLevelRequireQuotaAndBatchCalc(requires.get(0), invQty, rQty, invPlanBalanceParam);
                    }
                }
                // 未平衡的需求依次占用新建的供应
                for (RequireRowData require : requires) {
                    if (!require.isBalanced()) {
                        BigDecimal newQty = require.getNewQrequireQty();
                        Iterator<RowData> itSupply = newSupplys.iterator();
                        while (itSupply.hasNext()) {
                            RowData supply = itSupply.next();
                            BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
                            if (newQty.compareTo(BigDecimal.ZERO) <= 0 || sQty.compareTo(BigDecimal.ZERO) <= 0) {
                                break;
                            }
                            if (sQty.compareTo(newQty) <= 0) {
                                newQty = newQty.subtract(sQty);
                                require.getOccupys().add(supply.getRowIdx());
                                deductRemainPoQty(sQty, supply);
                                itSupply.remove();
                            } else {
                                RowData split = ctx.supplyDatas().split(supply, newQty, ctx);
                                split = ctx.supplyDatas().fetchRow(ctx.supplyDatas().fill(split));
                                require.getOccupys().add(split.getRowIdx());
                                deductRemainPoQty(newQty, split);
                                break;
                            }
                        }
                        ctx.supplyDatas().lock(require.getOccupys(), require.getRowIdx());
                    }
                    // 为了生成map
                    addMapping(ctx.calcBalanceDetails(), require, ctx.supplyDatas().fetchRow(require.getOccupys(), true), MatchType.EQUAL);
                }
            }
            idx2mergeRequires.clear();
            idx2SupplyRemainQty.clear();
        }

    }

    /**
     * 如果有物理供给变动了，就扣减。
     * @param qty 扣减数量
     * @param supply 变动的供给
     */
    protected void deductRemainPoQty(BigDecimal qty, RowData supply) {
        if(qty.compareTo(BigDecimal.ZERO) > 0) {
            // 同步更新
            String key = String.format("%s\u0001%s", supply.getString(SupplyField.BILL_ENTITY.getName()), supply.getString(SupplyField.BILLNUMBER.getName()));
            BigDecimal reqQty = poNum2RequireQty.get(key); // 没有进行再订货点或者最大最小库存时，不需要处理
            if (reqQty != null) {
                poNum2RequireQty.put(key, reqQty.subtract(qty));
            }
        }
    }

    public static class InvPlanBalanceParam {
        private final BatchCalcService batchCalcService;

        private final PlanTypeCalc planTypeCalc;

        private final List<RowData> newSupplys;

        private BigDecimal remainQty = BigDecimal.ZERO;

        private boolean origRequireNotOccupy = false;

        private BigDecimal sumSQty = BigDecimal.ZERO;

        private boolean isSurplus = false;

        private Long dateTime = 0L;

        public InvPlanBalanceParam(BatchCalcService batchCalcService, PlanTypeCalc planTypeCalc, List<RowData> newSupplys) {
            this.batchCalcService = batchCalcService;
            this.planTypeCalc = planTypeCalc;
            this.newSupplys = newSupplys;
        }

        public void setRemainQty(BigDecimal remainQty) {
            this.remainQty = remainQty;
        }

        public void setOrigRequireNotOccupy(boolean origRequireNotOccupy) {
            this.origRequireNotOccupy = origRequireNotOccupy;
        }

        public void setSumSQty(BigDecimal sumSQty) {
            this.sumSQty = sumSQty;
        }

        public void setSurplus(boolean surplus) {
            isSurplus = surplus;
        }

        public BatchCalcService getBatchCalcService() {
            return batchCalcService;
        }

        public PlanTypeCalc getPlanTypeCalc() {
            return planTypeCalc;
        }

        public BigDecimal getRemainQty() {
            return remainQty;
        }

        public boolean isOrigRequireNotOccupy() {
            return origRequireNotOccupy;
        }

        public BigDecimal getSumSQty() {
            return sumSQty;
        }

        public boolean isSurplus() {
            return isSurplus;
        }

        public List<RowData> getNewSupplys() {
            return newSupplys;
        }

        public Long getDateTime() {
            return dateTime;
        }

        public void setDateTime(Long dateTime) {
            this.dateTime = dateTime;
        }
    }

    protected void invLevelRequireQuotaAndBatchCalc(RequireRowData requireData, BigDecimal invQty, BigDecimal rQty,
        InvPlanBalanceParam invPlanBalanceParam) {
        if (invQty.compareTo(BigDecimal.ZERO) <= 0) {
            List<BigDecimal> qtys = calcBatchQty(requireData, invPlanBalanceParam, invQty);
            invQty = BigDecimal.ZERO;
            for (BigDecimal qty : qtys) {
                invQty = invQty.add(qty);
            }
        }
        Map<Long, Integer> leadDayMap = new HashMap<>(16);
        Map<Long, BigDecimal> supplierMap = this.calcSupplierQty(requireData, invQty, leadDayMap);
        for (Map.Entry<Long, BigDecimal> entry : supplierMap.entrySet()) {
            Long supplier = entry.getKey();
            Integer leadDay = leadDayMap.getOrDefault(supplier, 0);
            List<BigDecimal> qtys = calcBatchQty(requireData, invPlanBalanceParam, entry.getValue());
            Long date = invPlanBalanceParam.getDateTime();
            int intervalperiod = MRPUtil.getIntervalperiod(requireData);
            for (BigDecimal planOrderQty : qtys) {
                if (planOrderQty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                RequireRowData newData =
                    createInvPlanNewRequire(requireData, planOrderQty, supplier, date, leadDay);
                date = MRPUtil.addDays(new Date(date), intervalperiod).getTime();
                date = MRPUtil.getNetRequireDateTimeByCalendar(ctx, date, requireData);
                if (isFabricatedpart(newData)) {
                    rQty =
                        invPlanInnerCopRequireBalance(ctx, newData, rQty, requireData, invPlanBalanceParam);
                } else {
                    rQty = invPlanPlanOrderBalance(ctx, newData, rQty, requireData, invPlanBalanceParam);
                }
            }
        }
    }

    protected BigDecimal invPlanInnerCopRequireBalance(IMRPEnvProvider ctx, RequireRowData newData, BigDecimal rQty,
        RequireRowData requireData, InvPlanBalanceParam invPlanBalanceParam) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        boolean isGross = MRPUtil.convert(newData.getValue(RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName()), false);
        ArrayList<RequireRowData> current = new ArrayList<>();
        if (isGross) {
            MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg = new MRPCalQty4SupplyOrg(ctx);
            current.addAll(handleInnerGross(ctx, Collections.singletonList(newData), mrpCalQty4SupplyOrg));
        } else {
            current.add(newData);
        }
        List<RequireRowData> inventoryRequire = removeInventoryRequire(current, ctx.getRequirorgs(), ctx.calcBalanceDetails(), false);
        for (RequireRowData req : inventoryRequire) {
            rQty = invPlanPlanOrderBalance(ctx, req, rQty, requireData, invPlanBalanceParam);
        }
        if (current.isEmpty()) {// 需求全部为库存策略的调拨需求，已按计划订单处理
            return rQty;
        }
        BigDecimal origQty = BigDecimal.ZERO;
        List<RowData[]> list = this.createCollaborateSupply(current);
        HashSet<String> requireOrgs = ctx.getRequirorgs();
        Map<RequireRowData, List<RowData>> require2Supplys = new LinkedHashMap<>(list.size());
        for (RowData[] rowArray : list) {
            RowData supply = rowArray[1];
            newData = (RequireRowData)rowArray[0];
            BigDecimal planOrderQty = newData.getBigDecimal(RequireField.QTY.getName());
            supply = supplyTbl.fetchRow(supplyTbl.fill(supply));
            supplyTbl.unlock(Collections.singleton(supply.getRowIdx()));
            String supplyOrgId = String.valueOf((Object) newData.getValue(RequireField.SUPPLYORGUNIT.getName()));
            Object originRequireOrg = newData.getValue(RequireField.PRODUCTIONORGUNIT.getName());
            RequireRowData transfer = newData.clone();
            if (MRPUtil.transferRequire(requireOrgs, originRequireOrg, supplyOrgId, supply, newData, transfer,
                ctx.calcBalanceDetails())) {
                invInnerTransferDemands.add(transfer);
            }
            if (!invPlanBalanceParam.isOrigRequireNotOccupy()) {
                BigDecimal[] bigDecimals = invRequireOccupyNewCreateSupply(ctx, rQty, invPlanBalanceParam.getSumSQty(),
                    planOrderQty, requireData, supply, invPlanBalanceParam.isSurplus());
                planOrderQty = bigDecimals[0];
                rQty = bigDecimals[1];
            }
            if (planOrderQty.compareTo(BigDecimal.ZERO) > 0) {
                origQty = origQty.add(planOrderQty);
                List<RowData> occupys = new ArrayList<>(1);
                occupys.add(supply.clone());
                newData.update(RequireField.QTY.getName(), planOrderQty);
                require2Supplys.put(newData, occupys);
                // 同步更新
                String key = String.format("%s\u0001%s", supply.getString(SupplyField.BILL_ENTITY.getName()),
                    supply.getString(SupplyField.BILLNUMBER.getName()));
                poNum2RequireQty.put(key, planOrderQty);
                invPlanBalanceParam.getNewSupplys().add(supply);
            }
        }
        if (origQty.compareTo(BigDecimal.ZERO) > 0) { // 有占用时才建立需求与供应的匹配关系
            for (Map.Entry<RequireRowData, List<RowData>> entry : require2Supplys.entrySet()) {
                if (ctx.calcBalanceDetails().getMappingByRequireRowIdx(entry.getKey().getRowIdx()) == null) {
                    entry.getKey().update(RequireField.QTY.getName(), origQty);
                }
                ctx.calcBalanceDetails().addMapping(entry.getKey(), entry.getValue(), MatchType.EQUAL);
            }
        }
        return rQty;
    }

    protected BigDecimal invPlanPlanOrderBalance(IMRPEnvProvider ctx, RequireRowData newData, BigDecimal rQty,
        RequireRowData requireData, InvPlanBalanceParam invPlanBalanceParam) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        BigDecimal planOrderQty = MRPUtil.convert(newData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
        RowData supply = this.getPlanOrderSupply(ctx, newData, planOrderQty);
        supply.update(SupplyField.ORIGINQTY.getName(), supply.getValue(SupplyField.QTY.getName()));
        supply.update(SupplyField.QTY.getName(), planOrderQty);
        supply = supplyTbl.fetchRow(supplyTbl.fill(supply));
        // 回写计划订单的单据编号和单据ID
        newData.update(RequireField.__INVLEVEL_BILLNUMBER__.getName(),
            supply.getValue(SupplyField.BILLNUMBER.getName()));
        newData.update(RequireField.__PO_ID__.getName(), supply.getValue(SupplyField.BILLID.getName()));
        ctx.calcBalanceDetails().addMapping(newData, supplyTbl.fetchRow(newData.getOccupys(), true),
            MatchType.LESS);
        if (!invPlanBalanceParam.isOrigRequireNotOccupy()) {
            BigDecimal[] bigDecimals = invRequireOccupyNewCreateSupply(ctx, rQty,
                invPlanBalanceParam.getSumSQty(), planOrderQty, requireData, supply,
                invPlanBalanceParam.isSurplus());
            planOrderQty = bigDecimals[0];
            rQty = bigDecimals[1];
        }
        if (planOrderQty.compareTo(BigDecimal.ZERO) > 0) {
            // 同步更新
            String key = String.format("%s\u0001%s", supply.getString(SupplyField.BILL_ENTITY.getName()),
                supply.getString(SupplyField.BILLNUMBER.getName()));
            poNum2RequireQty.put(key, planOrderQty);
            invPlanBalanceParam.getNewSupplys().add(supply);
        }
        return rQty;
    }

    private BigDecimal[] invRequireOccupyNewCreateSupply(IMRPEnvProvider ctx, BigDecimal rQty,
        BigDecimal sumSQty, BigDecimal planOrderQty, RequireRowData requireData, RowData supply, boolean isSurplus) {
        BigDecimal newRQty = rQty.subtract(sumSQty);
        // 非剩余量计算且现有供应不足时，原需求占用新建的供应
        if (!isSurplus && newRQty.compareTo(BigDecimal.ZERO) > 0) {
            if (planOrderQty.compareTo(newRQty) <= 0) {
                requireData.getOccupys().add(supply.getRowIdx());
                rQty = rQty.subtract(planOrderQty);
            } else {
                RowData splitCopy = ctx.supplyDatas().split(supply, newRQty, ctx);
                requireData.getOccupys().add(ctx.supplyDatas().fill(splitCopy));
                rQty = rQty.subtract(newRQty);
            }
            planOrderQty = planOrderQty.subtract(newRQty);
        }
        return new BigDecimal[] {planOrderQty, rQty};
    }

    protected RowData getPlanOrderSupply(IMRPEnvProvider ctx, RequireRowData require, BigDecimal qty) {
        require = require.clone();
        Long date = MRPUtil.convert(require.getValue(RequireField.DATE.getName()), System.currentTimeMillis());
        date = MRPUtil.getNetRequireDateTimeByCalendar(ctx, date, require);
        require.update(RequireField.DATE.getName(), date);
        MRPUtil.calcDate(require, qty, ctx);
        return DataMatchUtils.requireToSupply(ctx, require, qty);
    }

    protected RequireRowData createInvPlanNewRequire(RequireRowData requireData, BigDecimal planOrderQty,
        Long supplier, Long date, Integer leadDay) {
        RequireRowData newData = requireData.clone();
        newData.setNewQrequireQty(planOrderQty);
        // 生成新需求根据新计算出来的采购量去更新对应的供应来源、供应日期等
        InvPlanUtil.updateInvRequireFieldsByMPlan(ctx, newData);
        newData.update(RequireField.QTY.getName(), planOrderQty);
        newData.update(RequireField.__INVLEVEL_REQUIRE__.getName(), Boolean.TRUE);
        if (supplier > 0) {
            newData.update(RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
            newData.update(RequireField.SUPLEADDAY.getName(), leadDay);
        }
        if (date > 0) {
            newData.update(RequireField.DATE.getName(), date);
        }
        newData = ctx.requireDatas().fetchRow(ctx.requireDatas().fill(newData));
        ctx.requireDatas().lock(newData.getRowIdx());
        return newData;
    }


    private void sortRequire(IMRPEnvProvider ctx, List<Integer> requireList) {
        requireList.sort((o1, o2) -> {
            long date1 = MRPUtil
                    .convert(ctx.requireDatas().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName(), o1), ctx.getPlanDate().getTime());
            long date2 = MRPUtil
                    .convert(ctx.requireDatas().getValue(RequireField.__ORIGIN_DEMAND_DATE__.getName(), o2), ctx.getPlanDate().getTime());
            Date v1Date = new Date(date1);
            Date v2Date = new Date(date2);
            return v1Date.compareTo(v2Date);
        });
    }

    protected boolean isPurchaseQuota(RequireRowData require) {
        return QuotaAllocationUtil.isPurchaseQuota(ctx, require);
    }

    protected Map<Long, BigDecimal> getSupplierRatio(RequireRowData require, BigDecimal rQty,
        Map<Long, Integer> leadDayMap) {
        return QuotaAllocationUtil.getSupplierRatio(ctx, require, rQty, historySupplierQty, leadDayMap);
    }

    protected BatchCalcService getBatchCalcService(RequireRowData require) {
        String batchpolicy = require.getString(RequireField.BATCHPOLICY.getName());
        if ("A".equals(batchpolicy) || "C".equals(batchpolicy)) {
            return new DirectLotBatchService(ctx);
        } else if ("B".equals(batchpolicy)) {
            return new FixedBatchService(ctx);
        } else {
            return new BatchCalcService(ctx);
        }
    }

    protected void invPlanRequireOccupySupply(PlanTypeCalc planTypeCalc, BatchCalcService batchCalcService,
        RequireRowData requireData, Map<Integer, BigDecimal> supplyIdx2remainQty) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        BigDecimal remainQty = planTypeCalc.getRemainSupplyOccupyQty(batchCalcService, requireData);
        String key = InvPlanUtil.getEmptyRequireKey(requireData, planModel.isEnablePlanScope());
        Map<String,BigDecimal> supply2Qty  = new HashMap<>(supplyIdx2remainQty.size());
        for (Map.Entry<Integer, BigDecimal> entry : supplyIdx2remainQty.entrySet()) {
            RowData supply = supplyTbl.fetchRow(entry.getKey());
            boolean isPoSup = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
            // 新建的供应单据不参与占用
            if (isPoSup) {
                continue;
            }
            remainQty = invPlanOccupySupply(remainQty, entry.getValue(), entry.getKey(), supply2Qty, key);
            if (remainQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
        }
        supplyOccupyQty.put(key, supply2Qty);
    }

    protected BigDecimal invPlanOccupySupply(BigDecimal remainQty, BigDecimal vQty, int idx, Map<String, BigDecimal> supply2Qty,
        String key) {
        if (remainQty.compareTo(BigDecimal.ZERO) <= 0) {
            return remainQty;
        }
        RowData supply = ctx.supplyDatas().fetchRow(idx);
        remainQty = remainQty.subtract(vQty);
        String supplyKey = String.format("%s-%s", supply.getValue(SupplyField.BILLID.getName()), supply.getValue(SupplyField.BILLENTRYID.getName()));
        BigDecimal sQty = (remainQty.compareTo(BigDecimal.ZERO) >= 0) ? vQty : remainQty.add(vQty);
        supply2Qty.put(supplyKey,supply2Qty.getOrDefault(supplyKey, BigDecimal.ZERO).add(sQty));
        // 占用的时候标记库存计划占用标识及对应的需求key
        ctx.supplyDatas().updateValue(SupplyField._IS_INV_LEVEL_OCCUPIED_.getName(), idx, true);
        ctx.supplyDatas().updateValue(SupplyField.__INV_REQUIRE_KEY_.getName(), idx, key);
        return remainQty;
    }

    protected Map<Long, BigDecimal> calcSupplierQty(RequireRowData requireData, BigDecimal invQty,
        Map<Long, Integer> leadDayMap) {
        boolean isPurchaseQuota = isPurchaseQuota(requireData);
        Map<Long, BigDecimal> supplierMap = new HashMap<>(2);
        if (isPurchaseQuota) { // 按供应商配额分配数量
            do {
                if (invQty.compareTo(BigDecimal.ZERO) <= 0) {
                    break;
                }
                Map<Long, BigDecimal> ratioMap = this.getSupplierRatio(requireData, invQty, leadDayMap);
                for (Map.Entry<Long, BigDecimal> entry : ratioMap.entrySet()) {
                    supplierMap.put(entry.getKey(),
                        supplierMap.getOrDefault(entry.getKey(), BigDecimal.ZERO).add(entry.getValue()));
                    invQty = invQty.subtract(entry.getValue());
                }
            } while (!supplierMap.isEmpty());
        }
        if (supplierMap.isEmpty()) {
            supplierMap.put(0L, invQty);
        }
        return supplierMap;
    }

    protected List<BigDecimal> calcBatchQty(RequireRowData requireData, InvPlanBalanceParam invPlanBalanceParam,
        BigDecimal qty) {
        List<BigDecimal> qtys = invPlanBalanceParam.getBatchCalcService().calcBatch(qty, requireData);
        BigDecimal batchQty =
            invPlanBalanceParam.getBatchCalcService().calcBatchNoSplit(BigDecimal.ZERO, requireData);
        if (batchQty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal all = invPlanBalanceParam.getRemainQty();
            for (BigDecimal q : qtys) {
                all = all.add(q);
            }
            // 仍不满足时，最后一批加上一个批量后重新拆分
            if (!invPlanBalanceParam.getPlanTypeCalc().isEnough(all)) {
                BigDecimal last = qtys.remove(qtys.size() - 1).add(batchQty);
                List<BigDecimal> resultQtys =
                    invPlanBalanceParam.getBatchCalcService().splitBatchQty(last, requireData);
                qtys.addAll(resultQtys);
            }
        }
        return qtys;
    }

    private void initCycleRequires(CycleMergeStruct cycleMergeStruct, RequireRowData require) {
        Integer fixedperiod = MRPUtil.convert(require.getValue(RequireField.FIXEDPERIOD.getName()), 0);
        Integer dynamicperiod = MRPUtil.convert(require.getValue(RequireField.DYNAMICCYCLE.getName()), 0);
        Long specialperiod = MRPUtil.convert(require.getValue(RequireField.SPECIFIEDPERIOD.getName()), 0L);
        Long materialPlanId = MRPUtil.convert(require.getValue(RequireField.__MATERIALPLAN__.getName()), 0L);
        if (materialPlanId != null && materialPlanId > 0) {
            if (fixedperiod > 0) {
                addCycleRequire(cycleMergeStruct.getFixedRequires(), materialPlanId, require);
            } else if (dynamicperiod > 0) {
                addCycleRequire(cycleMergeStruct.getDynamicRequires(), materialPlanId, require);
            } else if (specialperiod > 0) {
                addCycleRequire(cycleMergeStruct.getSpecialRequires(), materialPlanId, require);
            }
        }
    }

    private void addCycleRequire(Map<Long, List<Integer>> maps, Long materialPlanId, RequireRowData require) {
        List<Integer> requires = maps.computeIfAbsent(materialPlanId, k -> new ArrayList<>(7));
        requires.add(require.getRowIdx());
    }

    @SuppressWarnings("unchecked")
    protected List<RequireRowData> removeInventoryRequire(List<RequireRowData> collaborates, HashSet<String> requireOrgs,
        DataBalanceTable detailTbl, boolean isAddMapping) {
        Iterator<RequireRowData> iterator = collaborates.iterator();
        List<RequireRowData> inventoryRequire = new ArrayList<>(2);
        while (iterator.hasNext()) {
            RequireRowData requireRowData = iterator.next();
            String supplyStrategy = requireRowData.getString(RequireField.SUPPLY_STRATEGY.getName());
            if (BillSupplyStrategy.INVENTORY.getValue().equals(supplyStrategy)) {
                String supplyOrgId = String.valueOf((Object) requireRowData.getValue(RequireField.SUPPLYORGUNIT.getName()));
                if (MRPUtil.isTransferRequire(requireOrgs, supplyOrgId, requireRowData)) {
                    int origIdx = requireRowData.getRowIdx();
                    RequireRowData transfer= requireRowData.clone();
                    MRPUtil.updateTransferRequire(transfer, requireRowData,
                                    requireRowData.getString(RequireField.__REQUIRE_ORG_CHAIN__.getName()),
                                    requireRowData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
                    ctx.loadRequireMaterialExtProps(transfer);
                    if (transfer.getValue(RequireField.MATERIALATTR.getName()) != null) {
                        RSMapping rsMapping = detailTbl.getMappingByRequireRowIdx(origIdx);
                        if (rsMapping != null) {
                            BigDecimal srcQty = MRPUtil.convert(
                                    rsMapping.getRequire().getValue(RequireField.__SUPPLY_QTY__.getName()),
                                    BigDecimal.ZERO);
                            BigDecimal srcRQty = MRPUtil.convert(
                                    rsMapping.getRequire().getValue(RequireField.QTY.getName()),
                                    BigDecimal.ZERO);
                            srcQty = srcQty.subtract(
                                    MRPUtil.convert(transfer.getValue(RequireField.QTY.getName()),
                                    BigDecimal.ZERO));
                            srcRQty = srcRQty.subtract(
                                    MRPUtil.convert(transfer.getValue(RequireField.QTY.getName()),
                                    BigDecimal.ZERO));
                            rsMapping.getRequire().update(RequireField.__SUPPLY_QTY__.getName(), srcQty);
                            rsMapping.getRequire().update(RequireField.QTY.getName(), srcRQty);
                            if(srcQty.compareTo(BigDecimal.ZERO) <= 0) {
                                detailTbl.removeRsMapping(origIdx, rsMapping);
                            }
                        }
                        transfer = ctx.requireDatas().fetchRow(ctx.requireDatas().fill(transfer));
                        ctx.requireDatas().lock(transfer.getRowIdx());
                        inventoryRequire.add(transfer);
                        if (isAddMapping) {
                            orderAddMapping(detailTbl, transfer, new ArrayList<>(0), MatchType.LESS);
                        }
                        iterator.remove();
                    }
                }
            }
        }
        return inventoryRequire;
    }

    protected interface PlanTypeCalc {
        BigDecimal getPlanOrderQty(BigDecimal rQty, BigDecimal remainQty);

        boolean isEnough(BigDecimal remainQty);

        BigDecimal getRemainSupplyOccupyQty(BatchCalcService batchCalcService, RequireRowData requireData);
    }

    protected static class ReorderPoint implements PlanTypeCalc {

        BigDecimal point;

        boolean lessOrEqualRestock;

        ReorderPoint(BigDecimal point, boolean lessOrEqualRestock) {
            this.point = point;
            this.lessOrEqualRestock = lessOrEqualRestock;
        }

        @Override
        public BigDecimal getPlanOrderQty(BigDecimal rQty, BigDecimal remainQty) {
            BigDecimal availableQty = remainQty.subtract(rQty);
            if (!isEnough(availableQty)) {
                return point.subtract(availableQty);
            } else {
                return null;
            }
        }

        public boolean isEnough(BigDecimal remainQty) {
            return remainQty.compareTo(point) > 0 || (!lessOrEqualRestock && remainQty.compareTo(point) == 0);
        }

        @Override
        public BigDecimal getRemainSupplyOccupyQty(BatchCalcService batchCalcService, RequireRowData require) {
            BigDecimal remainQty = batchCalcService.calcBatchNoSplit(point, require);
            if (!isEnough(remainQty)) { // 按批量计算后仍不满足时，再追加一个批量
                remainQty = remainQty.add(batchCalcService.calcBatchNoSplit(BigDecimal.ZERO, require));
            }
            return remainQty;
        }
    }

    protected static class MaxMinInventory implements PlanTypeCalc {

        BigDecimal max;

        BigDecimal min;

        boolean lessOrEqualRestock;

        public MaxMinInventory(BigDecimal max, BigDecimal min, boolean lessOrEqualRestock) {
            this.max = max;
            this.min = min;
            this.lessOrEqualRestock = lessOrEqualRestock;
        }

        @Override
        public BigDecimal getPlanOrderQty(BigDecimal rQty, BigDecimal remainQty) {
            BigDecimal availableQty = remainQty.subtract(rQty);
            if (isEnough(availableQty)) {
                return null;
            } else {
                return max.subtract(availableQty);
            }
        }

        @Override
        public boolean isEnough(BigDecimal remainQty) {
            return remainQty.compareTo(min) > 0 || (!lessOrEqualRestock && remainQty.compareTo(min) == 0);
        }

        @Override
        public BigDecimal getRemainSupplyOccupyQty(BatchCalcService batchCalcService, RequireRowData require) {
            return batchCalcService.calcBatchNoSplit(max, require);
        }
    }

    protected PlanTypeCalc getPlanTypeCalc(RequireRowData requireData, IMRPEnvProvider ctx) {
        String planmode = MRPUtil.convert(requireData.getValue(RequireField.PLANMODE.getName()), "");
        if (MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(planmode)) {
            BigDecimal reorderpoint = MRPUtil.convert(requireData.getValue(RequireField.REORDERPOINT.getName()), BigDecimal.ZERO);
            return new ReorderPoint(reorderpoint, this.lessOrEqualRestock);
        } else if (MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(planmode)) {
            BigDecimal min = MRPUtil.convert(requireData.getValue(RequireField.MIN.getName()), BigDecimal.ZERO);
            BigDecimal max = MRPUtil.convert(requireData.getValue(RequireField.MAX.getName()), BigDecimal.ZERO);
            return new MaxMinInventory(max, min, this.lessOrEqualRestock);
        } else {
            return null;
        }
    }

    protected void resolveInnerTransfer() {
        // * 生成需求对供应进行占用，对特殊内部转销独立需求进行组织间需求生产
        HashSet<String> requireOrgs = ctx.getRequirorgs();
        DataBalanceTable detailTbl = ctx.calcBalanceDetails();
        Iterator<String> iter = requireOrgs.iterator();
        StringBuilder sb = new StringBuilder(iter.next());
        while (iter.hasNext()) {
            sb.append(',').append(iter.next());
        }
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-collaborate-rOrgs: [%s], collaborates size: %s",
                ctx.getMRPContextId(), sb, collaborates.size()));
        }
        if (!collaborates.isEmpty()) {
            // 先移除库存策略的调拨需求
            removeInventoryRequire(collaborates, requireOrgs, detailTbl, true);
            if (collaborates.isEmpty()) {
                return;
            }
            ArrayList<RequireRowData> current = new ArrayList<>(collaborates);
            ArrayList<RequireRowData> requires = new ArrayList<>();
            collaborates.clear();
            List<RowData[]> list = this.createCollaborateSupply(current);
            for (RowData[] next : list) {
                RequireRowData require = (RequireRowData)next[0];
                RowData supply = next[1];
                String supplyOrgId = String.valueOf((Object) require.getValue(RequireField.SUPPLYORGUNIT.getName()));
                Object originRequireOrg = require.getValue(RequireField.PRODUCTIONORGUNIT.getName());
                ArrayList<RowData> occupys = new ArrayList<>();
                occupys.add(supply);
                RequireRowData transfer = require.clone();
                detailTbl.addMapping(require, occupys, MatchType.EQUAL);
                // 扣减匹配供应的预留数量
                deductReserveQty(require, occupys, true);
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("ctxid: %s, mrprunner-collaborate-bill[mid: %s, rOrgId: %s, sOrgId: %s]",
                        ctx.getMRPContextId(), require.getValue(RequireField.MATERIAL.getName()),
                        require.getValue(RequireField.PRODUCTIONORGUNIT.getName()), supplyOrgId));
                }
                if (MRPUtil.transferRequire(requireOrgs, originRequireOrg, supplyOrgId, supply, require,
                    transfer, detailTbl)) {
                    requires.add(transfer);
                }
            }
            collaborates.addAll(requires);
        }
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-collaborates-real-size: %s",
                    ctx.getMRPContextId(), collaborates.size()));
        }
    }

    /**
     * 创建跨组织协同供应，子类可重写
     */
    protected List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> current) {
        return ctx.createCollaborateSupply(current);
    }

    protected List<RequireRowData> samePeriodOccupy(List<Integer> requireRowIdxs) {
        DataBalanceTable detailTbl = ctx.calcBalanceDetails();
        RequirementDataTable requireTbl = ctx.requireDatas();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        List<RequireRowData> requireRows = requireTbl.fetchRow(requireRowIdxs);
        samePeriodOccupy(requireRows, detailTbl, supplyTbl);
        return requireRows;
    }

    private void samePeriodOccupy(List<RequireRowData> requireRows, DataBalanceTable detailTbl,
        SupplymentDataTable supplyTbl) {
        //  占用需求过程，需要支持拦截
        Iterator<RequireRowData> iter = requireRows.iterator();
        while (iter.hasNext()) {
            ctx.testEnvStatus();
            RequireRowData requireData = iter.next();
            String planMode = String.valueOf((Object) requireData.getValue(RequireField.PLANMODE.getName()));
            // 按运算模式过滤需求
            boolean isInclude = ctx.isReorderPoint() && MaterialPlanMode.REORDERPOINT.getValue().equals(planMode);
            isInclude = isInclude || (ctx.isMPS() && MaterialPlanMode.MPS.getValue().equals(planMode));
            isInclude = isInclude || (ctx.isMRP() && MaterialPlanMode.MRP.getValue().equals(planMode));
            if (!isInclude) {
                iter.remove();
                continue;
            }
            String exp = requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()) == null ? "" : String.valueOf((Object) requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()));
            // 带有异常的需求直接建立空的匹配关系
            if (!kd.bos.util.StringUtils.isEmpty(exp) && MRPUtil.hasException(exp)) {
                detailTbl.addMapping(requireData, new ArrayList<>(0), MatchType.EQUAL);
                iter.remove();
                continue;
            }
            boolean bool = this.samePeriodOccupyRecord(requireData, supplyTbl, detailTbl);
            if (bool) {
                iter.remove();
            }
        }
    }

    protected boolean samePeriodOccupyRecord(RequireRowData requireData, SupplymentDataTable supplyTbl,
        DataBalanceTable detailTbl) {
        List<Integer> occupys = DataBalanceUtil.singleSamePeriodOccupy(requireData, ctx);
        if (requireData.isBalanced()) {
            detailTbl.addMapping(requireData, supplyTbl.fetchRow(occupys), MatchType.EQUAL);
        }
        supplyTbl.lock(occupys, requireData.getRowIdx());
        return requireData.isBalanced();
    }

    protected final void modifyOccupy(List<RequireRowData> requireRows) {
        DataBalanceTable detailTbl = ctx.calcBalanceDetails();
        Iterator<RequireRowData> iter = requireRows.iterator();
        while (iter.hasNext()) {
            ctx.testEnvStatus();
            RequireRowData requireData = iter.next();

            // 合并工单的确认需求为0，不参与实际的平衡
            Object isMergeReq = requireData.getValue(RequireField.__IS_MERGE_.getName());
            String excNum = String.valueOf((Object) requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()));
            BigDecimal qty = MRPUtil.convert(requireData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
            if (isMergeReq == Boolean.TRUE || (qty.compareTo(BigDecimal.ZERO) <= 0 && excNum.contains("100"))) {
                detailTbl.addMapping(requireData, new ArrayList<>(0), MatchType.EQUAL);
                iter.remove();
                continue;
            }

            // 如果没有策略类型，但是运算类型是mrp、并且不是库存需求和特殊计划，就需要记录对应的异常数据。
            Object strategy = requireData.getValue(RequireField.PLAN_STRATEGY.getName());
            if (strategy == null) {
                strategy = requireData.getValue(RequireField.DEFAULT_PLAN_STRATEGY.getName());
            }
            if (strategy == null && ModelUtil.isMrpCalc(ctx) && !InvPlanUtil.isInvRequire(ctx, requireData) && !ctx.isSpecialPlan()) {
                String msg = MRPUtil.appendExceptionMsg(
                    requireData.getValue(RequireField.EXCEPTIONMESSAGE.getName()), ExceptionInfo.CODE_95.getName());
                requireData.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
                String num = MRPUtil.appendExceptionNumber(
                    requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()), ExceptionInfo.CODE_95.getCode());
                requireData.update(RequireField.EXCEPTIONNUMBER.getName(), num);
            }
            String exp = requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()) == null ? "" : String.valueOf((Object) requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()));
            // 带有异常的需求直接建立空的匹配关系
            if (!kd.bos.util.StringUtils.isEmpty(exp) && MRPUtil.hasException(exp)) {
                detailTbl.addMapping(requireData, new ArrayList<>(0), MatchType.EQUAL);
                iter.remove();
                continue;
            }
            this.modifyOccupyRecord(requireData, detailTbl);
        }
    }

    protected void modifyOccupyRecord(RequireRowData requireData, DataBalanceTable detailTbl) {
        List<RowData> occupyData = new ArrayList<>();
        MatchType matchType = DataBalanceUtil.singleModifyOccupy(requireData, ctx, occupyData);
        if (null != matchType) {
            this.addMapping(detailTbl, requireData, occupyData, matchType);
        }
    }

    protected void addMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData,
        MatchType matchType) { // 按需求所属物料属性处理平衡匹配
        if (isFabricatedpart(requireData)
                && MRPUtil.convert(requireData.getValue(RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName()), Boolean.FALSE)) {
            collaborateAddMapping(detailTbl, requireData, occupyData, matchType, true);
        } else {
            boolean isTransfer = this.isTransfer(requireData, matchType);
            if (isTransfer) {
                collaborateAddMapping(detailTbl, requireData, occupyData, matchType);
            } else {
                orderAddMapping(detailTbl, requireData, occupyData, matchType);
            }
        }
        // 扣减匹配供应的预留数量
        deductReserveQty(requireData, occupyData);
    }

    protected BigDecimal getRQtyByQtySubstitute(RequireRowData requireData, BigDecimal replaceQty) {
        if (isByQtySub(requireData)) {
            ByQtyStruct byQtyStruct = getByQtyStruct(requireData);
            if (byQtyStruct != null) {
                Integer srcIdx = MRPUtil.convert(requireData.getValue(RequireField.__IS_SRC_INTERNAL_.getName()),
                        requireData.getRowIdx());
                BigDecimal byQty = byQtyStruct.getQty();
                byQty = byQty.subtract(byQtyInner2SupplyQty.getOrDefault(srcIdx, BigDecimal.ZERO));
                if(byQty.compareTo(replaceQty) < 0) {
                    replaceQty = byQty;
                }	
            } else {
                String exceptionNumber = String.valueOf((Object) requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()));
                if (!exceptionNumber.contains("117")) {
                    String msg = MRPUtil.appendExceptionMsg(requireData.getValue(RequireField.EXCEPTIONMESSAGE.getName()),
                            ResManager.loadKDString("按量取代未维护数据，请维护。", "MRPMDataBalanceStep_5",
                                    "mmc-mrp-mservice-calcnode", new Object[0]));
                    requireData.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
                    String num = MRPUtil.appendExceptionNumber(
                            requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()), "117");
                    requireData.update(RequireField.EXCEPTIONNUMBER.getName(), num);
                }
            }
        }
        return replaceQty;
    }

    protected boolean isByQtySub(RequireRowData requireData) {
        return ReplaceUtil.isByQtySub(requireData);
    }
    
    protected boolean isRealByQtySub(RequireRowData requireData) {
        return isByQtySub(requireData) && getByQtyStruct(requireData) != null;
    }

    protected boolean isByQtySubAndInDepend(RequireRowData requireData) {
        return false;
    }

    protected ByQtyStruct getByQtyStruct(RequireRowData requireData) {
        return ReplaceUtil.getByQtyStruct(ctx, requireData);
    }

    protected void putRQtyByQtySubstitute(RequireRowData requireData, BigDecimal sum) {
        if (sum.compareTo(BigDecimal.ZERO) > 0 && isByQtySub(requireData) && addByQtyRequires.add(requireData.getRowIdx())) {
            ByQtyStruct byQtyStruct = this.getByQtyStruct(requireData);
            if (byQtyStruct != null) {
                BigDecimal remainQty = byQtyStruct.subQty(sum);
                boolean isDepend = MRPUtil.convert(requireData.getValue(RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE);
                if (remainQty.compareTo(BigDecimal.ZERO) < 0 && !isDepend) {
                    String msg = MRPUtil.appendExceptionMsg(requireData.getValue(RequireField.EXCEPTIONMESSAGE.getName()),
                    ResManager.loadKDString("独立需求匹配供应不受按量取代的数量限制。", "MRPMDataBalanceStep_4", "mmc-mrp-mservice-calcnode", new Object[0]));
                    requireData.update(RequireField.EXCEPTIONMESSAGE.getName(), msg);
                    String num = MRPUtil.appendExceptionNumber(requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()), "116");
                    requireData.update(RequireField.EXCEPTIONNUMBER.getName(), num);
                }else if (isDepend) {
                    Integer srcIdx = MRPUtil.convert(requireData.getValue(RequireField.__IS_SRC_INTERNAL_.getName()), -1);
                    srcIdx = (srcIdx >= 0) ? srcIdx : requireData.getRowIdx();
                    byQtyStruct.setCurRemainQtyByIdx(srcIdx, remainQty);
                }
            }
        }
    }

    protected BigDecimal getInnerSurplusQty(RequireRowData requireData) {
        return this.updateInnerSurplusQty(requireData, false, BigDecimal.ZERO);
    }

    /**
     * 获取内部独立需求源行的剩余量，isUpdate为true且剩余量大于0时扣减subQty。
     * @param requireData 需求
     * @param isUpdate 是否扣减
     * @param subQty 扣减数量
     */
    protected BigDecimal updateInnerSurplusQty(RequireRowData requireData, boolean isUpdate, BigDecimal subQty) {
        boolean isInternalSubRequire = MRPUtil.convert(requireData.getValue(RequireField.__IS_SUB_INTERNAL_.getName()), Boolean.FALSE);
        BigDecimal surplus = requireData.getBigDecimal(RequireField.__INTERNAL_SURPLUS_QTY__.getName());

        if (!isInternalSubRequire && surplus == null) {
            return null;
        }
        Integer srcIdx = MRPUtil.convert(requireData.getValue(RequireField.__IS_SRC_INTERNAL_.getName()), -1);
        srcIdx = (srcIdx >= 0) ? srcIdx : requireData.getRowIdx();
        surplus = MRPUtil.convert(ctx.requireDatas().getValue(RequireField.__INTERNAL_SURPLUS_QTY__.getName(), srcIdx), BigDecimal.ZERO);

        if (isUpdate && surplus.compareTo(BigDecimal.ZERO) > 0) {
            surplus = surplus.subtract(subQty);
            ctx.requireDatas().updateValue(RequireField.__INTERNAL_SURPLUS_QTY__.getName(), srcIdx, surplus);
        }
        return surplus;
    }

    /**
     * 对需求关联的上层集团需求进行占用
     */
    protected void innerRequireOccupy(RequireRowData requireData) {
        List<Integer> idxs = getGrossOrgRequire(requireData);
        String supplyStrategy = String.valueOf((Object) requireData.getValue(RequireField.SUPPLY_STRATEGY.getName()));
		if (!idxs.isEmpty()) {// 集团转入转出
			if (ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireData.getRowIdx()) == null) {
				ctx.calcBalanceDetails().addMapping(requireData, new ArrayList<>(0), MatchType.LESS);
			}
			boolean isCenterWarehouseMatch = MRPUtil.convert(
					ctx.getLocalParams(LocalParamField.__IS_CENTER_WAREHOUSE_MATCH__.name()), Boolean.FALSE);
			// 库存策略及中心仓匹配时不进行占用。
			if (!BillSupplyStrategy.INVENTORY.getValue().equals(supplyStrategy) && !isCenterWarehouseMatch) {
				boolean isWholeReplace = MRPUtil.convert(
						ctx.getLocalParams(LocalParamField.__IS_WHOLE_REPLACE_CALC__.name()), Boolean.FALSE);
				boolean isReplaceRequire = requireData.getString(RequireField.__REPLACE_REQUIRE_KEY__.getName()) != null
						|| requireData.getString(RequireField.__BENCHMARK_REQUIRE_KEY__.getName()) != null;
				boolean lastReplace = MRPUtil.convert(
						ctx.getLocalParams(LocalParamField.__IS_REPLACE_LAST_MATCH__.name()), Boolean.FALSE);
				boolean isBenchMarkNormalMatch = MRPUtil.convert(
						ctx.getLocalParams(LocalParamField.__IS_BENCH_MARK_NORMAL_MATCH__.name()), Boolean.FALSE);
				if (!isReplaceRequire || isWholeReplace || lastReplace || isBenchMarkNormalMatch) {
					// 同期平衡， 非替代
					modifyOccupy(samePeriodOccupy(idxs));
				} else {
					// 替代需求暂存，稍后统一平衡
					otherOrgRequireIdxs.offerAll(idxs);
				}
			}
		}
    }

    protected List<Integer> getGrossOrgRequire(RequireRowData requireData){
        String internalUuid = MRPUtil.convert(requireData.getValue(RequireField.__INTERNAL_TRANSFER_UUID__.getName()), "");
        List<Integer> idxs = new ArrayList<>(2);
        if (kd.bos.util.StringUtils.isNotEmpty(internalUuid)) {
            String[] strings = internalUuid.split("\u0001"); // 上层
            if (strings.length > 0) {
                for (String str : strings) {
                    if (str.contains("#")) {
                        String[] k1 = str.split("#");
                        int idx = Integer.parseInt(k1[0]);
                        if (idx < 0) {
                            continue;
                        }
                        idxs.add(idx);
                    }
                }
            }
        }
        return idxs;
    }

    /**
     * 获取独立需求节点下面所有的集团需求
     */
    protected List<Integer> getAllGrossOrgRequire(RequireRowData requireData) {
        List<Integer> idxs = getGrossOrgRequire(requireData);
        List<Integer> allIdxs = new ArrayList<>(idxs.size());
        while (!idxs.isEmpty()) {
            List<Integer> srcIdxs = new ArrayList<>(idxs);
            idxs.clear();
            for (Integer n : srcIdxs) {
                RequireRowData rSub = ctx.requireDatas().fetchRow(n);
                idxs.addAll(getGrossOrgRequire(rSub));
                allIdxs.add(n);
            }
        }
        return allIdxs;
    }

    protected void deductReserveQty(RequireRowData requireData, List<RowData> occupyData) {
        deductReserveQty(requireData, occupyData, false);
    }

    protected void deductReserveQty(RequireRowData requireData, List<RowData> occupyData, boolean checkPlanTag) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        if (occupyData.isEmpty() || !isReserve) {
            return;
        }
        List<Long> check = new ArrayList<>(ctx.getAllPlanTags());
        if (check.isEmpty() || check.contains(2233563073183013888L)) {// 允许未生成计划标记的供给、需求占用进行供应预留
            check.add(0L);
        }
        Long tag = MRPUtil.convert(requireData.getValue(RequireField.__PLAN_TAG__.getName()), 0L);
        if (checkPlanTag && !check.contains(tag)) {
            return;
        }
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        String outPutType = requireDataModel.getOutputType();
        SupplymentDataTable sTable = ctx.supplyDatas();
        Long material = requireData.getLong(RequireField.MATERIAL.getName());
        Long reqBillId = MRPUtil.convert(requireData.getValue(RequireField.BILLID.getName()), 0L);
        Long reqBillEntryId = MRPUtil.convert(requireData.getValue(RequireField.BILLENTRYID.getName()), 0L);
        reqBillEntryId = reqBillEntryId == 0 ? reqBillId : reqBillEntryId;
        String billEntity = requireData.getString(RequireField.BILL_ENTITY.getName());
        String billNo = requireData.getString(RequireField.BILLNUMBER.getName());
        Integer billEntrySeq = requireData.getInteger(RequireField.BILLENTRYSEQ.getName());
        // 获取需求ID，行ID用于查询对应需求匹配的供应预留表实体的值。
        Integer row = sTable.getR2Row().get(String.format("%s-%s", reqBillId, reqBillEntryId));
        // 回填依赖预留的相关字段
        String reserve_billno = requireData.getString(RequireField.RESERVE_BILLNO.getName());
        Long reserve_billid = requireData.getLong(RequireField.RESERVE_BILLID.getName());
        Long reserve_billentryid = requireData.getLong(RequireField.RESERVE_BILLENTRYID.getName());
        Integer reserve_billentryseq = requireData.getInteger(RequireField.RESERVE_BILLENTRYSEQ.getName());
        boolean isGetReserveData = reserve_billno != null && reserve_billid != null && reserve_billid > 0L;
        boolean isNeedReserve;
        BigDecimal supQty;
        BigDecimal newSupQty;
        ReserveData s2ReserveData;
        BigDecimal sumSpQty;
        for (RowData supply : occupyData) {
            Long bill_id = MRPUtil.convert(supply.getValue(SupplyField.BILLID.getName()), 0L);
            Long billentry_id = MRPUtil.convert(supply.getValue(SupplyField.BILLENTRYID.getName()), 0L);
            billentry_id = billentry_id == 0 ? bill_id : billentry_id;
            String key = String.format("%s-%s", bill_id, billentry_id);
            Integer col = sTable.getS2Col().get(key);
            supQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
            isNeedReserve = true;
            newSupQty = supQty;
            ReserveData selfReserveData;// 当前需求对该供应的依赖预留
            s2ReserveData = sTable.getS2Reserve().get(key);
            sumSpQty = sTable.getSingleSpSumQty().get(key);// 单一的指定预留总量，可用来处理共享预留
            if (sumSpQty != null) {
                sumSpQty = sumSpQty.subtract(supQty);
                sTable.getSingleSpSumQty().put(key, sumSpQty);
            }
            boolean isDependReqReserve = false;// 是否有依赖预留
            if (row != null && col != null) {
                selfReserveData = sTable.getReserveDatas().get(String.valueOf(row) + '-' + String.valueOf(col));
                if (selfReserveData != null && s2ReserveData != null) {
                    BigDecimal origReserveQty = selfReserveData.getReserveQty();
                    BigDecimal origWeakReserveQty = selfReserveData.getWeakReserveQty();
                    isDependReqReserve = selfReserveData.getAllQty().compareTo(BigDecimal.ZERO) > 0;// 是否有依赖预留
                    // 依赖扣除
                    BigDecimal surplusQty = selfReserveData.subReserveQty(supQty);
                    if (surplusQty.compareTo(BigDecimal.ZERO) >= 0) {// 依赖把全部供给扣除
                        isNeedReserve = false;
                        newSupQty = BigDecimal.ZERO;
                    } else {
                        newSupQty = surplusQty.abs();
                    }
                    // 回填指定供应预留表的预留变动
                    origReserveQty = origReserveQty.subtract(selfReserveData.getReserveQty());
                    origWeakReserveQty = origWeakReserveQty.subtract(selfReserveData.getWeakReserveQty());
                    s2ReserveData.addReserveQty(origReserveQty.negate(), false);
                    s2ReserveData.addReserveQty(origWeakReserveQty.negate(), true);
                }
            }
            isDependReqReserve = isDependReqReserve && isGetReserveData;
            // 需要预留或有依赖预留时，生成预留缓存数据
            if ((isNeedReserve && MRPUtil.isNeedReserve(ctx, requireData)) || isDependReqReserve) {
                String reservedType = requireData.getString(RequireField.RESERVEDTYPE.getName());
                boolean isWeak = StringUtils.equals(reservedType, "B");
                Map<String, Object> resMap = new HashMap<>(32);
                resMap.put("ori_bill_obj", billEntity);// 需求单据
                resMap.put("ori_bill_no", billNo);
                resMap.put("ori_bill_id", reqBillId);
                resMap.put("ori_billentry_id", reqBillEntryId);
                resMap.put("ori_billentry_seq", billEntrySeq);
                resMap.put("bill_obj", isGetReserveData ? outPutType : billEntity);// 需求单据
                resMap.put("r_sale_org", requireData.getLong(RequireField.PRODUCTIONORGUNIT.getName())); // 销售组织
                resMap.put("r_biz_date",
                    requireData.getLong(RequireField.__ORIGIN_DEMAND_DATE__.getName()) == null
                        ? requireData.getLong(RequireField.DATE.getName())
                        : requireData.getLong(RequireField.__ORIGIN_DEMAND_DATE__.getName()));// 优先取原始需求日期
                resMap.put("bill_no", isGetReserveData ? reserve_billno : billNo);
                resMap.put("bill_id", isGetReserveData ? reserve_billid : reqBillId);
                resMap.put("billentry_id", isGetReserveData ? reserve_billentryid : reqBillEntryId);
                resMap.put("billentry_seq", isGetReserveData ? reserve_billentryseq : billEntrySeq);

                resMap.put("s_org", supply.getLong(SupplyField.SUPPLYORGUNIT.getName())); // 供应组织
                resMap.put("bal_obj", supply.getString(SupplyField.BILL_ENTITY.getName()));// 供应单据
                Long supBillId = MRPUtil.convert(supply.getValue(SupplyField.BILLID.getName()), 0L);
                Long supBillEntryId = MRPUtil.convert(supply.getValue(SupplyField.BILLENTRYID.getName()), 0L);
                supBillEntryId = supBillEntryId == 0 ? supBillId : supBillEntryId;
                resMap.put("bal_id", supBillId);
                resMap.put("s_billnum", supply.getString(SupplyField.BILLNUMBER.getName()));
                resMap.put("s_entryseq", supply.getInteger(SupplyField.BILLENTRYSEQ.getName()));
                resMap.put("s_biz_date", supply.getLong(SupplyField.DATE.getName()));
                resMap.put("bal_entryid", supBillEntryId);
                resMap.put("s_materiel", material);
                resMap.put("s_unit", requireData.getLong(RequireField.BASEUNIT.getName()));
                resMap.put("s_baseunit", requireData.getLong(RequireField.BASEUNIT.getName()));
                resMap.put("qty", newSupQty);
                resMap.put("base_qty", newSupQty);
                resMap.put("ori_qty", newSupQty);
                resMap.put("isweak", isWeak);
                resMap.put("change_type", "1");
                resMap.put("create_date", new Date());
                resMap.put("creater", RequestContext.get().getCurrUserId());
                resMap.put("reservesource", "MRP");
                // 预留关键数据补充
                resMap.put("priority", requireData.getInteger(RequireField.__PRIORITY_LEVEL__.getName()));
                resMap.put("isgenreserve", MRPUtil.convert(requireData.getValue(RequireField.IS_GEN_RESERVE.getName()), Boolean.FALSE));
                // 更新指定预留已占用弱预留量
                if (sumSpQty != null && s2ReserveData != null) {
                    sumSpQty = sumSpQty.subtract(s2ReserveData.getReserveQty());// 强预留需求扣除
                    BigDecimal ocpWeakQty = s2ReserveData.getWeakReserveQty().subtract(sumSpQty);
                    if (sumSpQty.compareTo(BigDecimal.ZERO) >= 0 && ocpWeakQty.compareTo(BigDecimal.ZERO) > 0) {
                        resMap.put("ocp_weak_qty", ocpWeakQty);
                        s2ReserveData.addReserveQty(ocpWeakQty.negate(), true);
                    }
                }
                List<Map<String, Object>> list =
                        (List)ctx.getReserveCacheData().computeIfAbsent(material.toString(), k -> new ArrayList<>(16));
				if (isDependReqReserve) {
					// 依赖预留之外的剩余量单独生成一条记录
					if (newSupQty.compareTo(BigDecimal.ZERO) > 0) {
						Map<String, Object> cloneMap = new HashMap<>(resMap);
						list.add(cloneMap);
					}
					// 依赖为原有的基础，直接覆盖
					resMap.put("qty", supQty.subtract(newSupQty));
					resMap.put("base_qty", supQty.subtract(newSupQty));
					resMap.put("ori_qty", supQty.subtract(newSupQty));
					resMap.put("isDependReqReserve", "1");
				}
                // 初始化仓库相关字段
                Boolean isStorageSupply =
                        MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE);
                if (isStorageSupply) {
                    resMap.put("s_warehouse", supply.getLong(SupplyField.WAREHOUSE.getName()));
                    resMap.put("s_location", supply.getLong(SupplyField.STOCKLOT.getName()));
                    resMap.put("s_invstatus", supply.getLong(SupplyField.STOCKSTATUS.getName()));
                    resMap.put("s_invtype", supply.getLong(SupplyField.STOCKTYPE.getName()));
                }
                list.add(resMap);
            }
        }
    }

    /**
     * 集团下级
     */
    private void collaborateAddMapping(DataBalanceTable detailTbl, RequireRowData requireData,
        List<RowData> occupyData, MatchType matchType) {
        collaborateAddMapping(detailTbl, requireData, occupyData, matchType, false);
    }

    private void collaborateAddMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData, MatchType matchType,
        boolean isGrossDemand) {
        if (MatchType.EQUAL == matchType) {
            detailTbl.addMapping(requireData, occupyData, MatchType.EQUAL);
            return;
        }
        BigDecimal rQty = MRPUtil.toBigDecimal(requireData.getValue(RequireField.QTY.getName()));
        if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        if (!occupyData.isEmpty()) {
            this.splitOccupySupplyRequire(detailTbl, requireData, occupyData, true);
        } else if (detailTbl.getMappingByRequireRowIdx(requireData.getRowIdx()) == null) {
            detailTbl.addMapping(requireData, occupyData, MatchType.LESS);
        }
    }

    /**
     * 直接按匹配类型建立匹配关系
     */
    protected void orderAddMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData,
        MatchType matchType) {
        detailTbl.addMapping(requireData, occupyData, matchType);
    }

    protected RequireRowData splitOccupySupplyRequire(DataBalanceTable detailTbl, RequireRowData requireData,
        List<RowData> occupyData, boolean isAddMapping) {
        if (occupyData == null || occupyData.isEmpty()) {
            return null;
        }
        // 存在部分占用，拆分原来的需求，挂相等的关系
        BigDecimal rQty = MRPUtil.convert(requireData.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
        BigDecimal sum = BigDecimal.ZERO;
        for (RowData s : occupyData) {
            sum = sum.add(MRPUtil.convert(s.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO));
        }
        RequireRowData split = this.split(requireData, sum);
        if (detailTbl.getMappingByRequireRowIdx(split.getRowIdx()) == null) {
            split.update(RequireField.QTY.getName(), rQty);
        }
        if (isAddMapping) {
            detailTbl.addMapping(split, occupyData, MatchType.LESS);
        }
        requireData.setBalanced(false);
        requireData.update(RequireField.QTY.getName(), rQty.subtract(sum));
        requireData.getOccupys().clear();
        return split;
    }

    protected boolean isTransfer(RequireRowData requireData, MatchType matchType) {
        Integer mAttr = MRPUtil.convert(
            requireData.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        String requireOrgId = String.valueOf((Object) requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        String supplyOrgId = String.valueOf((Object) requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
        return matchType == MatchType.LESS && !requireOrgId.equals(supplyOrgId)
            && MaterialAttribute.STORAGEPART.getValue() == mAttr;
    }

    /**
     * 判断需求的物料属性是否为 STORAGEPART
     */
    protected boolean isFabricatedpart(RequireRowData row) {
        return MaterialAttribute.STORAGEPART.getValue() == MRPUtil
            .convert(row.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
    }

    protected RequireRowData split(RequireRowData requireData, BigDecimal rQty) {
        RequireRowData clone = requireData.clone();
        clone.setBalanced(true);
        clone.setBomRow(requireData.getBomRow());
        clone.setNewQrequireQty(BigDecimal.ZERO);
        clone.update(RequireField.QTY.getName(), rQty);
        clone.getOccupys().addAll(requireData.getOccupys());
        return clone;
    }

    public String getDesc() {
        return Tips.getDataBalance();
    }

}
