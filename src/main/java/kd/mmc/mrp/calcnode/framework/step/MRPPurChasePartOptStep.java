package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.algo.util.Tuple2;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.algo.MRPSupplyOptService;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.mservice.algorithm.PurchaseOptService;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPPurChasePartOptStep extends AbstractMRPSubStep {

    protected int calcSeq;

    public MRPPurChasePartOptStep(IMRPEnvProvider ctx, int calcSeq) {
        super(ctx);
        this.calcSeq = calcSeq;
    }

    @Override
    protected IMRPResult executeImpl() {
        DataBalanceTable dataBalanceTable = ctx.calcBalanceDetails();
        List<DataBalanceTable.RSMapping> rsMappings = dataBalanceTable.getUnVisitedMappings();
        ctx.prePurChasePartOpt(rsMappings);
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean ispurchaseopt = planModel.getPlanDataByParam("ispurchaseopt", false);
        if (!ispurchaseopt) {
            ctx.endPurChasePartOpt(rsMappings);
            return null;
        }
        Map<String, Tuple2<List<PurchaseOptService.Demand>, List<PurchaseOptService.Supply>>> group2tuple = new HashMap<>(2);
        MRPSupplyOptService mrpSupplyOptService = new MRPSupplyOptService(ctx);
        for (DataBalanceTable.RSMapping rsMapping : rsMappings) {
            List<RowData> supplys = rsMapping.getSupplys();
            if (supplys == null || supplys.isEmpty()) {
                continue;
            }
            RequireRowData require = rsMapping.getRequire();
            String attr = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getName()), "");
            String org = MRPUtil.convert(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), "0");
            Long mid = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
            //协作件沿内部调拨链追溯到采购件时，按采购件处理
            boolean isInner = MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(attr);
            if(isInner){
                isInner = false;
                Queue<Integer> queue =  new LinkedList<>();
                queue.add(require.getRowIdx());
                while (!queue.isEmpty()){
                    Integer rowIdx = queue.poll();
                    RequireRowData row = ctx.requireDatas().fetchRow(rowIdx);
                    String internalUuid = MRPUtil.convert(row.getValue(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName()), "");
                    if(StringUtils.isNotEmpty(internalUuid)){
                        String[] strings = internalUuid.split("\u0001");
                        if(strings.length>0) {
                            for (String s : strings) {
                                if (s.contains("#")) {
                                    String[] idxs = s.split("#");
                                    int idx = Integer.parseInt(idxs[0]);
                                    if (idx >= 0) {
                                        queue.add(idx);
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    String nextAttr = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), "");
                    if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(nextAttr)){
                        isInner = true;
                        break;
                    }
                }
            }


            if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(attr) && !isInner) {
                continue;
            }
            String demandGroup = planModel.getDemandGroupByOrg(org);
            String key = String.format("%s-%s", demandGroup, mid);
            Tuple2<List<PurchaseOptService.Demand>, List<PurchaseOptService.Supply>> tuple2 = group2tuple.computeIfAbsent(key,
                    groupKey -> new Tuple2<>(new ArrayList<>(7), new ArrayList<>(7)));
            List<PurchaseOptService.Demand> demands = tuple2.t1;
            List<PurchaseOptService.Supply> supplies = tuple2.t2;
            BigDecimal qty = BigDecimal.ZERO;
            for (Iterator<RowData> supplyIter = supplys.listIterator(); supplyIter.hasNext(); ) {
                RowData supply = supplyIter.next();
                if (supply.getRowIdx() < 0) {
                    continue;
                }
                BigDecimal sQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                if (sQty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                if (!mrpSupplyOptService.isOptSupply(supply)) {
                    continue;
                }
                if (ctx.isCascadeAdjustEnabled(supply.getString(DefaultField.CommonField.__MODEL_ID__.name()))) {
                    continue;
                }
                Integer p = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()), 0);
                Long sDate = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.DATE.getName()), ctx.getPlanDate().getTime());
                boolean isStorageData = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), false);
                PurchaseOptService.Supply sp = new PurchaseOptService.Supply(String.valueOf(supply.getRowIdx()), sQty, p, sDate, isStorageData);
                qty = qty.add(sQty);
                supplies.add(sp);
                supply.update(DefaultField.SupplyField.__BALANCE_CALC_SEQ__.getName(), null);
                supply.update(DefaultField.SupplyField.__MARK_SUPPLY_OPT__.getName(), true);
                DataBalanceUtil.unLockSupplyAndClearAdjustSuggest(ctx, supply);
                supplyIter.remove();
            }
            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                Long date = MRPUtil.convert(require.getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()),
                        require.getLong(DefaultField.RequireField.DATE.getName()));
                Integer p = MRPUtil.convert(require.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()), 0);
                PurchaseOptService.Demand demand = new PurchaseOptService.Demand(String.valueOf(require.getRowIdx()), qty, p, date);
                demands.add(demand);
            }
        }
        for (Map.Entry<String, Tuple2<List<PurchaseOptService.Demand>, List<PurchaseOptService.Supply>>> entry : group2tuple.entrySet()) {
            Tuple2<List<PurchaseOptService.Demand>, List<PurchaseOptService.Supply>> tuple2 = entry.getValue();
            List<PurchaseOptService.Demand> demands = tuple2.t1;
            List<PurchaseOptService.Supply> supplies = tuple2.t2;
            Map<String, Map<String, BigDecimal>> result = PurchaseOptService.purchaseOptCalc(demands, supplies);
            calcSeq = mrpSupplyOptService.adjustRSMappingByResult(result, calcSeq);
        }
        ctx.endPurChasePartOpt(rsMappings);
        return null;
    }

    @Override
    public String getDesc() {
        return null;
    }
}
