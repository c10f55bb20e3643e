/*
 * Takes the caller's requirement row indexes, sorts them with the requirement comparator, and
 * detaches from each requirement's mapping every supply that the opt service accepts, recording
 * its quantity. Requirements are then grouped by the key built from the demand group, and each
 * group is finished against the shared quantity map. Finally the map goes to
 * adjustRSMappingByResult, which rebuilds the mappings and returns the next calc sequence. The
 * steps must run in this order, since grouping reads the map the first loop fills.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.calcnode.framework.step.algo.MRPRequireGroup;
import kd.mmc.mrp.calcnode.framework.step.algo.MRPSupplyOptService;
import kd.mmc.mrp.calcnode.framework.step.comparator.RequirePriorityComparatorByIdx;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPRSMappingOptAdjustStep extends AbstractMRPSubStep {

    /**
     * Owned by the caller but changed here: sorted in place at the start of executeImpl and
     * emptied once grouping is done.
     */
    protected final List<Integer> allRequires;

    /**
     * Replaced by the value adjustRSMappingByResult returns, so a later read gives the sequence
     * after this step.
     */
    protected int calcSeq;

    public MRPRSMappingOptAdjustStep(IMRPEnvProvider ctx, List<Integer> allRequires, int calcSeq) {
        super(ctx);
        this.allRequires = allRequires;
        this.calcSeq = calcSeq;
    }

    @Override
    protected IMRPResult executeImpl() {
        //需求按优先级排序
        RequirePriorityComparatorByIdx requirePriorityComparatorByIdx = new RequirePriorityComparatorByIdx(ctx, null, "");
        allRequires.sort(requirePriorityComparatorByIdx);
        // A LinkedHashMap keeps requirements in the sorted order, so later iteration over this map
        // follows priority order.
        Map<Integer, Map<Integer, BigDecimal>> require2supplyQty = new LinkedHashMap<>();
        MRPSupplyOptService mrpSupplyOptService = new MRPSupplyOptService(ctx);
        for (Integer idx : allRequires) {
            DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx);
            if (rsMapping == null) {
                continue;
            }
            List<RowData> supplys = rsMapping.getSupplys();
            if (supplys == null) {
                continue;
            }
            Map<Integer, BigDecimal> spMap = new LinkedHashMap<>();
            // The list iterator is needed so supplies can be removed while the loop runs; removing
            // from the list directly would break the iteration.
            for (Iterator<RowData> supplyIter = supplys.listIterator(); supplyIter.hasNext(); ) {
                RowData supply = supplyIter.next();
                // Rows with a negative index and supplies the opt service rejects stay attached to
                // the requirement unchanged.
                if (supply.getRowIdx() < 0 || !mrpSupplyOptService.isOptSupply(supply)) {
                    continue;
                }
                supply.update(DefaultField.SupplyField.__BALANCE_CALC_SEQ__.getName(), null);
                DataBalanceUtil.unLockSupplyAndClearAdjustSuggest(ctx, supply);
                BigDecimal sQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                spMap.put(supply.getRowIdx(), sQty);
                // The supply leaves this mapping, and only its quantity in spMap remains until
                // adjustRSMappingByResult reassigns it.
                supplyIter.remove();
            }
            // A requirement with no detached supplies gets no entry, so the grouping loop below
            // skips it.
            if (!spMap.isEmpty()) {
                require2supplyQty.put(idx, spMap);
            }
        }

        Map<String, MRPRequireGroup> group2Requires = new HashMap<>(4);
        for(Integer idx : allRequires) {
            Map<Integer, BigDecimal> spQtyMap = require2supplyQty.get(idx);
            if(spQtyMap == null) {
                continue;
            }
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
            // Requirements with equal keys fall into one group; the first one met in
            // sorted order opens the group and the rest are added as merges.
            String key = MRPSupplyOptService.getRequireKeyByDemandGroup(ctx, requireRowData);
            MRPRequireGroup mrpRequireGroup = group2Requires.get(key);
            if(mrpRequireGroup == null){
                mrpRequireGroup = new MRPRequireGroup(idx);
                group2Requires.put(key, mrpRequireGroup);
            }else{
                mrpRequireGroup.addMergeRequire(idx);
            }
        }
        allRequires.clear();

        for (MRPRequireGroup requireGroup : group2Requires.values()){
            // Every group gets the same shared map, and all groups finish before the adjustment
            // below reads it.
            requireGroup.mergeFinish(ctx, require2supplyQty);
        }
        group2Requires.clear();
        group2Requires = null;

        calcSeq = mrpSupplyOptService.adjustRSMappingByResult(require2supplyQty, calcSeq);
        return null;
    }

    @Override
    public String getDesc() {
        return null;
    }
}
