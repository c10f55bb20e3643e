/*
 * Applies an optimized requirement-to-supply allocation back onto the MRP balance state held by
 * the environment provider. The static helpers build grouping keys of the form "group-material"
 * for requirements and supplies; the group is the organization's demand group, or the organization
 * itself when none is set. adjustRSMappingByResult walks a map of requirement row index to supply
 * row indices and quantities, and for each requirement either extends its existing RSMapping or
 * registers a new one. setNewOccupySupply does the per-supply work: it splits a supply when only
 * part of it is taken, stamps the calculation sequence and occupied flag, and locks the occupied
 * rows to the requirement. The whole-adjust flags on supply rows are state shared between these
 * calls.
 */
package kd.mmc.mrp.calcnode.framework.step.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 供给优化服务
 */
public class MRPSupplyOptService {

    /**
     * Supplies the plan model, requirement and supply tables and balance details that every
     * instance method reads and mutates.
     */
    private final IMRPEnvProvider ctx;

    public MRPSupplyOptService(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /**
     * Key is "demandGroup-materialId". For example, organization 100 in demand group 7 with
     * material 55 gives "7-55", and an ungrouped organization 100 gives "100-55". A missing
     * material converts to 0, giving "7-0".
     */
    public static String getRequireKeyByDemandGroup(IMRPEnvProvider ctx, RequireRowData requireRowData) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        String requireOrg = getRequireOrg(requireRowData);
        Long mid = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        String demandGroup = planModel.getDemandGroupByOrg(requireOrg);
        // When the util reports the group as null, empty or zero, the organization id is used
        // instead, so each ungrouped organization still gets its own key.
        if (DynamicObjDataUtil.isNullStringOr0Long(demandGroup)) {
            demandGroup = requireOrg;
        }

        return String.format("%s-%s", demandGroup, mid);
    }

    /**
     * Prefers the supply organization unit and falls back to the production organization unit only
     * when the former is missing or non-positive. When both are absent the result is "0".
     */
    public static String getRequireOrg(RequireRowData requireRowData) {
        Long org = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
        if (org <= 0L) {
            org = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L);
        }

        return org.toString();
    }

    /**
     * Same "org-material" format, but without the demand-group lookup, so organization 100 with
     * material 55 always gives "100-55".
     */
    public static String getRequireKeyByOrg(RequireRowData requireRowData) {
        String requireOrg = getRequireOrg(requireRowData);
        Long mid = MRPUtil.convert(requireRowData.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        return String.format("%s-%s", requireOrg, mid);
    }

    /**
     * Supply-side counterpart of getRequireKeyByDemandGroup. It reads only the supply
     * organization, with no production-organization fallback, so a requirement and a supply in the
     * same group with the same material produce equal keys.
     */
    public static String getSupplyKeyByDemandGroup(IMRPEnvProvider ctx, RowData supply) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        Long org = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()), 0L);
        String demandGroup = planModel.getDemandGroupByOrg(org.toString());
        if (DynamicObjDataUtil.isNullStringOr0Long(demandGroup)) {
            demandGroup = org.toString();
        }

        Long mid = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.MATERIAL.getName()), 0L);
        return String.format("%s-%s", demandGroup, mid);
    }

    /**
     * Outer keys are requirement row indices, inner keys are supply row indices, and inner values
     * are quantities to occupy; any key type that MRPUtil.convert can turn into an int works. Each
     * outer entry consumes one sequence number even when nothing is applied, and the next unused
     * number is returned. For example, calcSeq 10 with three entries stamps 10, 11 and 12 and
     * returns 13.
     */
    public <T> Integer adjustRSMappingByResult(Map<T, Map<T, BigDecimal>> result, Integer calcSeq) {

        for(Map.Entry<T, Map<T, BigDecimal>> r2sps : result.entrySet()) {
            // A key that cannot be converted becomes -1, which the new-mapping branch rejects.
            int requireIdx = MRPUtil.convert(r2sps.getKey(), -1);
            Map<T, BigDecimal> sp2Qty = r2sps.getValue();
            DataBalanceTable.RSMapping rsMapping = this.ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireIdx);
            int seq = calcSeq++;
            if (rsMapping != null) {
                List<RowData> supplys = rsMapping.getSupplys();
                // Attaches a fresh list to a mapping that has none, so the supplies appended below
                // become visible through the mapping.
                if (supplys == null) {
                    supplys = new ArrayList<>(sp2Qty.size());
                    rsMapping.setSupplys(supplys);
                }

                setNewOccupySupply(rsMapping.getRequire(), sp2Qty, supplys, seq);
            } else if (!sp2Qty.isEmpty() && requireIdx >= 0) {
                RequireRowData requireRowData = this.ctx.requireDatas().fetchRow(requireIdx);
                List<RowData> supplys = new ArrayList<>(sp2Qty.size());
                setNewOccupySupply(requireRowData, sp2Qty, supplys, seq);
                this.ctx.calcBalanceDetails().addMapping(requireRowData, supplys, DataBalanceTable.MatchType.LESS);
            }
        }

        return calcSeq;
    }

    /**
     * Returns the sum of the requested quantities, not of the supply rows' quantities. Each
     * occupied row, whether the original row or a split row, is stamped with seq and the occupied
     * flag, appended to supplys, and recorded for the single lock call after the loop. An empty
     * map locks an empty list and returns zero.
     */
    public BigDecimal setNewOccupySupply(RequireRowData requireRowData, Map<?, BigDecimal> occupySupplys, List<RowData> supplys, int seq) {
        BigDecimal sumQty = BigDecimal.ZERO;
        List<Integer> occupySp = new ArrayList<>(2);
        // Precision of the requirement's base unit, used so that a requested quantity within
        // rounding of the full supply quantity consumes the whole row instead of splitting it.
        MRPUtil.UnitPrecisionParam unit = MRPUtil.getUnitPrecisionParam(requireRowData.getValue(DefaultField.RequireField.BASEUNIT.getName()), this.ctx);
        for(Map.Entry<?, BigDecimal> entry : occupySupplys.entrySet()) {
            RowData sp = this.ctx.supplyDatas().fetchRow((MRPUtil.convert(entry.getKey(), -1)).intValue());
            BigDecimal sQty = MRPUtil.convert(sp.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
            BigDecimal qty = entry.getValue();
            sumQty = sumQty.add(qty);
            BillSplitStrategy ajustType = MRPUtil.getStrategy(ctx, sp);
            boolean isWholeAdjustFirst = false;
            // Without a suggestion, a default no-adjust table is used. isWholeAdjustFirst can only
            // become true when a suggestion exists, the strategy is WHOLE and the row has no
            // whole-adjust marker yet.
            AdjustSuggestTable suggestTable = DataBalanceUtil.adjustSuggestTable(this.ctx, requireRowData, sp);
            if (suggestTable == null) {
                suggestTable = this.getDefAdjustSuggestTable();
            } else if (ajustType == BillSplitStrategy.WHOLE) {
                Object tmp = sp.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
                isWholeAdjustFirst = tmp == null;
            }

            // Partial take: supply 100 with a request of 30 calls surplusDataBalance with the
            // remaining 70, and the row at the returned index is the one occupied.
            if (qty.compareTo(sQty) < 0 && !MRPCalculateService.areAlmostEqual(qty, sQty, unit.scale, unit.roundingMode)) {
                int idx = DataBalanceUtil.surplusDataBalance(this.ctx, sp, suggestTable, this.ctx.supplyDatas(), sQty.subtract(qty));
                RowData split = this.ctx.supplyDatas().fetchRow(idx);
                split.update(DefaultField.SupplyField.__BALANCE_CALC_SEQ__.getName(), Integer.valueOf(seq));
                split.update(DefaultField.SupplyField.__IS_OCCUPIED__.name(), true);
                // The flag is read again after balancing, so recalculation runs only when the
                // marker was absent before the balance call and present after it.
                Object tmp = sp.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
                if (isWholeAdjustFirst && tmp != null) {
                    this.recalculateSupplyAdjust(split);
                }

                supplys.add(split);
                occupySp.add(idx);
            } else {
                DataBalanceUtil.lessOrEqualsDataBalance(this.ctx, sp, suggestTable);
                sp.update(DefaultField.SupplyField.__BALANCE_CALC_SEQ__.getName(), Integer.valueOf(seq));
                sp.update(DefaultField.SupplyField.__IS_OCCUPIED__.name(), true);
                Object tmp = sp.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
                if (isWholeAdjustFirst && tmp != null) {
                    this.recalculateSupplyAdjust(sp);
                }

                supplys.add(sp);
                occupySp.add(sp.getRowIdx());
            }
        }

        // All occupied rows are locked to the requirement row in one call, after every supply has
        // been processed.
        this.ctx.supplyDatas().lock(occupySp, requireRowData.getRowIdx());
        return sumQty;
    }

    /**
     * Acts only on rows carrying the first-split marker. It resets the adjust quantity to the
     * internal source quantity (0 if absent), then marks every other row under the same split
     * source, and the source row itself, as whole-adjusted. This stops later calls from treating
     * those rows as a first whole adjustment.
     */
    private void recalculateSupplyAdjust(RowData supply) {
        Object tmp = supply.get(DefaultField.SupplyField.__WHOLE_ADJUST_FIRST_SPLIT__.name());
        if (tmp != null) {
            supply.update(DefaultField.SupplyField.__ADJUST_QTY__.name(), MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__INTERNALE_SRC_QTY__.getName()), BigDecimal.ZERO));
            // When no split source is recorded, the row counts as its own source.
            Integer srcID = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__SPLIT_SRC_ID__.name()), supply.getRowIdx());
            ColumnDatas splitSrcCol = this.ctx.supplyDatas().getCol(DefaultField.SupplyField.__SPLIT_SRC_ID__.name());
            List<Integer> sps = splitSrcCol.get(srcID);

            for(Integer idx : sps) {
                if (!supply.getRowIdx().equals(idx)) {
                    this.ctx.supplyDatas().updateValue(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name(), idx, Boolean.TRUE);
                }
            }

            if (!supply.getRowIdx().equals(srcID)) {
                this.ctx.supplyDatas().updateValue(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name(), srcID, Boolean.TRUE);
            }
        }

    }

    /**
     * Fallback table: no adjustment, strategy NONE, and no adjusted plan date.
     */
    private AdjustSuggestTable getDefAdjustSuggestTable() {
        AdjustSuggestTable suggestTable = new AdjustSuggestTable();
        suggestTable.setAdjust(false);
        suggestTable.setAdjustFlag(BillAdjustStrategy.NONE.getValue());
        suggestTable.setAdjustPlanDate(null);
        return suggestTable;
    }

    /**
     * Optimizable means not newly created and not locked; a missing lock value counts as unlocked.
     */
    public boolean isOptSupply(RowData supply) {
        return !this.isNewCreateSupply(supply) && !MRPUtil.convert(supply.getValue(DefaultField.SupplyField.LOCKSUPPLY.getName()), Boolean.FALSE);
    }

    /**
     * New supplies are recognized by their model number starting with either of two localized
     * prefixes loaded through ResManager.
     */
    public boolean isNewCreateSupply(RowData supply) {
        String module = supply.getString(DefaultField.CommonField.__MODEL_NUMBER__.name());
        return StringUtils.startsWith(module, ResManager.loadKDString("新创建", "MRPSupplyOptService_0", "mmc-mrp-mservice-calcnode", new Object[0])) || StringUtils.startsWith(module, ResManager.loadKDString("新建", "MRPSupplyOptService_1", "mmc-mrp-mservice-calcnode", new Object[0]));
    }
}
