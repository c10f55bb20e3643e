package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceNewResult;
import kd.mmc.mrp.calcnode.framework.step.result.SafeInvStatistics;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.LocalParamField;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.InvRealBalanceStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.mservice.batchpolicy.BatchCalcService;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPCalcNetDemandPlugin;

public class MRPMDataBalanceNewStep extends MRPMDataBalanceStep {

    protected static Log logger = LogFactory.getLog(MRPMDataBalanceNewStep.class);

    protected List<RequireRowData> unFullRequires = new ArrayList<>();

    protected boolean isCenterWarehouseCycle = false;

    protected HashMap<String, SafeInvStatistics> safeInvs = new HashMap<>();

    protected int currentPriotiry = -1;

    /**
     * 为协同单创建 要货数据
     *
     * @param requireOrders 需求行
     */
    @Override
    protected List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> requireOrders) {
        if (requireOrders == null || requireOrders.isEmpty()) {
            return new ArrayList<>();
        }

        Iterator<RequireRowData> it = requireOrders.iterator();
        while (it.hasNext()) {
            RequireRowData requireRowData = it.next();
            if (!isCreateCollaborateBill(requireRowData)) {
                orderAddMapping(ctx.calcBalanceDetails(), requireRowData, new ArrayList<>(), DataBalanceTable.MatchType.LESS);
                it.remove();
            }
        }

        return ctx.createCollaborateSupply(requireOrders);
    }

    /**
     * 判断一个需求行是否创建协同供应数据
     *
     * @param requireRowData
     * @return
     */
    private boolean isCreateCollaborateBill(RequireRowData requireRowData) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        int value = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        if (MaterialAttribute.STORAGEPART.getValue() == value) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isTransfer(RequireRowData requireData, DataBalanceTable.MatchType matchType) {
        String requireOrgId = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        String supplyOrgId = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        boolean isTransfer = !requireOrgId.equals(supplyOrgId) && isFabricatedpart(requireData);
        if (isTransfer && matchType == DataBalanceTable.MatchType.EQUAL) {
            //从本次需求协同中删除需求行。
            collaborates.removeIf(require -> Objects.equals(require.getRowIdx(), requireData.getRowIdx()));
        }
        return matchType == DataBalanceTable.MatchType.LESS && isTransfer;
    }


    @Override
    protected boolean isFabricatedpart(RequireRowData row) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        int value = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        if (MaterialAttribute.STORAGEPART.getValue() == value
                && !MRPUtil.convert(row.getValue(DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName()), false)) {
            return true;
        }
        return false;
    }

    public MRPMDataBalanceNewStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    public MRPMDataBalanceNewStep(IMRPEnvProvider ctx, boolean isReplaceBalance) {
        super(ctx, isReplaceBalance);
    }

    /**
     * 轮询平衡 入口函数
     */
    @Override
    protected IMRPResult executeImpl() {
        super.executeImpl();
        return new MRPDataBalanceNewResult(this.collaborates, safeInvs);
    }

    @Override
    protected void cycleOccupy(Iterator<Comparable<?>> si, ColumnDatas rCol) {
        List<Comparable<?>> requires = new ArrayList<>();
        while (si.hasNext()) {
            requires.add(si.next());
        }
        MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg = new MRPCalQty4SupplyOrgStep(ctx);
        int size = ctx.requireDatas().size();
        for (int i = 0; i < size; i++) {
            createReplaceSubRequireBySupplyNet(mrpCalQty4SupplyOrg, i);
        }
        isCenterWarehouseCycle = !isCenterWareHouseByOrgPriority();
        requireCycleMatch(requires, rCol);
        innerRequireAfterDo();
        purChaseOptImpl();
        afterCycleOccupy();
    }

    protected void afterCycleOccupy() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isReCalcMpsRequire = (boolean) planModel.getPlanDataByParam("isrecalcmps", false);
        if (isReCalcMpsRequire) {
            List<DataBalanceTable.RSMapping> allList = ctx.calcBalanceDetails().getUnVisitedMappings();
            for (DataBalanceTable.RSMapping rsMapping : allList) {
                RequireRowData requireRowData = rsMapping.getRequire();
                if (!DataBalanceUtil.isNotExpendDependRequire(ctx, requireRowData)) continue;
                rsMapping.setNoBatchMapping(true);
                rsMapping.setCreateDepentRequire(false);
                rsMapping.setGenPlanOrder(false);
                String msg = MRPUtil.appendExceptionMsg(requireRowData.getValue(
                        DefaultField.RequireField.EXCEPTIONMESSAGE.getName()
                ), ResManager.loadKDString("存在MPS需求，不再展算净需求。", "MRPMDataBalanceNewStep_1", "mmc-mrp-mservice-calcnode", new Object[0]));
                requireRowData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
                String code = MRPUtil.appendExceptionNumber(requireRowData.getValue(
                        DefaultField.RequireField.EXCEPTIONNUMBER.getName()
                ), "130");
                requireRowData.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), code);
            }
        }
    }

    protected void purChaseOptImpl() {
        new MRPPurChasePartOptStep(ctx,ctx.calcBalanceDetails().getCalcSeq()).execute();
    }

    // 调用供应组织取数，生成要货子需求
    protected void createReplaceSubRequireBySupplyNet(MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg, List<Integer> replaceRequires) {
        for (Integer i : replaceRequires) {
            createReplaceSubRequireBySupplyNet(mrpCalQty4SupplyOrg, i);
        }
    }

    protected void createReplaceSubRequireBySupplyNet(MRPCalQty4SupplyOrg mrpCalQty4SupplyOrg, int i) {
        RequirementDataTable requireTbl = ctx.requireDatas();
        RequireRowData r1 = requireTbl.fetchRow(i);
        String exp = String.valueOf((Object) r1.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
        if (!isFabricatedpart(r1) || r1.getValue(DefaultField.RequireField.__INTERNAL_OCCUPY_SUPPLY__.getName()) != null || MRPUtil.hasException(exp) || InvPlanUtil.isInvRequire(ctx, r1)) {
            return;
        }
        mrpCalQty4SupplyOrg.createSubRequireBySupplyNet(ctx, requireTbl, r1);
        innerSrcRequireIdxs.add(r1.getRowIdx());
    }

    protected boolean isCenterWareHouseByOrgPriority() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        String supplyPriorityModule = planModel.getPlanDataByParam("centerwaresppriority", "A");
        return "A".equals(supplyPriorityModule) || StringUtils.isBlank(supplyPriorityModule);
    }

    // 内部需求的后置处理
    protected void innerRequireAfterDo() {
        for (Integer srcIdx : innerSrcRequireIdxs) {
            innerRequireAfterDoByIdx(srcIdx);
        }
        saveCollaborates();
    }

    protected void innerRequireAfterDoByIdx(Integer srcIdx) {
        innerRequireAfterDoByIdx(srcIdx, false);
    }

    protected void innerRequireAfterDoByIdx(Integer srcIdx, boolean isCheck) {
        if (isCheck && !innerSrcRequireIdxs.remove(srcIdx)) {
            return;
        }
        DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(srcIdx);
        if (rsMapping != null) {
            BigDecimal srcQty = MRPUtil.convert(
                    rsMapping.getRequire().getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
            // 这里执行满足源头需求
            reverseWriteInnerRequireByRsMapping(srcIdx, rsMapping, srcQty, getRsMappingOccupySumSQty(rsMapping));
        } else {
            reverseWriteInnerRequireByRsMapping(srcIdx, null, BigDecimal.ZERO, BigDecimal.ZERO);
        }
    }

    protected void saveCollaborates() {
        List<DynamicObject> bills = new ArrayList<>(ctx.getColBill2DynamicObj().size());
        for (DynamicObject cb : ctx.getColBill2DynamicObj().values()) {
            BigDecimal qty = MRPUtil.convert(cb.getBigDecimal("demandqty"), BigDecimal.ZERO);
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            bills.add(cb);
            if (bills.size() == 5000) {
                SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
                bills.clear();
            }
        }

        if (bills.size() > 0) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
            bills.clear();
        }
        ctx.getColBill2DynamicObj().clear();
        ctx.putLocalParam(LocalParamField.IMMEDIATELY_SAVE_COLLABORATE_BILLS.name(), null);
    }

    // 这里是内部需求的后置处理
    private void reverseWriteInnerRequireByRsMapping(int srcIdx, DataBalanceTable.RSMapping rsMapping, BigDecimal srcQty, BigDecimal sumSQty) {
        if (!handledInnerSrcRequireIdxs.add(srcIdx)) {
            return;
        }
        if (rsMapping != null) {
            BigDecimal qty = srcQty.subtract(sumSQty);
            String supplyStrategy = String.valueOf((Object)
                    rsMapping.getRequire().getValue(DefaultField.RequireField.SUPPLY_STRATEGY.getName()));
            if (BillSupplyStrategy.INVENTORY.getValue().equals(supplyStrategy)) {
                // 仅从库存供应时，需求量置0，供应量取实际占用的供应量之和
                rsMapping.getRequire().update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);
                rsMapping.getRequire().update(DefaultField.RequireField.__SUPPLY_QTY__.getName(), sumSQty);
                if (sumSQty.compareTo(BigDecimal.ZERO) <= 0){
                    // 可用库存没有，移除
                    ctx.calcBalanceDetails().removeRsMapping(srcIdx, rsMapping);
                }
            } else {
                rsMapping.getRequire().update(DefaultField.RequireField.QTY.getName(), qty);
                rsMapping.getRequire().update(DefaultField.RequireField.__SUPPLY_QTY__.getName(), srcQty);
                if (srcQty.compareTo(BigDecimal.ZERO) <= 0) {
                    ctx.calcBalanceDetails().removeRsMapping(srcIdx, rsMapping);
                }
            }
            reverseWriteInnerRequire(rsMapping.getRequire(), qty);
        } else if (srcQty.compareTo(BigDecimal.ZERO) <= 0) {
            reverseWriteInnerRequire(ctx.requireDatas().fetchRow(srcIdx), BigDecimal.ZERO);
        } else {
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(srcIdx);
            String exe = String.valueOf((Object) requireRowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
            if (!MRPUtil.hasException(exe)) {
                requireRowData.update(DefaultField.RequireField.QTY.getName(), srcQty);
                orderAddMapping(ctx.calcBalanceDetails(), requireRowData, new ArrayList<>(0), DataBalanceTable.MatchType.LESS);
            } else {
                requireRowData.update(DefaultField.RequireField.QTY.getName(), srcQty);
                ctx.calcBalanceDetails().addMapping(requireRowData, new ArrayList<>(0), DataBalanceTable.MatchType.EQUAL);
                srcQty = BigDecimal.ZERO;
            }
            reverseWriteInnerRequire(requireRowData, srcQty);
        }
    }

    /**
     * 获取行匹配数据之和
     * @param rsMapping
     * @return
     */
    protected BigDecimal getRsMappingOccupySumSQty(DataBalanceTable.RSMapping rsMapping) {
        BigDecimal sumSQty = BigDecimal.ZERO;
        if (rsMapping != null && rsMapping.getSupplys() != null) {
            for (RowData supply : rsMapping.getSupplys()) {
                BigDecimal sQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                sumSQty = sumSQty.add(sQty);
            }
        }
        return sumSQty;
    }

    private void reverseWriteInnerRequire(RequireRowData requireRowData, BigDecimal qty) {
        Object supplys = requireRowData.getValue(DefaultField.RequireField.__INTERNAL_OCCUPY_SUPPLY__.getName());
        String internalUuid = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName()), "");
        String[] strings = internalUuid.split("\u0001");
        List<RowData> occupys = new ArrayList<>(strings.length);
        // 级联平衡
        if (strings.length > 0 && supplys instanceof List) {
            Map<Integer, BigDecimal> idx2SQty = new HashMap<>(strings.length);
            BigDecimal rQty = qty;
            for (String str : strings) {
                String[] k1 = str.split("#");
                // 行
                int idx = Integer.parseInt(k1[0]);
                if (idx >= 0) {
                    DataBalanceTable.RSMapping nextMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx);
                    BigDecimal sumQty = getRsMappingOccupySumSQty(nextMapping);
                    rQty = rQty.subtract(sumQty);
                    idx2SQty.put(idx, sumQty);
                }
            }
            for (int i = 0; i < strings.length; i++) {
                String str = strings[i];
                String[] k1 = str.split("#");
                // 行
                int idx = Integer.parseInt(k1[0]);
                // 比例
                BigDecimal ratio = new BigDecimal(k1[1]);
                BigDecimal newSQty = MRPUtil.multiply(rQty, ratio).add(idx2SQty.getOrDefault(idx, BigDecimal.ZERO));
                newSQty = MRPUtil.calcYield(null, requireRowData.getValue(DefaultField.RequireField.BASEUNIT.getName()),
                        newSQty, ctx, true);
                String exe = String.valueOf((Object) requireRowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
                if (MRPUtil.hasException(exe)) {
                    newSQty = BigDecimal.ZERO;
                }
                if (((List) supplys).size() > i) {
                    Object supply = ((List) supplys).get(i);
                    if (supply instanceof RowData) {
                        ((RowData) supply).update(DefaultField.SupplyField.QTY.getName(), newSQty);
                        if (newSQty.compareTo(BigDecimal.ZERO) > 0) {
                            occupys.add(((RowData) supply));
                        }
                        DynamicObject cb = ctx.getColBill2DynamicObj().get(MRPUtil.convert(
                                ((RowData) supply).getValue(DefaultField.SupplyField.BILLNUMBER.getName()), ""));
                        if (cb != null) {
                            cb.set("demandqty", newSQty);
                            // 转移数量
                            cb.set("residualtransferqty", newSQty);
                        }
                    }
                }

                // 级联更新行需求
                if (idx >= 0) {
                    reverseWriteInnerRequireByRsMapping(
                            idx,
                            ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx),
                            newSQty,
                            idx2SQty.getOrDefault(idx, BigDecimal.ZERO)
                    );
                }
            }
        }

        if (!occupys.isEmpty()) {
            ctx.calcBalanceDetails().addMapping(requireRowData, occupys, DataBalanceTable.MatchType.EQUAL);
            deductReserveQty(requireRowData, occupys);
        }
    }

    /**
     * 需求 平衡
     *
     * @param requires 需求索引列表
     */

    protected void requireCycleMatch(List<Comparable<?>> requires, ColumnDatas rCol) {
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        boolean isByFlex = requireDataModel.isByFlex();
        if (isByFlex) {
            isByFlexCycleMatch(requires,rCol);
        } else {
            isNullValueMatch = true;
            isReplaceBalance = true;
            cycle(0, requires, rCol);
        }
    }

    protected void isByFlexCycleMatch(List<Comparable<?>> requires, ColumnDatas rCol) {
        int[] prioritys = ctx.getSupplyPrioritys();
        //是否启用滚动供应
        boolean isRollOver = (boolean)ctx.getCfgValue(EnvCfgItem.SUPPLY_ROLL_OVER_ENABLED);
        Map<Integer,Set<Integer>>  reqIndexSupply = recordBeforeByFlexCycleMatch(requires,rCol);
        if (!isRollOver){
            isNullValueMatch = true;
            isReplaceBalance = true;
            cycle(0,requires,rCol);
            try {
                ctx.putLocalParam(LocalParamField.__MRP_PRODUCT_SUBSTITUTE__.name(),true);
                cycle(0,requires,rCol);
            } finally {
                ctx.putLocalParam(LocalParamField.__MRP_PRODUCT_SUBSTITUTE__.name(),false);
            }
        }else {
            isNullValueMatch = true;
            isReplaceBalance = false;
            prioritys = getPrioritys(prioritys);
            for (int priority : prioritys) {
                cycle(priority,requires,rCol);
                try {
                    ctx.putLocalParam(LocalParamField.__MRP_PRODUCT_SUBSTITUTE__.name(),true);
                    cycle(priority,requires,rCol);
                } finally {
                    ctx.putLocalParam(LocalParamField.__MRP_PRODUCT_SUBSTITUTE__.name(),false);
                }
            }
        }
        recordByFlexCycleMatch(requires,rCol,reqIndexSupply);
    }
    /**
     * 按灵活维度填充平衡前的信息
     * @param requires
     * @param rCol
     * @return
     */
    private  Map<Integer,Set<Integer>> recordBeforeByFlexCycleMatch(List<Comparable<?>> requires, ColumnDatas rCol){
        Map<Integer,Set<Integer>>  reqIndexSupply = new HashMap<>(16);
        if (rCol != null) {
            // 按属性分组
            for (Comparable<?> next : requires) {
                List<Integer> requireRowIdxs = rCol.get(next);
                for (Integer requireRowIdx : requireRowIdxs) {
                    DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireRowIdx);
                    if (rsMapping == null || rsMapping.getSupplys() == null) {
                        continue;
                    }
                    Set<Integer> supplyIndexs = reqIndexSupply.computeIfAbsent(requireRowIdx, k -> new HashSet<>(16));
                    for (RowData supply : rsMapping.getSupplys()) {
                        supplyIndexs.add(supply.getRowIdx());
                    }
                }
            }
        } else {
            // 按需求行索引平衡
            for (Comparable<?> next : requires) {
                Integer requireRowIdx = (Integer) next;
                DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireRowIdx);
                if (rsMapping == null || rsMapping.getSupplys() == null) {
                    continue;
                }
                Set<Integer> supplyIndexs = reqIndexSupply.computeIfAbsent(requireRowIdx, k -> new HashSet<>(16));
                for (RowData supply : rsMapping.getSupplys()) {
                    supplyIndexs.add(supply.getRowIdx());
                }
            }
        }
        return reqIndexSupply;
    }

    /**
     * 按灵活维度轮询平衡后填充异常信息
     * @param requires
     * @param rCol
     * @param reqIndexSupply
     */
    private  void recordByFlexCycleMatch(List<Comparable<?>> requires, ColumnDatas rCol,Map<Integer,Set<Integer>> reqIndexSupply){
        if (rCol != null) {
            // 按属性分组
            for (Comparable<?> next : requires) {
                List<Integer> requireRowIdxs = rCol.get(next);
                for (Integer requireRowIdx : requireRowIdxs) {
                    recordByFlexCycleMatchRequireRowIdx(requireRowIdx,reqIndexSupply);
                }
            }
        } else {
            // 按需求行索引平衡
            for (Comparable<?> next : requires) {
                Integer requireRowIdx = (Integer) next;
                recordByFlexCycleMatchRequireRowIdx(requireRowIdx,reqIndexSupply);
            }
        }

    }

    /**
     * 记录根据弹性维度规则轮询时新匹配的供应的异常信息
     * @param requireRowIdx
     * @param reqIndexSupply
     */
    private void recordByFlexCycleMatchRequireRowIdx(Integer requireRowIdx,Map<Integer,Set<Integer>> reqIndexSupply){
        DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireRowIdx);
        if (rsMapping == null) {
            return;
        }
        Set<Integer> supplyIn = reqIndexSupply.get(requireRowIdx);
        List<RowData> supplys = rsMapping.getSupplys();
        RequireRowData require = rsMapping.getRequire();
        String flexmetricid = MRPUtil.convert(require.getValue(DefaultField.RequireField.FLEXMETRICID.getName()),"0");
        for (RowData supply : supplys){
            if (supplyIn != null && supplyIn.contains(supply.getRowIdx())){
                continue;
            }
            String supFlexmetricidStr = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.FLEXMETRICID.getName()),"0");
            if ( !"0".equals(flexmetricid) && ! "0".equals(supFlexmetricidStr)){
                supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(),"51");
                supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), ResManager.loadKDString("需求被弹性维度供应满足。","MRPMDataBalanceNewStep_0", "mmc-mrp-mservice-calcnode", new Object[0]));
            }
        }
    }

    protected void cycleMatch(List<Comparable<?>> requires, ColumnDatas rCol, int[] prioritys) {
        prioritys = getPrioritys(prioritys);
        for (int priority : prioritys) {
            cycle(priority,requires,rCol);
        }
    }

    protected void flexMatch(List<Comparable<?>> requires, ColumnDatas rCol, int[] prioritys) {
        cycleMatch(requires,rCol,prioritys);
    }

    protected void productSubstitute(List<Comparable<?>> requires, ColumnDatas rCol, int[] prioritys) {
        cycleMatch(requires,rCol,prioritys);
    }

    protected int[] getPrioritys(int[] prioritys) {
        boolean hasZero = false;
        for (int p:prioritys){
            if (p == 0){
                hasZero = true;
                break;
            }
        }
        return hasZero ? prioritys : Arrays.copyOf(prioritys,prioritys.length + 1);
    }

    private void cycle(int priority,List<Comparable<?>> requires, ColumnDatas rCol) {
        currentPriotiry = priority;
        if (rCol != null) {
            super.cycleOccupy(requires.iterator(), rCol);
        } else {
            // 按需求行索引平衡
            List<Integer> newRequires = new ArrayList<>(16);
            for (Comparable<?> next : requires) {
                newRequires.add((Integer) next);
            }
            modifyOccupy(samePeriodOccupy(newRequires));
        }
        centerWarehouseMatch();
    }

    /**
     * 集团仓转换为本地仓需求的平衡
     */
    protected void centerWarehouseMatch() {
        // 集团仓转换为本地仓需求的平衡
        ctx.putLocalParam(LocalParamField.NO_BENCH_NETDEMAND_QTYS.name(), null);
        ctx.putLocalParam(LocalParamField.__IS_CENTER_WAREHOUSE_MATCH__.name(), "1");
        boolean prevCenterWarehouseCycle = isCenterWarehouseCycle;
        isCenterWarehouseCycle = true;
        Set<Integer> rSet = new HashSet<>(unFullRequires.size());
        unFullRequires.removeIf(requireRowData -> !rSet.add(requireRowData.getRowIdx()));
        modifyOccupy(new ArrayList<>(unFullRequires));
        unFullRequires.clear();
        // 集团仓转换为本地仓结束
        isCenterWarehouseCycle = prevCenterWarehouseCycle;
        ctx.putLocalParam(LocalParamField.NO_BENCH_NETDEMAND_QTYS.name(), null);
        ctx.putLocalParam(LocalParamField.__IS_CENTER_WAREHOUSE_MATCH__.name(), "0");
    }
    /**
     * 筛选参与平衡的需求行
     *
     * @param requireRowIdxs 需求行索引
     */
    @Override
    protected List<RequireRowData> samePeriodOccupy(List<Integer> requireRowIdxs) {
        RequirementDataTable requireTbl = ctx.requireDatas();
        List<RequireRowData> requireRows = requireTbl.fetchRow(requireRowIdxs);
        Iterator<RequireRowData> iter = requireRows.iterator();
        while (iter.hasNext()) {
            RequireRowData require = iter.next();
            boolean bool = safeInvResolve(require, ctx.supplyDatas());
            if (!bool) {
                // 安全库存需求不参与平衡，移除
                iter.remove();
                continue;
            }
            BigDecimal qty = MRPUtil.convert(require.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
            Object isMergeReq = require.getValue(DefaultField.RequireField.__IS_MERGE_.getName());
            if (isMergeReq == Boolean.TRUE) {
                continue;
            }
            String num = String.valueOf((Object) require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                if (num.contains("100")) {
                    continue;
                }
                Integer idx = require.getInteger(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName());
                if (idx != null) {
                    continue;//组合替代子需求保留
                }
                iter.remove();
                continue;
            }

            // 有异常的需求直接记录为满足
            String exp = require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null ? "" : String.valueOf((Object) require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
            if (!kd.bos.util.StringUtils.isEmpty(exp)) {
                if (MRPUtil.hasException(exp)) {
                    ctx.calcBalanceDetails().addMapping(require, new ArrayList<>(), DataBalanceTable.MatchType.EQUAL);
                    iter.remove();
                    continue;
                }
            }
        }
        return requireRows;
    }

    /**
     * 同期量匹配阶段
     *
     * @param requireData  需求行数据
     * @param supplyTbl    供应标签表
     * @param detailTbl    需求明细表
     */
    @Override
    protected boolean samePeriodOccupyRecord(RequireRowData requireData, SupplymentDataTable supplyTbl, DataBalanceTable detailTbl) {
        boolean bool = safeInvResolve(requireData, supplyTbl);
        if (!bool) {
            //安全库存的需求不参与和标签的平衡
            return true;
        }
        List<Integer> occupys = singleSamePeriodOccupy(requireData, ctx);
        if (requireData.isBalanced()) {
            detailTbl.addMapping(requireData, supplyTbl.fetchRow(occupys), DataBalanceTable.MatchType.EQUAL);
        }
        supplyTbl.lock(occupys, requireData.getRowIdx());
        return requireData.isBalanced();
    }

    //安全库存需求的处理，返回false表示该需求不参与平衡
    private boolean safeInvResolve(RequireRowData requireData, SupplymentDataTable supplyTbl) {
        boolean ret = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.ISSTOCK.getName()), false);
        if (!ret) {
            return true;
        }
        logger.warn(String.format("mrprunner-safeInvs-collect row: %s", requireData));
        if (requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) != null) {
            return ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
        }

        Object obj = requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName());
        if (obj == null) {
            obj = requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        }
        String type = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.SAFEINVTYPE.getName()));
        if ("A".equals(type)) {
            return true;
        }
        // 按组织记录安全库存需求的起止时间
        String key = String.valueOf(obj);
        SafeInvStatistics safe = new SafeInvStatistics();
        safe.setRequireData(requireData);
        safe.setStart(new Date((Long) requireData.getValue(DefaultField.RequireField.DATE.getName())));
        Object end = requireData.getValue(DefaultField.RequireField.INVALIDDATE.getName());
        if (end == null) {
            safe.setEnd(ctx.getPlanDate());
        } else {
            safe.setEnd(new Date((Long) end));
        }
        safeInvs.put(key, safe);
        return false;
    }

    /**
     * 记录单个需求行的平衡结果
     *
     * @param requireData 需求行数据
     * @param detailTbl   需求明细表
     */

    @Override
    protected void modifyOccupyRecord(RequireRowData requireData, DataBalanceTable detailTbl) {
        List<RowData> occupyData = new ArrayList<>();
        String[] exps = new String[2];
        if (isExceptionRequire(requireData, exps)) {
            String exp = MRPUtil.appendExceptionMsg(requireData.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), exps[1]);
            requireData.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), exp);
            String num = MRPUtil.appendExceptionNumber(requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), exps[0]);
            requireData.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
            detailTbl.addMapping(requireData, occupyData, DataBalanceTable.MatchType.EQUAL);
            return;
        }
        DataBalanceTable.MatchType matchType = singleModifyOccupy(isCenterWarehouseCycle, requireData, ctx, occupyData);
        String requireProductOrgUnitID = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        if (matchType != null) {
            // 记录本次平衡过的需求
            if (requireData.getValue(DefaultField.RequireField.__BALANCE_CALC_SEQ__.getName()) == null) {
                requireData.update(DefaultField.RequireField.__BALANCE_CALC_SEQ__.getName(), calcSeq++);
            }
            if (isCenterTrans(ctx, requireProductOrgUnitID)) {
                if (isConsiderCenterWarehouseRequire(matchType, requireData)) {
                    if (!isCenterWarehouseCycle) {
                        RequireRowData split = splitOccupySupplyRequire(detailTbl, requireData, occupyData, false);
                        if (split != null) {
                            addMapping(detailTbl, split, occupyData, matchType);
                        }
                        unFullRequires.add(requireData);
                    } else {
                        addMapping(detailTbl, requireData, occupyData, matchType);
                    }
                } else {
                    addMapping(detailTbl, requireData, occupyData, matchType);
                }
            } else {
                addMapping(detailTbl, requireData, occupyData, matchType);
            }
            // 处理内部供需生成
            innerRequireOccupy(requireData);
        }
    }

    protected boolean isConsiderCenterWarehouseRequire(DataBalanceTable.MatchType matchType, RequireRowData requireData) {
        return matchType == DataBalanceTable.MatchType.LESS && !InvPlanUtil.isNewInvRequire(ctx, requireData);
    }

    protected boolean isExceptionRequire(RequireRowData requireData, String[] exps) {
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            return imrpCalcNetDemandPlugin.isExceptionRequire(ctx.getMrpSdkEnv(), requireData, exps);
        }
        return false;
    }

    public List<Integer> singleSamePeriodOccupy(RequireRowData requireData, IMRPEnvProvider ctx) {
        return DataBalanceUtil.singleSamePeriodOccupy(requireData, ctx);
    }

    /**
     * 以单个需求行为单位进行匹配、返回需求行匹配结果：满足/不满足
     * 根据提前量、延误量的限制，计算每个需求行的可行性方案供应量。 将需求行与可行性方案进行匹配。
     *
     * @param requireData
     * @param ctx
     * @return
     */
    public DataBalanceTable.MatchType singleModifyOccupy(boolean isCenterWarehouseCycle, RequireRowData requireData,
                                                         IMRPEnvProvider ctx, List<RowData> occupyData) {

        // 计划视界
        int planOutLook = ctx.getPlanOutLook();
        // 工作日历管理器
        MRPWorkCalendarManager wcm = ctx.dateManager();
        // 供应数据集合
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        // 请求参数
        AdjustParameter adjustParameter = DataBalanceUtil.getAdjustParameter(ctx, requireData);
        // 请求参数-算法提前期
        int advanceAdjust = adjustParameter.getAdvanceAdjust();
        // 请求参数-算法滞后期
        int delayAdjust = adjustParameter.getDelayAdjust();
        // 请求参数-最大推迟量
        int tolerOfDelay = adjustParameter.getTolerOfDelay();
        // 请求参数-最大提前量
        int tolerOfForward = adjustParameter.getTolerOfForward();

        // 匹配后的类型
        DataBalanceTable.MatchType matchType = null;
        //平衡前钩子
        beforeSingleModifyOccupy(requireData, ctx);
        // 需求数量
        BigDecimal rQty = requireData.getNewQrequireQty();
        if (rQty == null) {
            rQty = MRPUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));
        }
        if (rQty.compareTo(BigDecimal.ZERO) <= 0 || requireData.isBalanced()) {
            // 无需要平衡的需求量
            return null;
        }

        // 需求时间
        Date requireDate = new Date((Long) requireData.getValue(DefaultField.RequireField.DATE.getName()));
        requireDate = adjustPastDate(requireDate);

        String requireProductOrgUnitID = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        String requireOrgUnitID = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));

        OrgBasedCalendarModel rOcm = wcm.get(requireProductOrgUnitID, requireOrgUnitID);
        // 需求日历周期
        int periodAdjust = wcm.getPlanDatePeriod(requireProductOrgUnitID, requireOrgUnitID) + planOutLook;
        // 需求工作日
        int requirePeriod = rOcm.getWorkDaySeq(requireDate);

        if (requirePeriod > periodAdjust) {
            // 需求的工作日日期大于需求日历周期+视界
            occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
            return DataBalanceTable.MatchType.LESS;
        }

        boolean lastReplace = MRPUtil.convert(ctx.getLocalParams(
                LocalParamField.__IS_REPLACE_LAST_MATCH__.name()), false);
        String replaceKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        boolean isReplaceRequire = ctx.isReplace() && replaceKey != null;
        // 供应索引表
        List<Integer> supplys = null;
        //库存水位需求
        boolean is_inv_water_level = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.IS_INV_WATER_LEVEL.getName()), false);
        boolean isNewInvRequire = InvPlanUtil.isNewInvRequire(ctx, requireData);
        if (isNewInvRequire) {
            // 库存计划需求按供应组织是否集团仓调拨决定
            isCenterWarehouseCycle = isCenterTrans(ctx, requireProductOrgUnitID);
        }
        supplys = findSupplys(isCenterWarehouseCycle, requireData, ctx);
        boolean isOnWork = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.__ISONWORK__.getName()), false);
        boolean isMpsRequire = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.ISMPSREQUIRE.getName()), false);
        if (isOnWork || isMpsRequire) {
            supplys.clear();
        }
        Boolean isProSubstitute = ctx.getLocalParams(LocalParamField.__MRP_PRODUCT_SUBSTITUTE__.name()) == null ? Boolean.FALSE : (Boolean) ctx.getLocalParams(LocalParamField.__MRP_PRODUCT_SUBSTITUTE__.name());
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        Long reqBillId = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.BILLID.getName()), 0L);
        Long reqBillEntryId = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.BILLENTRYID.getName()), 0L);
        if (reqBillEntryId == 0) {
            reqBillEntryId = reqBillId;
        }
        //判断是否有预留关系
        Integer row = ctx.supplyDatas().getR2Row().get(reqBillId.toString() + '-' + reqBillEntryId);//有预留，那么在预留找供应
        isReserve = isReserve && (row != null);

        String batchpolicy = requireData.getString(DefaultField.RequireField.BATCHPOLICY.getName());
        boolean isCycleBatch = "C".equals(batchpolicy) && !is_inv_water_level && isNewInvRequire;
        if (supplys.isEmpty() && !isReplaceRequire && !isReserve && !isNewInvRequire) {
            //找不到供应直接返回，如果已经分配预留供应，则继续，在排序的地方实现预留优先即可
            occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
            return DataBalanceTable.MatchType.LESS;
        }
        //需求类型
        Object requiretype = requireData.getValue(DefaultField.RequireField.ENTRYREQUIRETYPE.getName());
        //是否开启快速供应搜索模式
        Boolean isFastEnable = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
        if (!isFastEnable) {
            if (!isProSubstitute) {//不是替代需求在按优先级排序
                //获取考虑供应组织优先级的可用标签
                supplys = ctx.sortByPriority(supplyTbl, requireProductOrgUnitID, supplys, requiretype == null ? null : String.valueOf(requiretype), isCenterWarehouseCycle);
                supplys.sort(new DataMatchUtils.SupplySortByRequireComparator(ctx, requireData));
            } else {//现在根据替代供应搜索可用标签
                ResDataModelCollection resDataModelCollection = ctx.getService(ResDataModelCollection.class);
                Iterator<Integer> ites = supplys.listIterator();
                while (ites.hasNext()) {
                    int next = ites.next();
                    RowData supplyData = supplyTbl.fetchRow(next);
                    SupplyStruct struct = planModel.getPriorityRelations().get(requireProductOrgUnitID);
                    Boolean isStorageSupply = MRPUtil.convert(supplyData.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), false);
                    if (isStorageSupply) {
                        InvRealBalanceStruct invacc = new InvRealBalanceStruct(ctx, supplyData);
                        if (!resDataModelCollection.isStorageSupplyMatch(supplyTbl, struct, invacc, supplyData, isCenterWarehouseCycle, planModel, next, new ArrayList<>())) {
                            ites.remove();
                        }
                    }
                }
            }
        }

        //预留供应
        supplys = supplyTbl.sortSupplyByReserve(ctx, supplys, requireData);

        //是否跳过该需求
        if (isSkipRequire(ctx, requireData, supplys)) {
            return null;
        }

        //根据优先级比较判定
        if (!isReplaceBalance && !lastReplace) {
            Iterator<Integer> iter = supplys.iterator();
            while (iter.hasNext()) {
                Integer rowIdx = iter.next();
                Integer priority = (Integer) supplyTbl.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(), rowIdx);
                if (priority == null) {
                    logger.warn(String.format("mrprunner-emtpy-priority-supply-data: %s", supplyTbl.fetchRow(rowIdx.intValue())));
                }
                //预留供应和无优先级的供应不区分优先级
                Boolean isReserveSup = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField._IS_RESERVE_SUPPLY_.getName(), rowIdx.intValue()), false);
                if (isReserveSup == null || !isReserveSup) {
                    if (priority != null && priority != currentPriotiry) {
                        iter.remove();
                    }
                }
            }
        }

        // 同一物料下，可用供应的优先顺序;
        supplys = sortSupplyByRequire(ctx, supplys, requireData);

        // 供应数据集合
        List<RowData> supplyDatas = supplyTbl.fetchRow(supplys);
        // 可行性方案供应量求和
        BigDecimal sumSQty = BigDecimal.ZERO;
        // 满足
        boolean isSurplus = rQty.compareTo(BigDecimal.ZERO) <= 0;
        Map<Integer, BigDecimal> supplyIdx2remainQty = new LinkedHashMap<>(2);
        for (int idx = 0; idx < supplyDatas.size(); idx++) {
            //安全库存的临时供应不参与平衡
            RowData supply = supplyDatas.get(idx);
            int supplyIdx = supply.getRowIdx();
            if ("tmp_safe_inv".equals(supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()))) {
                continue;
            }

            // 提前期、延误期
            int advancePeriodAdjust;
            int delayPeriodAdjust;
            // 供应日历周期
            int supplyPeriod;
            // 供应日期
            Date supplyDate;
            //供应日历
            OrgBasedCalendarModel sOcm;

            //控制是否参与本次匹配供应，已经有异常的，则不参与平衡
            if (supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()) != null
                    || MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__IS_OCCUPIED__.getName()), false)) {
                continue;
            }

            //供应组织和需求组织都不在需求组织范围内时，用需求的供应组织
            String supplyProductOrgUnitID = String.valueOf((Object) supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
            String requireOrgID = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
            HashSet<String> reqOrgs = ctx.getRequirorgs();
            if (!reqOrgs.contains(supplyProductOrgUnitID) && !reqOrgs.contains(requireOrgID)) {
                supplyProductOrgUnitID = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
            }
            sOcm = wcm.get(supplyProductOrgUnitID,requireOrgID);

            int period = sOcm.getWorkDaySeq(requireDate);
            // 提前期
            advancePeriodAdjust = period + advanceAdjust;
            // 延误期
            delayPeriodAdjust = period - delayAdjust;
            requirePeriod = sOcm.getWorkDaySeq(requireDate);

            supplyDate = new Date((Long) supply.getValue(DefaultField.SupplyField.DATE.getName()));
            supplyDate = adjustPastDate(supplyDate);

            // 如果属于可用库存且有废料特性
            if ((int) MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), 0) != 0) {
                supplyPeriod = requirePeriod;
                //废料处理时间
                BigDecimal dt = MRPUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName()));
                if (dt != null) {
                    int n = dt.setScale(0, RoundingMode.CEILING).intValue();
                    supplyPeriod = sOcm.getWorkDaySeq(sOcm.getDate(new Date(), false, n).getTime());
                    supply.update(DefaultField.SupplyField.DATE.getName(), MRPUtil.normalize(new Date()).getTime() + (n * 86400000L));
                    if (requirePeriod < supplyPeriod) {
                        String mid = String.valueOf((Object) supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
                        logger.warn(String.format("ctxid: %s, mrprunner-adjust-requirePeriod<supplyPeriod-continue mid: %s, requirePeriod: %s, supplyPeriod: %s, dt: %s", ctx.getMRPContextId(), mid, requirePeriod, supplyPeriod, dt));
                        continue;
                    }
                    supplyPeriod = requirePeriod;
                }
            } else {
                supplyPeriod = sOcm.getWorkDaySeq(supplyDate);
            }

            if (supplyPeriod > advancePeriodAdjust || supplyPeriod < delayPeriodAdjust) {
                // 供应工作日日期大于提前期/供应工作日日期小于延误期 --> 不进行匹配
                continue;
            }

            // 需求参数
            AdjustSuggestTable suggestTable = DataBalanceUtil.getAdjustSuggestTable(ctx, requireData, supply, requirePeriod,
                    supplyPeriod, tolerOfDelay, tolerOfForward, rOcm);
            if (suggestTable == null) {
                // 无补充建议
                continue;
            }

            //未启用供应商产能时，晚于需求日期的虚拟供应不参与匹配
            if (!(boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_SUPPLIER_CAPACITY)
                    && MRPUtil.convert(supply.getBoolean(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName()), false)
                    && supplyDate.after(requireDate)) {
                continue;
            }

            // 扩展插件判断供需是否匹配
            if (!isMatchSupply(ctx, requireData, supply)) {
                continue;
            }

            BigDecimal sQty = MRPUtil.toBigDecimal(supply.getValue(DefaultField.SupplyField.QTY.getName()));
            // 1.1 累计供应量
            sumSQty = sumSQty.add(sQty);
            // 1.2 比较需求量与累计供应量
            int balance = rQty.compareTo(sumSQty);

            boolean isPoSup = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
            if (isPoSup) {
                //采购入库不需要调整供货时间
                deductRemainPoQty(balance < 0 ? rQty.subtract(sumSQty).add(sQty) : sQty, supply);
                suggestTable.setAdjust(false);
                suggestTable.setAdjustFlag(BillAdjustStrategy.NONE.getValue());
                suggestTable.setAdjustPlanDate(null);
            }

            if (balance > 0) {
                // 本行平衡后，还剩余未满足的需求量
                lessOrEqualsOccupySupply(requireData, supply, supplyIdx, suggestTable, is_inv_water_level);
            } else if (balance == 0) {
                // 本行平衡后，刚好满足需求量
                lessOrEqualsOccupySupply(requireData, supply, supplyIdx, suggestTable, is_inv_water_level);
                isSurplus = true;
                if (!isNewInvRequire) {
                    break;
                }
            } else {
                //0.自身需求剩余量
                if (isSurplus) {
                    supplyIdx2remainQty.put(supplyIdx, sQty);
                    if (is_inv_water_level) {
                        requireData.getOccupys().add(supplyIdx);
                    }
                    continue;
                }
                // 针对，有余量的情况，需要判定模型
                BigDecimal unUsedQty = sumSQty.subtract(rQty);
                surplusDataOccupySupply(requireData, supply, supplyIdx, suggestTable, is_inv_water_level, unUsedQty);
                supplyIdx2remainQty.put(supplyIdx, unUsedQty);
                isSurplus = true;
                if (isNewInvRequire) {
                    continue;
                }
                // 供应量大于等于需求量
                break;
            }
        }

        //计划方式和批量策略平衡后处理-生成订单
        if (isNewInvRequire && !isCycleBatch) {
            isSurplus = invLevelRequireBalance(ctx, requireData, supplyIdx2remainQty, rQty, sumSQty);
        }
        matchType = null;
        occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
        if (!isSurplus) {
            // 剩余未满足的需求量
            requireData.setNewQrequireQty(rQty.subtract(sumSQty));
            matchType = DataBalanceTable.MatchType.LESS;
        } else {
            // 刚好满足
            matchType = DataBalanceTable.MatchType.EQUAL;
        }
        if (!is_inv_water_level) {
            supplyTbl.lock(requireData.getOccupys(), requireData.getRowIdx());
            // 周期批量：按计划物料合并需求后返回
            if (isCycleBatch) {
                requireData.setBalanced(DataBalanceTable.MatchType.EQUAL == matchType);
                batchCycleMergeStruct.addRequireByMpId(ctx,
                        MRPUtil.convert(requireData.getValue(DefaultField.RequireField.__MATERIALPLAN__.getName()), 0L),
                        requireData,
                        supplyIdx2remainQty);
                return null;
            }
            updateInnerSurplusQty(requireData, true, isSurplus ? rQty : sumSQty);
            return matchType;
        }

        // 库存水位需求：按计划类型占用供应后返回
        MRPMDataBalanceStep.PlanTypeCalc planTypeCalc = getPlanTypeCalc(requireData, ctx);
        if (planTypeCalc != null) {
            BatchCalcService batchCalcService = getBatchCalcService(requireData);
            BigDecimal remainQty = planTypeCalc.getRemainSupplyOccupyQty(batchCalcService, requireData);
            String key = InvPlanUtil.getEmptyRequireKey(requireData, planModel.isEnablePlanScope());
            Map<String, BigDecimal> supply2Qty = new HashMap<>(supplyIdx2remainQty.size());
            for (Integer i : requireData.getOccupys()) {
                RowData supply = supplyTbl.fetchRow(i.intValue());
                // 采购入库不需要参与最大最小补货的占用库存
                boolean isPoSup = InvPlanUtil.isNewCreateSupplyBill(ctx, supply);
                if (isPoSup) {
                    continue;
                }

                BigDecimal vQty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), i.intValue()), BigDecimal.ZERO);
                remainQty = invPlanOccupySupply(remainQty, vQty, i, supply2Qty, key);
                if (remainQty.compareTo(BigDecimal.ZERO) <= 0) {
                    break;
                }
            }
            supplyOccupyQty.put(key, supply2Qty);
        }

        return null;
    }

    private void lessOrEqualsOccupySupply(RequireRowData requireData, RowData supply, Integer supplyIdx,
                                          AdjustSuggestTable suggestTable, boolean is_inv_water_level) {
        if (!is_inv_water_level) {
            DataBalanceUtil.lessOrEqualsDataBalance(ctx, supply, suggestTable);
        }
        requireData.getOccupys().add(supplyIdx);
    }

    private void surplusDataOccupySupply(RequireRowData requireData, RowData supply, Integer supplyIdx,
                                         AdjustSuggestTable suggestTable, boolean is_inv_water_level,
                                         BigDecimal unUsedQty) {
        int idx2 = -1;
        if (!is_inv_water_level) {
            idx2 = DataBalanceUtil.surplusDataBalance(ctx, supply, suggestTable, ctx.supplyDatas(), unUsedQty);
        }
        if (idx2 >= 0) {
            requireData.getOccupys().add(idx2);
        } else {
            requireData.getOccupys().add(supplyIdx);
        }
    }

    private Date adjustPastDate(Date date) {
        if (!ctx.isAllowPast()) {
            // 不可计算历史日期
            Date today = ctx.getPlanDate();
            if (date.compareTo(today) < 0) {
                date = today;
            }
        }

        return date;
    }

    protected boolean isSkipRequire(IMRPEnvProvider ctx, RequireRowData requireData, List<Integer> supplys) {
        return false;
    }

    /**
     * 计划类型和批量策略平衡后处理-生成订单
     *
     * @param ctx
     * @param requireData
     * @param supplyIdx2remainQty
     * @param rQty
     * @param sumSQty
     * @return true - 需求剩余量已被满足
     */
    private boolean invLevelRequireBalance(IMRPEnvProvider ctx, RequireRowData requireData, Map<Integer, BigDecimal> supplyIdx2remainQty, BigDecimal rQty, BigDecimal sumSQty) {
        MRPMDataBalanceStep.PlanTypeCalc planTypeCalc = getPlanTypeCalc(requireData, ctx);
        boolean isSurplus = rQty.compareTo(sumSQty) <= 0;
        if (planTypeCalc != null) {
            boolean is_inv_water_level = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.IS_INV_WATER_LEVEL.getName()), false);
            BatchCalcService batchCalcService = getBatchCalcService(requireData);
            if (!is_inv_water_level) {
                // 非库存水位需求先占用供应
                invPlanRequireOccupySupply(planTypeCalc, batchCalcService, requireData, supplyIdx2remainQty);
            }
            BigDecimal remainQty = is_inv_water_level ? sumSQty : sumSQty.subtract(rQty);
            BigDecimal invQty = planTypeCalc.getPlanOrderQty(is_inv_water_level ? BigDecimal.ZERO : rQty, sumSQty);
            if (invQty != null && (invQty.compareTo(BigDecimal.ZERO) > 0 || (invQty.compareTo(BigDecimal.ZERO) == 0 && !planTypeCalc.isEnough(remainQty)))) {
                MRPMDataBalanceStep.InvPlanBalanceParam invPlanBalanceParam = new MRPMDataBalanceStep.InvPlanBalanceParam(batchCalcService, planTypeCalc, new ArrayList<>(1));
                invPlanBalanceParam.setSurplus(isSurplus);
                invPlanBalanceParam.setSumSQty(sumSQty);
                invPlanBalanceParam.setRemainQty(remainQty);
                invPlanBalanceParam.setOrigRequireNotOccupy(is_inv_water_level);
                invPlanBalanceParam.setDateTime(MRPUtil.getNetRequireDateTimeByCalendar(ctx,
                        MRPUtil.convert(requireData.getValue(DefaultField.RequireField.DATE.getName()), System.currentTimeMillis()),
                        requireData));
                invLevelRequireQuotaAndBatchCalc(requireData, invQty, rQty, invPlanBalanceParam);
                isSurplus = true;
            }
        }
        return isSurplus;
    }

    /**
     * 平衡前钩子
     *
     * @param requireData
     * @param ctx
     */
    protected void beforeSingleModifyOccupy(RequireRowData requireData, IMRPEnvProvider ctx) {
        //初始化内源需求剩余量
        BigDecimal surplus = getInnerSurplusQty(requireData);
        if (surplus != null) {
            requireData.update(DefaultField.RequireField.QTY.getName(), surplus);
            if (requireData.getNewQrequireQty() != null) {
                requireData.setNewQrequireQty(surplus);
            }
        }
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            imrpCalcNetDemandPlugin.beforeSingleModifyOccupy(ctx.getMrpSdkEnv(), requireData);
        }

    }

    /**
     * 判断供应是否与需求匹配
     *
     * @param ctx
     * @param requireData
     * @param supply
     * @return
     */
    protected boolean isMatchSupply(IMRPEnvProvider ctx, RequireRowData requireData, RowData supply) {
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            return imrpCalcNetDemandPlugin.isMatchSupply(ctx.getMrpSdkEnv(), requireData, supply);
        }
        return true;
    }

    /**
     * 重新排序
     *
     * @param ctx
     * @param supplys
     * @param requireData
     * @return
     */
    protected List<Integer> sortSupplyByRequire(IMRPEnvProvider ctx, List<Integer> supplys, RequireRowData requireData) {
        IMRPCalcNetDemandPlugin imrpCalcNetDemandPlugin = ctx.getMRPCalcNetDemandPlugin();
        if (imrpCalcNetDemandPlugin != null) {
            return imrpCalcNetDemandPlugin.sortSupplyByRequire(ctx.getMrpSdkEnv(), ctx.supplyDatas(),
                    supplys, requireData);
        }
        return supplys;
    }

    /**
     * 重新获取供应标签
     *
     * @param isCenterWarehouseCycle
     * @param requireData
     * @param ctx
     * @return
     */
    protected List<Integer> findSupplys(boolean isCenterWarehouseCycle, RowData requireData, IMRPEnvProvider ctx) {
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        boolean havNullValueMatch = requireDataModel.r2sHavSNullValueMatch();
        return DataMatchUtils.findSupplysUtil(isCenterWarehouseCycle, requireData, ctx, havNullValueMatch && isNullValueMatch);
    }

    // 判断需求供应是否是集团仓
    private boolean isCenterTrans(IMRPEnvProvider ctx, String requireOrgId) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        return planModel.isOnWayTransfer(requireOrgId);
    }
}
